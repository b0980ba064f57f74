/*
 * Emits the C# source for one service of a module, either its public interface or its internal
 * implementing class, depending on the ClassType passed in. The constructor gathers imports and,
 * for the class form, registers the repositories and other dependencies to inject; generate then
 * writes either the interface's operation headers or the class with its constructor and one body
 * per operation. Both forms open with the service description as a doc comment.
 */
package pelrevo.appgen.templates.app;

import pelrevo.appgen.model.App;
import pelrevo.appgen.model.ClassType;
import pelrevo.appgen.model.Module;
import pelrevo.appgen.model.Operation;
import pelrevo.appgen.model.Repository;
import pelrevo.appgen.model.Service;
import pelrevo.generator.Folder;
import pelrevo.util.PrintWriter;

import java.util.List;

public final class ServiceClass extends BaseClass
{
	private final Service service;
    private final ClassType type;
    
	public ServiceClass(Folder folder, App app, Module module, Service service, ClassType type)
    {
        // The interface name is passed for both forms, and the final flag is true only for the
        // interface form.
        super(folder, app, Service.pkg(module, type), service.className(type), 
                service.className(ClassType.INTERFACE), 
                Service.path(module, type),  
                type == ClassType.INTERFACE);

        this.service = service;
        this.type = type;
        
        add("System.Threading.Tasks");

        for (String s : service.getImports())
            add(s);

        if (type == ClassType.CLASS)
        {
            List<Repository> repositories = service.getRepositories();
            // With exactly one repository the injected member is named repository; with several,
            // each gets its own member name from className(MEMBER).
            boolean simple = repositories.size() == 1;

            for (Repository r : repositories)
                inject(Repository.pkg(module, ClassType.INTERFACE), 
                r.className(ClassType.INTERFACE), 
                simple ? "repository" : r.className(ClassType.MEMBER));

            // A bridge service also injects its own repository view under the name repository,
            // taken from the services-layer interface package, and its declared dependencies are
            // skipped.
            if (service.isBridge())
            {
                Repository r = service.asRepository();
                inject(Service.pkg(module, ClassType.INTERFACE),
                    r.className(ClassType.INTERFACE), "repository");
            }
            else
                for (String dependancy : service.getDependancies())
                    inject(dependancy);
        }
    }

    @Override
    protected void generate(PrintWriter out) throws Exception
    {
        // Only INTERFACE and CLASS can be generated; any other ClassType, such as MEMBER, fails
        // with IllegalArgumentException.
        switch (type)
        {
            case INTERFACE:
                generateInterface(out);
                break;
            case CLASS:
                generateClass(out);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void generateInterface(PrintWriter out) throws Exception
    {
        // i counts operations, so a blank line separates consecutive headers without one before
        // the first.
        int i = 0;

        out.indent(4);
        csDoc(service.description(), out);
        out.unIndent(4);

        out.print("    public interface ");
        out.println(name());
        out.println("    {");
        
        for (Operation op : service.getOperations())
        {
            if (i++ > 0)
                out.println();

            // Each indent is paired with an unIndent of the same width, so the headers sit eight
            // spaces deep inside the body and the closing brace returns to the outer level.
            out.indent(8);
            generateOperationHeader(op, ClassType.INTERFACE, out);
            out.unIndent(8);
        }

        out.println("    }");
    }

    private void generateClass(PrintWriter out) throws Exception
    {	
        out.indent(4);
		csDoc(service.description(), out);
        out.unIndent(4);

        out.print("    internal class ");
        out.print(name());
        // The emitted class derives from ServiceBase for its guard helpers and implements this
        // service's own interface.
        out.print(" : ServiceBase, ");
        out.println(service.className(ClassType.INTERFACE));
        out.println("    {");
        out.indent(8);
        // The constructor is written first, so every operation is preceded by a blank line, unlike
        // the interface form.
        generateStdConstructor(out);
        out.unIndent(8);

        for (Operation op : service.getOperations())
        {
            out.println();

            out.indent(8);
            generateOperationHeader(op, ClassType.CLASS, out);
            out.unIndent(8);

            out.println("        {");
            
            // Non-bridge operations are emitted as stubs that throw. Bridge operations return the
            // same call on the repository, awaited unless the operation is sync.
            if (!op.isBridge())
                out.println("            throw new System.NotImplementedException();");
            else
            {
                out.print(op.isSync() ? "            return _repository." : "            return await _repository.");
                generateOperationCall(op, out);
            }

            out.println("        }");
        }

        out.println("    }");
    }
}
