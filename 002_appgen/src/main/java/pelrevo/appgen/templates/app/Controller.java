package pelrevo.appgen.templates.app;

import pelrevo.appgen.model.App;
import pelrevo.appgen.model.ClassType;
import pelrevo.appgen.model.Layer;
import pelrevo.appgen.model.Module;
import pelrevo.appgen.model.Operation;
import pelrevo.appgen.model.Service;
import pelrevo.generator.Folder;
import pelrevo.util.PrintWriter;

import java.util.HashMap;

public final class Controller extends BaseClass {

	private final Service service;

	public Controller(Folder folder, App app, Module module, Service service) {
		super(folder, app, module.pkg(Layer.API), service.controllerName(), null, module.path(Layer.API), true);

		this.service = service;

		add("System.Threading.Tasks");
		add("Microsoft.AspNetCore.Mvc");

		for (String s : service.getImports())
			add(s);

		// This namespace is added only when security is enabled and at least one operation is
		// anonymous.
		if (app.securityEnabled() && service.getOperations().stream().filter(o -> o.isAnonymous()).count() > 0)
			add("Microsoft.AspNetCore.Authorization");

		// Generated bodies call "_service", so this injected name must stay in step with them.
		inject(Service.pkg(module, ClassType.INTERFACE), service.className(ClassType.INTERFACE), "service");

		if (service.getOperations().stream().filter(o -> o.hasUploadFile()).count() > 0)
			add("Microsoft.AspNetCore.Http");

	}

	@Override
	protected void generate(PrintWriter out) throws Exception {

		final HashMap<String, Operation> operations = new HashMap<>();

		out.indent(4);
		csDoc(service.description(), out);
		out.unIndent(4);

		if (service.doc() != null) {
			out.print("    [ApiExplorerSettings(GroupName = \"");
			out.print(service.doc());
			out.println("\")]");
		}

		out.print("    public class ");
		out.print(name());
		out.println(" : APIController");
		out.println("    {");

		out.indent(8);
		generateStdConstructor(out);
		out.unIndent(8);

		for (Operation op : service.getOperations()) {

			// Operations sharing the same HTTP method and route are flagged as duplicates
			final String key = op.httpMethodName() + ": " + op.uri().toLowerCase();
			final boolean duplicate = operations.containsKey(key);
			if (!duplicate)
				operations.put(key, op);

			out.println();
			out.indent(8);
			generateOperationHeader(op, ClassType.CONTROLLER, duplicate, out);
			out.unIndent(8);

			out.println("        {");

			// Void output is matched ignoring case. Only non-void operations capture a result and
			// wrap it through contentMethod.
			if (!"void".equalsIgnoreCase(op.outputType())) {
				out.print("            ");
				out.print(op.outputType());
				out.print(" result = ");

				// Sync operations are called without await.
				if (!op.isSync())
					out.print("await ");

				out.print("_service.");
				generateOperationCall(op, true, out);

				out.print("            return ");
				out.print(contentMethod(op));
				out.println("(result);");
			} else {
				if (op.isSync()) {
					out.print("            _service.");
					generateOperationCall(op, true, out);
				} else {
					out.print("            await _service.");
					generateOperationCall(op, true, out);
				}

				out.println("            return Ok();");
			}

			out.println("        }");
		}

		out.println("    }");
	}

	private String contentMethod(Operation op) {
		// The raw attribute is checked because outputType() maps it through getType. A "file"
		// output wins even when the content type is JSON, and the JSON check is case-sensitive.
		if ("file".equalsIgnoreCase(op.rawOutputType()))
			return "File";
		else if ("application/json".equals(op.contentType()))
			return "Json";

		return "Ok";
	}
}
