/*
 * Emits C# dependency-injection registration classes named Bootstrap, in one of four forms chosen
 * by layer and by whether a module is given. With no module it writes a public static extension
 * class whose single method calls each module's Add<Module>Services or Add<Module>Repositories
 * extension. With a module it writes the internal class that defines that method and registers
 * each service or repository as a scoped interface-to-class pair. Any layer other than SERVICES is
 * handled as infrastructure. The layer output and the module output both build the method name
 * from the module's relativePackageName, so the two must agree.
 */
package pelrevo.appgen.templates.app;

import pelrevo.appgen.model.App;
import pelrevo.appgen.model.ClassType;
import pelrevo.appgen.model.Layer;
import pelrevo.appgen.model.Module;
import pelrevo.appgen.model.Repository;
import pelrevo.appgen.model.Service;
import pelrevo.generator.CSClass;
import pelrevo.generator.Folder;
import pelrevo.util.PrintWriter;

public final class Bootstrap extends CSClass {

	private final App app;
	private final Module module;
	/**
	 * Any layer other than SERVICES takes the repository branch in generate.
	 */
	private final boolean isServiceLayer;

	public Bootstrap(Folder folder, App app, Layer layer) {
		this(folder, app, layer, null);
	}

	public Bootstrap(Folder folder, App app, Layer layer, Module module) {
		// A module-level Bootstrap goes into the module's package and path, and an app-level one
		// into the layer's.
		super(folder, module != null ? module.pkg(layer) : app.pkg(layer), "Bootstrap",
			module != null ? module.path(layer) : App.path(layer), true);
		this.app = app;
		this.module = module;
		isServiceLayer = layer == Layer.SERVICES;
		add("Microsoft.Extensions.Configuration");
		add("Microsoft.Extensions.DependencyInjection");
		// Module-level infrastructure output needs the namespace of the repository interfaces for
		// its AddScoped lines.
		if (!isServiceLayer && module != null) {
			add(Repository.pkg(module, ClassType.INTERFACE));
		}
		// The app-level class imports every module's namespace for this layer so that the
		// per-module extension methods it calls are in scope.
		if (module == null) {
			for (Module m : app.getModules()) {
				add(m.pkg(layer));
			}
		}
	}

	@Override
	protected void generate(PrintWriter out) throws Exception {
		if (isServiceLayer) {
			if (module == null) {
				generateServiceLayer(out);
			} else {
				generateServiceModule(out);
			}
		} else {
			if (module == null) {
				generateInfrastructureLayer(out);
			} else {
				generateInfrastructureModule(out);
			}
		}
	}

	private void generateServiceLayer(PrintWriter out) {
		out.print("    public static class ");
		out.println(name());
		out.println("    {");
		out.println(
			"        public static IServiceCollection AddServices(this IServiceCollection services, IConfiguration configuration)");
		out.println("        {");
		// Example: a module with relative package name Orders yields
		// services.AddOrdersServices(configuration);, which matches the method
		// generateServiceModule defines for that module.
		for (Module m : app.getModules()) {
			out.print("            services.Add");
			out.print(m.relativePackageName());
			out.println("Services(configuration);");
		}
		out.println("            return services;");
		out.println("        }");
		out.println("    }");
	}

	private void generateServiceModule(PrintWriter out) {
		out.print("    internal static class ");
		out.println(name());
		out.println("    {");
		out.print("        internal static IServiceCollection Add");
		out.print(module.relativePackageName());
		out.println("Services(this IServiceCollection services, IConfiguration configuration)");
		out.println("        {");
		// AddScoped gives one instance per request scope, and each service is registered under its
		// interface name.
		for (Service s : module.getServices()) {
			out.print("            services.AddScoped<");
			out.print(s.className(ClassType.INTERFACE));
			out.print(", ");
			out.print(s.className(ClassType.CLASS));
			out.println(">();");
		}
		out.println("            return services;");
		out.println("        }");
		out.println("    }");
	}

	private void generateInfrastructureLayer(PrintWriter out) {
		out.print("    public static class ");
		out.println(name());
		out.println("    {");
		out.println(
			"        public static IServiceCollection AddRepositories(this IServiceCollection services, IConfiguration configuration)");
		out.println("        {");
		for (Module m : app.getModules()) {
			out.print("            services.Add");
			out.print(m.relativePackageName());
			out.println("Repositories(configuration);");
		}
		out.println("            return services;");
		out.println("        }");
		out.println("    }");
	}

	/**
	 * Repository registrations come first and bridge services follow, all inside the same
	 * extension method.
	 */
	private void generateInfrastructureModule(PrintWriter out) {
		out.print("    internal static class ");
		out.println(name());
		out.println("    {");
		out.print("        internal static IServiceCollection Add");
		out.print(module.relativePackageName());
		out.println("Repositories(this IServiceCollection services, IConfiguration configuration)");
		out.println("        {");
		for (Repository r : module.getRepositories()) {
			out.print("            services.AddScoped<");
			out.print(r.className(ClassType.INTERFACE));
			out.print(", ");
			out.print(r.className(ClassType.CLASS));
			out.println(">();");
		}
		// bridge services are also registered through their repository form
		for (Service s : module.getServices()) {
			// Only bridge services get this extra registration; asRepository supplies the
			// interface and class names that are registered.
			if (s.isBridge()) {
				Repository r = s.asRepository();
				out.print("            services.AddScoped<");
				out.print(r.className(ClassType.INTERFACE));
				out.print(", ");
				out.print(r.className(ClassType.CLASS));
				out.println(">();");
			}
		}
		out.println("            return services;");
		out.println("        }");
		out.println("    }");
	}

}
