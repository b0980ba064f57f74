/*
 * Shared base for generators that emit C# code from a list of operations, turning each Operation
 * into a method signature, a call expression or a parameter list. generateOperationHeader maps the
 * operation's declared output type to a return type. That type depends on whether an interface, a
 * plain class or a controller is being written and on whether the operation is sync; for
 * controllers it also adds doc comments and routing attributes. generateOperationCall and
 * generateParameters walk the parameters in the same order and append a trailing file argument
 * when the operation has an upload, so call sites line up with signatures.
 */
package pelrevo.appgen.templates.app;

import pelrevo.appgen.model.App;
import pelrevo.appgen.model.ClassType;
import pelrevo.appgen.model.Operation;
import pelrevo.appgen.model.Parameter;
import pelrevo.generator.CSClass;
import pelrevo.generator.Folder;
import pelrevo.util.PrintWriter;

abstract class BaseClass extends CSClass {

	private final App app;
	private final String interfaceName;

	public BaseClass(Folder folder, App app, String packageName, String className, String interfaceName, String path,
		boolean readOnly) {
		super(folder, packageName, className, path, readOnly);
		this.app = app;
		this.interfaceName = interfaceName;
	}

	void generateOperationHeader(Operation op, ClassType type, PrintWriter out) {
		generateOperationHeader(op, type, false, out);
	}

	/**
	 * duplicate marks a controller route that an earlier operation already used; it requires at
	 * least one parameter, because the first parameter's name is read.
	 */
	void generateOperationHeader(Operation op, ClassType type, boolean duplicate, PrintWriter out) {
		boolean isInterface = type == ClassType.INTERFACE;
		boolean withDocs = type == ClassType.CONTROLLER;
		boolean isController = type == ClassType.CONTROLLER;
		// explicit is true only for CLASS output with an interface name; because !explicit is
		// passed as withDefaults, such headers are written without parameter default values.
		boolean explicit = type == ClassType.CLASS && interfaceName != null;
		String returnType = op.outputType();
		boolean isSync = op.isSync();

		// Example: a void async operation becomes Task<ActionResult> in a controller and Task
		// elsewhere, and a sync FileData operation becomes FileContentResult in a controller. Any
		// other type T, say int, becomes ActionResult<int> or Task<ActionResult<int>> in a
		// controller, and int or Task<int> elsewhere.
		if ("void".equalsIgnoreCase(returnType)) {
			returnType = isSync ? (type == ClassType.CONTROLLER ? "ActionResult" : "void")
				: (type == ClassType.CONTROLLER ? "Task<ActionResult>" : "Task");
		} else if ("FileData".equalsIgnoreCase(returnType)) {
			returnType = isSync ? (type == ClassType.CONTROLLER ? "FileContentResult" : returnType)
				: (type == ClassType.CONTROLLER ? "Task<FileContentResult>" : ("Task<" + returnType + ">"));
		} else {
			returnType = isSync ? (type == ClassType.CONTROLLER ? ("ActionResult<" + returnType + ">") : returnType)
				: (type == ClassType.CONTROLLER ? ("Task<ActionResult<" + returnType + ">>") : ("Task<" + returnType + ">"));
		}
		if (withDocs) {
			csDoc(op.description(), out);
		}
		if (isController) {
			out.print("[");
			out.print(op.method());
			out.print(", Route(\"");
			out.print(op.uri());
			out.print("\")");
			// AllowAnonymous is added only when security is on and the operation is marked
			// anonymous.
			out.print(app.securityEnabled() && op.isAnonymous() ? ", AllowAnonymous" : "");
			// a repeated route is told apart by its first parameter in the query string
			out.print(
				duplicate ? (", Filters.QueryStringConstraint(\"" + op.getParameters().get(0).name() + "\")") : "");
			out.println("]");
		}
		// Interface members get no modifier and end with a semicolon. Other types get a public or
		// public async prefix and no terminator, which leaves the body to the caller.
		out.print(isInterface ? "" : (isSync ? "public " : "public async "));
		out.print(returnType);
		out.print(" ");
		out.print(op.name());
		out.print("(");
		generateParameters(op, isController, !explicit, out);
		out.print(")");
		out.println(isInterface ? ";" : "");
	}

	void generateOperationCall(Operation op, PrintWriter out) {
		generateOperationCall(op, false, out);
	}

	/**
	 * For the upload argument, a controller passes ReadFile(file) to convert the IFormFile into
	 * FileData, while other callers pass file through unchanged; the comma is written only when
	 * ordinary parameters come before it.
	 */
	void generateOperationCall(Operation op, boolean isController, PrintWriter out) {
		out.print(op.name());
		out.print("(");
		int i = 0;
		for (Parameter p : op.getParameters()) {
			if (i++ > 0) {
				out.print(", ");
			}
			out.print(p.name());
		}
		if (op.hasUploadFile()) {
			if (op.getParameters().size() > 0) {
				out.print(", ");
			}
			if (isController) {
				out.print("ReadFile(file)");
			}
			if (!isController) {
				out.print("file");
			}
		}
		out.println(");");
	}

	/**
	 * Controller parameters get their binding source in brackets: a from value of FromQuery on int
	 * id with default 0 yields [FromQuery] int id = 0. Defaults are printed only when withDefaults
	 * is true and the parameter has one. The upload parameter is IFormFile in controllers and
	 * FileData otherwise, which matches what generateOperationCall passes.
	 */
	public static void generateParameters(Operation op, boolean isController, boolean withDefaults, PrintWriter out) {
		int i = 0;
		for (Parameter p : op.getParameters()) {
			if (i++ > 0) {
				out.print(", ");
			}
			if (isController && p.from() != null) {
				out.print("[");
				out.print(p.from());
				out.print("] ");
			}
			out.print(p.type());
			out.print(" ");
			out.print(p.name());
			String defaultVal = p.defaultVal();
			if (withDefaults && defaultVal != null) {
				out.print(" = ");
				out.print(defaultVal);
			}
		}
		if (op.hasUploadFile()) {
			if (op.getParameters().size() > 0) {
				out.print(", ");
			}
			if (isController) {
				out.print("IFormFile file");
			}
			if (!isController) {
				out.print("FileData file");
			}
		}
	}

}
