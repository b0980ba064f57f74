/*
 * Generates the C# source of an xUnit test class for one service. The constructor collects the
 * namespaces the test needs. generate then writes a class that takes a web application factory
 * fixture, resolves the service interface from a DI scope, and emits one async test method per
 * operation. Operations with parameters or an upload file become Theory methods fed by a
 * same-named MemberData property, and all others become Facts. Repeated operation names get
 * numbered suffixes through the operationNames counter, which is never cleared, so names depend on
 * every earlier getOpName call on this instance.
 */
package pelrevo.appgen.templates.app;

import pelrevo.appgen.model.App;
import pelrevo.appgen.model.ClassType;
import pelrevo.appgen.model.Layer;
import pelrevo.appgen.model.Module;
import pelrevo.appgen.model.Operation;
import pelrevo.appgen.model.Parameter;
import pelrevo.appgen.model.Service;
import pelrevo.generator.Folder;
import pelrevo.util.PrintWriter;

import java.util.HashMap;

public final class IntegrationTest extends BaseClass {

	private final Service 						service;
	/**
	 * Maps each operation name seen so far to how many times it has been seen. getOpName uses it
	 * to give overloaded operations distinct test method names.
	 */
	private final HashMap<String, Integer>		operationNames = new HashMap<>();

	public IntegrationTest(final Folder outFolder, final App app, final Module mod, final Service ser) {
		super(outFolder, app, mod.pkg(Layer.FUNCTIONAL_TEST), ser.className(ClassType.FUNCTIONAL_TEST), 
				null, mod.path(Layer.FUNCTIONAL_TEST), false);
		this.service = ser;

		add("System");
		add("System.Collections.Generic");
		add("System.Threading.Tasks");
		
		add("Microsoft.Extensions.DependencyInjection");
		add("Xunit");
		add("Xunit.Abstractions");
		
		// service interfaces
		add(Service.pkg(mod, ClassType.INTERFACE));

		// Adds each namespace the service declares, because the test method signatures reuse the
		// operations' parameter and output types.
		for (String dependancy : ser.getImports())
			add(dependancy);
		
		// Any operation with an upload file gets a FileData parameter in generateParameters, so
		// the services layer namespace is imported as soon as one such operation exists.
		if (ser.getOperations().stream().filter(o -> o.hasUploadFile()).count() > 0)
			add(app.pkg(Layer.SERVICES));

		name();
	}

	@Override
	protected void generate(final PrintWriter out) throws Exception {
		
		out.print("    public class ");
		out.print(service.className(ClassType.CLASS));
		// The test class is named after the service class with "Test" appended. IDisposable lets
		// xUnit release the scope, and IClassFixture shares one factory across all tests of the
		// class.
		out.println("Test : IDisposable, IClassFixture<CustomWebApplicationFactory<Startup>>");
		out.println("    {");
		out.println("        private readonly ITestOutputHelper _output;");
		out.println("        private readonly IServiceScope _scope;");
		out.print("        private readonly ");
		out.print(service.className(ClassType.INTERFACE));
		out.println(" _service;");
		
		out.println();
		out.print("        public ");
		out.print(service.className(ClassType.CLASS));
		out.println("Test(CustomWebApplicationFactory<Startup> factory, ITestOutputHelper output)");
		out.println("        {");
		out.println("            _output = output;");
		// xUnit builds a new test class instance per test, so each test gets its own scope, and
		// scoped services are resolved from it rather than from the root provider.
		out.println("            _scope = factory.Services.CreateScope();");
		out.print("            _service = _scope.ServiceProvider.GetService<");
		out.print(service.className(ClassType.INTERFACE));
		out.println(">();");
		out.println("        }");
		
		out.println();
		out.println("        public void Dispose()");
		out.println("        {");
		out.println("            _scope?.Dispose();");
		out.println("        }");
		
		for (Operation op : service.getOperations()) {
			out.println();
			final String opName = getOpName(op.name());
			// An operation with only an upload file still counts as parameterised, because it gets
			// a FileData argument.
			final boolean withParams = op.getParameters().size() > 0 || op.hasUploadFile();
			if (withParams) {
				out.println("        [Theory]");

				out.print("        [MemberData(nameof(");
				out.print(opName);
				out.println("_Data))]");
			} else
				out.println("        [Fact]");

			out.print("        public async Task ");
			out.print(opName);
			out.print("(");

			generateParameters(op, out);
			out.println(")");
			
			out.println("        {");
			
			// A void operation has no result to assert on, so it is only called. Only the Task of an
			// operation that is not sync is awaited.
			if (!"void".equalsIgnoreCase(op.outputType())) {
				out.println("            // Act");
				out.print("            ");
				out.print(op.outputType());
				// Sync operations are called directly. Async ones are awaited so that result holds
				// the value rather than the Task.
				out.print(op.isSync() ? " result = _service." : " result = await _service.");
				generateOperationCall(op, out);
				out.println();
						
				out.println("            // Assert");
				out.println("            Assert.NotNull(result);");
			}
			else {
				out.print(op.isSync() ? "            _service." : "            await _service.");
				generateOperationCall(op, out);
			}

			out.println("        }");

			if (withParams) {
				out.println();
				out.print("        public static IEnumerable<object[]> ");
				out.print(opName);
				out.println("_Data =>");
				out.println("            new List<object[]>");
				out.println("            {");
				// The data property always emits exactly one empty object[] row. Its rows are not
				// derived from the operation's parameters.
				out.println("                new object[] { },");
				out.println("            };");
			}
		}

		out.println("    }");
	}
	
	/**
	 * Writes the parameter list, comma-separated, with the file parameter last. For example, (int
	 * id, string name) with an upload gives "int id, string name, FileData file", and an upload
	 * alone gives "FileData file".
	 */
	private void generateParameters(final Operation op, final PrintWriter out) {

		int i = 0;
		for (Parameter p : op.getParameters()) {
			if (i++ > 0) out.print(", ");
			out.print(p.type());
			out.print(" ");
			out.print(p.name());
		}
		
		if (op.hasUploadFile()) {
			if (op.getParameters().size() > 0) out.print(", ");
			out.print("FileData file");
		}
	}
	
	/**
	 * The first use of a name returns it unchanged, and later uses append the new count. For
	 * example, "Get" is followed by "Get_2", then "Get_3".
	 */
	private String getOpName(final String name) {
		final Integer count = operationNames.get(name);
		if (count == null) {
			operationNames.put(name, 1);
			return name;
		}
		operationNames.put(name, count + 1);
		return name + "_" + (count + 1);
	}
}
