/*
 * Emits a C# ServiceBase class in the services layer holding static guard helpers: Assert throws
 * ArgumentException carrying the given message when its condition is false, and both EnsureExists
 * overloads throw ObjectNotFoundException for a null object, one with a message. The
 * implementation classes written by ServiceClass derive from it, which is how their code reaches
 * these helpers.
 */
package pelrevo.appgen.templates.app;

import pelrevo.appgen.model.App;
import pelrevo.appgen.model.Layer;
import pelrevo.generator.CSClass;
import pelrevo.generator.Folder;
import pelrevo.util.PrintWriter;

public final class ServiceBase extends CSClass
{
    public ServiceBase(Folder folder, App app)
    {
        super(folder, app.pkg(Layer.SERVICES), "ServiceBase", App.path(Layer.SERVICES), true);

        // System is the only namespace registered, which covers ArgumentException in the emitted
        // guards.
        add("System");
    }

    @Override
    protected void generate(PrintWriter out) throws Exception
    {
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
