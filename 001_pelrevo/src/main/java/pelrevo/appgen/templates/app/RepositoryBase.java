/*
 * Generates the base class that repository implementations derive from. It holds static guard
 * helpers: Assert throws ArgumentException when a condition is false, and EnsureExists throws
 * ObjectNotFoundException, with or without a message, when an object is null.
 */
package pelrevo.appgen.templates.app;

import pelrevo.appgen.model.App;
import pelrevo.appgen.model.Layer;
import pelrevo.generator.CSClass;
import pelrevo.generator.Folder;
import pelrevo.util.PrintWriter;

public final class RepositoryBase extends CSClass {
	
	public RepositoryBase(final Folder outFolder, final App app) {
		super(outFolder, app.pkg(Layer.INFRASTRUCTURE), "RepositoryBase", App.path(Layer.INFRASTRUCTURE), true);
		
		add("System");

		// ObjectNotFoundException is the only non-System type the generated class uses, and its
		// namespace is brought in with the services layer.
		add(app.pkg(Layer.SERVICES));
	}
	
	@Override
	protected void generate(final PrintWriter out) throws Exception {
		
		out.print("    public class ");
		out.println(name());
		out.println("    {");
		out.println("        protected static void Assert(bool condition, string message)");
		out.println("        {");
		out.println("            if (!condition) throw new ArgumentException(message);");
		out.println("        }");
		out.println();
		out.println("        protected static void EnsureExists(object obj)");
		out.println("        {");
		out.println("            if (obj == null) throw new ObjectNotFoundException();");
		out.println("        }");
		out.println();
		out.println("        protected static void EnsureExists(object obj, string message)");
		out.println("        {");
		out.println("            if (obj == null) throw new ObjectNotFoundException(message);");
		out.println("        }");
		out.println("    }");
	}
}
