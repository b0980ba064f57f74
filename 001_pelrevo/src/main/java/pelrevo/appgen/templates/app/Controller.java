/*
 * Emits one ASP.NET controller class per service, deriving from the generated APIController and
 * forwarding each operation to the injected service interface. The constructor gathers imports and
 * registers the injection. generate writes the doc and grouping attributes and the standard
 * constructor, then one action for each operation not marked as an internal URI. When an action's
 * HTTP method and lower-cased route were already used, it is flagged as a duplicate so that its
 * header gets a query-string constraint.
 */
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
		for (String s : service.getImports()) {
			add(s);
		}
		// The Authorization namespace is needed only when some operation will receive
		// AllowAnonymous.
		if (app.securityEnabled() && service.getOperations().stream().filter(o -> o.isAnonymous()).count() > 0) {
			add("Microsoft.AspNetCore.Authorization");
		}
		inject(Service.pkg(module, ClassType.INTERFACE), service.className(ClassType.INTERFACE), "service");
		if (service.getOperations().stream().filter(o -> o.hasUploadFile()).count() > 0) {
			add("Microsoft.AspNetCore.Http");
		}
	}

	@Override
	protected void generate(PrintWriter out) throws Exception {
		// first operation seen per HTTP method and route
		HashMap<String, Operation> operations = new HashMap<>();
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
			if (!op.isInternalURI()) {
				// Example: given httpMethodName GET, a route /Items and a later route /items share
				// the key "GET: /items", so the second becomes a duplicate while the map keeps the
				// first.
				String key = op.httpMethodName() + ": " + op.uri().toLowerCase();
				boolean duplicate = operations.containsKey(key);
				if (!duplicate) {
					operations.put(key, op);
				}
				out.println();
				out.indent(8);
				generateOperationHeader(op, ClassType.CONTROLLER, duplicate, out);
				out.unIndent(8);
				out.println("        {");
				// A non-void result is stored in a local of the declared output type, awaited for
				// async operations, and then wrapped by contentMethod. A void operation only calls
				// the service and returns Ok().
				if (!"void".equalsIgnoreCase(op.outputType())) {
					out.print("            ");
					out.print(op.outputType());
					out.print(" result = ");
					if (!op.isSync()) {
						out.print("await ");
					}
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
		}
		out.println("    }");
	}

	/**
	 * A raw output type of file selects File, a JSON content type selects Json, and anything else
	 * selects Ok; the file check comes first, so it wins even when the content type is JSON.
	 */
	private String contentMethod(Operation op) {
		if ("file".equalsIgnoreCase(op.rawOutputType())) {
			return "File";
		} else if ("application/json".equals(op.contentType())) {
			return "Json";
		} else {
			return "Ok";
		}
	}

}
