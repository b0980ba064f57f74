/*
 * Generates either a repository interface or its implementation from the model, chosen by type. A
 * bridged repository's interface has an empty body and only extends the service interface built
 * from the repository's id. The implementation is internal, derives from RepositoryBase, gets a
 * constructor taking the injected dependencies, and each operation body throws
 * NotImplementedException. ClassType values other than INTERFACE and CLASS are accepted by the
 * constructor but rejected when generate runs.
 */
package pelrevo.appgen.templates.app;

import pelrevo.appgen.model.App;
import pelrevo.appgen.model.ClassType;
import pelrevo.appgen.model.Layer;
import pelrevo.appgen.model.Module;
import pelrevo.appgen.model.Operation;
import pelrevo.appgen.model.Repository;
import pelrevo.appgen.model.Service;
import pelrevo.generator.Folder;
import pelrevo.util.PrintWriter;

public final class RepositoryClass extends BaseClass {
	
	private final Repository	repository;
	private final ClassType		type;
	
	public RepositoryClass(final Folder outFolder, final App app, final Module mod, final Repository repository, final ClassType type) {
		super(outFolder, app, Repository.pkg(mod, type), repository.className(type), 
				repository.className(ClassType.INTERFACE), Repository.path(mod, type), type == ClassType.INTERFACE);
		this.repository = repository;
		this.type = type;
 
		// Only the bridged interface skips these imports, because it declares no members of its
		// own.
		if (!repository.isBridge() || type != ClassType.INTERFACE) {
			add("System.Threading.Tasks");

			for (String dependancy : repository.getImports())
				add(dependancy);
		}
		
		if (type == ClassType.CLASS) {		
			// find interface
			add(Repository.pkg(mod, ClassType.INTERFACE));
			
			// find other dependencies (Services)
			for (String dependancy : repository.getDependancies())
				inject(dependancy);
			
			// Operations with an upload file use FileData, so the services layer namespace is
			// imported when at least one exists.
			if (repository.getOperations().stream().filter(o -> o.hasUploadFile()).count() > 0)
				add(app.pkg(Layer.SERVICES));
		}
	}
	
	@Override
	protected void generate(final PrintWriter out) throws Exception {

		switch (type) {
			case INTERFACE:
				if (repository.isBridge())
					generateBridgedInterface(out);
				else generateInterface(out);
				break;
			case CLASS:
				generateClass(out);
				break;		
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private void generateInterface(final PrintWriter out) throws Exception {

		int i = 0;
		
		out.indent(4);
		csDoc(repository.description(), out);
		out.unIndent(4);
		
		out.print("    public interface ");
		out.println(name());
		out.println("    {");
		for (Operation op : repository.getOperations()) {
			// Separates operations with a blank line, with none before the first.
			if (i++ > 0) out.println();
			
			out.indent(8);
			generateOperationHeader(op, ClassType.INTERFACE, out);
			out.unIndent(8);
		}
		out.println("    }");
	}
	
	private void generateBridgedInterface(final PrintWriter out) throws Exception {

		out.indent(4);
		csDoc(repository.description(), out);
		out.unIndent(4);
		
		out.print("    public interface ");
		out.print(name());
		out.print(" : ");
		// The base interface name comes from Service.className with the repository's own id, so a
		// service with that id must exist.
		out.println(Service.className(repository.id(), ClassType.INTERFACE));
		out.println("    {");
		out.println("    }");
	}
	
	private void generateClass(final PrintWriter out) throws Exception {

		out.indent(4);
		csDoc(repository.description(), out);
		out.unIndent(4);

		out.print("    internal class ");
		out.print(name());
		out.print(" : RepositoryBase, ");
		out.println(repository.className(ClassType.INTERFACE));
		out.println("    {");
		out.indent(8);
		generateStdConstructor(out);
		out.unIndent(8);

		for (Operation op : repository.getOperations()) {
			out.println();
			out.indent(8);
			generateOperationHeader(op, ClassType.CLASS, out);
			out.unIndent(8);
			out.println("        {");
			out.println("            throw new System.NotImplementedException();");
			out.println("        }");
		}
		out.println("    }");
	}
}
