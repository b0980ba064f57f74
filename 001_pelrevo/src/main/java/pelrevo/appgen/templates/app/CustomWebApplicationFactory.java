/*
 * Emits a functional-test factory class that derives from WebApplicationFactory<Startup> and has
 * an empty ConfigureWebHost override where test-specific host setup can go. Unlike the other
 * templates here, it passes false as the final constructor argument.
 */
package pelrevo.appgen.templates.app;

import pelrevo.appgen.model.App;
import pelrevo.appgen.model.Layer;
import pelrevo.generator.CSClass;
import pelrevo.generator.Folder;
import pelrevo.util.PrintWriter;

public final class CustomWebApplicationFactory extends CSClass {

	public CustomWebApplicationFactory(Folder folder, App app) {
		super(folder, app.pkg(Layer.FUNCTIONAL_TEST), "CustomWebApplicationFactory", App.path(Layer.FUNCTIONAL_TEST), false);
		add("System");
		add("Microsoft.AspNetCore.Hosting");
		add("Microsoft.AspNetCore.Mvc.Testing");
	}

	@Override
	protected void generate(PrintWriter out) throws Exception {
		out.print("    public class ");
		out.print(name());
		out.println("<TStartup> : WebApplicationFactory<Startup>");
		out.println("    {");
		out.println("        protected override void ConfigureWebHost(IWebHostBuilder builder)");
		out.println("        {");
		out.println("        }");
		out.println("    }");
	}

}
