/*
 * Generates the C# exception class ObjectNotFoundException in the services layer's package and
 * folder. The constructor registers the System namespace, which the class needs for its base type
 * Exception. generate then writes the class body with a parameterless constructor and a
 * constructor that passes its message on to the base class.
 */
package pelrevo.appgen.templates.app;

import pelrevo.appgen.model.App;
import pelrevo.appgen.model.Layer;
import pelrevo.generator.CSClass;
import pelrevo.generator.Folder;
import pelrevo.util.PrintWriter;

/**
 * Emits the exception that ServiceBase and RepositoryBase throw for a missing object, and that
 * ExceptionFilter maps to 404.
 */
public final class ObjectNotFoundException extends CSClass {

	public ObjectNotFoundException(Folder folder, App app) {
		super(folder, app.pkg(Layer.SERVICES), "ObjectNotFoundException", App.path(Layer.SERVICES), true);
		add("System");
	}

	@Override
	protected void generate(PrintWriter out) throws Exception {
		// Each body line spells out its own four- or eight-space indent in the literal, and
		// println ends every line with '\n'.
		out.print("    public class ");
		out.print(name());
		out.println(" : Exception");
		out.println("    {");
		out.println("        public ObjectNotFoundException()");
		out.println("        {");
		out.println("        }");
		out.println();
		out.println("        public ObjectNotFoundException(string message) : base(message)");
		out.println("        {");
		out.println("        }");
		out.println("    }");
	}
}
