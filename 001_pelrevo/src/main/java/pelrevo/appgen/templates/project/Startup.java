/*
 * Generates the C# source of an ASP.NET Core Startup class for the app. The constructor registers
 * the namespaces the class needs, and generate writes the class body; CSClass adds the using lines
 * and the enclosing namespace block around it. Three App flags, useNewtonsoftJson, securityEnabled
 * and hasInfraLayer, each decide both an import here and the matching lines emitted later, so a
 * change to one side must be mirrored on the other.
 */
package pelrevo.appgen.templates.project;

import pelrevo.appgen.model.App;
import pelrevo.appgen.model.Layer;
import pelrevo.generator.CSClass;
import pelrevo.generator.Folder;
import pelrevo.util.PrintWriter;

public final class Startup extends CSClass {
    private final App app;

    public Startup(Folder folder, App app) {
        // Writes Startup.cs in the app's namespace with an empty path, so it lands directly under
        // CSClass's src base directory; the readOnly flag is passed through to the folder's
        // writer.
        super(folder, app.pkg(), "Startup", "", true);
        this.app = app;

        add("Microsoft.AspNetCore.Builder");
        add("Microsoft.AspNetCore.Hosting");
        add("Microsoft.Extensions.Configuration");
        add("Microsoft.Extensions.DependencyInjection");
        add("Microsoft.Extensions.Hosting");

        // These namespaces are needed only by the AddNewtonsoftJson block emitted in
        // ConfigureServices, so this condition must match the one there.
        if (app.useNewtonsoftJson()) {
            add("Newtonsoft.Json");
            add("Newtonsoft.Json.Serialization");
        }

        // Imported so the AddServices and AddRepositories extension calls in ConfigureServices
        // resolve. The repositories namespace exists only with the infrastructure layer.
        add(app.pkg(Layer.SERVICES));
        if (app.hasInfraLayer()) {
            add(app.pkg(Layer.INFRASTRUCTURE));
        }
    }

    @Override
    protected void generate(PrintWriter out) throws Exception {
        out.print("    public class ");
        // Uses name() rather than a literal because the call marks the class name as used;
        // otherwise CSClass.postGenerate prints its "class name is not used" error.
        out.println(name());
        out.println("    {");

        out.print("        public ");
        out.print(name());
        out.println("(IConfiguration configuration)");
        out.println("        {");
        out.println("            Configuration = configuration;");
        out.println("        }");
        out.println();

        out.println("        public IConfiguration Configuration { get; }");
        out.println();

        out.println("        // This method gets called by the runtime. Use this method to add services to the container.");
        out.println("        public void ConfigureServices(IServiceCollection services)");
        out.println("        {");

        // AddSecurity is emitted only when security is enabled, the same condition that emits
        // UseAuthentication and UseAuthorization in Configure.
        if (app.securityEnabled()) {
            out.println("            services.AddSecurity(Configuration);");
        }

        out.println("            services.AddOpenApi(Configuration);");

        // Same condition as the infrastructure import in the constructor, which supplies the
        // AddRepositories extension.
        if (app.hasInfraLayer()) {
            out.println("            services.AddRepositories(Configuration);");
        }

        out.println("            services.AddServices(Configuration);");

        out.println("            services.AddResponseCompression();");
        out.println();

        // ReferenceLoopHandling and DefaultContractResolver resolve only through the Newtonsoft
        // usings added in the constructor under this same flag.
        if (app.useNewtonsoftJson()) {
            out.println("            services.AddControllers()");
            out.println("                .AddNewtonsoftJson(opt =>");
            out.println("                {");
            out.println("                    opt.SerializerSettings.ReferenceLoopHandling = ReferenceLoopHandling.Ignore;");
            out.println("                    opt.SerializerSettings.ContractResolver = new DefaultContractResolver();");
            out.println("                });");
        } else {
            out.println("            services.AddControllers();");
        }

        out.println("        }");
        out.println();

        out.println("        // This method gets called by the runtime. Use this method to configure the HTTP request pipeline.");
        out.println("        public void Configure(IApplicationBuilder app, IWebHostEnvironment env)");
        out.println("        {");
        out.println("            app.UseOpenApi(Configuration);");
        out.println();
        out.println("            if (env.IsDevelopment())");
        out.println("            {");
        out.println("                app.UseDeveloperExceptionPage();");
        out.println("            }");
        out.println();
        out.println("            app.UseResponseCompression();");
        out.println("            app.UseHttpsRedirection();");
        out.println("            app.UseRouting();");

        // Written after UseRouting and before UseEndpoints, the position ASP.NET Core requires for
        // the authentication and authorization middleware.
        if (app.securityEnabled()) {
            out.println("            app.UseAuthentication();");
            out.println("            app.UseAuthorization();");
        }

        out.println();
        out.println("            app.UseEndpoints(endpoints =>");
        out.println("            {");
        out.println("                endpoints.MapControllers();");
        out.println("            });");
        out.println("        }");

        // Closes only the class; the namespace brace is closed by CSClass.postGenerate.
        out.println("    }");
    }
}
