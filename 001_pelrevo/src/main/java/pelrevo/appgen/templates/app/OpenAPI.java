/*
 * Generates a C# file that wires Swagger into an ASP.NET Core app. AddOpenApi registers document
 * generation and UseOpenApi adds the JSON endpoint, the UI and a root redirect. Both read the
 * "OpenAPI" configuration section on their own through ReadConfig into the generated configuration
 * classes. AddCustomDocumentFilter and CustomDocumentFilter work as a pair: the first gives every
 * schema whose type full name matches FilterPattern an id starting with IGNORE_PREFIX, and the
 * second strips those schemas, and the properties referring to them, from the finished document.
 */
package pelrevo.appgen.templates.app;

import pelrevo.appgen.model.App;
import pelrevo.generator.CSClass;
import pelrevo.generator.Folder;
import pelrevo.util.PrintWriter;

public final class OpenAPI extends CSClass {

	/**
	 * Kept only to decide, while generating, whether Newtonsoft support is registered.
	 */
	private final App app;

	public OpenAPI(final Folder outFolder, final App app) {
		super(outFolder, app.pkg(), "OpenAPI", "", true);
		this.app = app;

		add("System");
		add("System.Collections.Generic");
		add("System.IO");
		add("System.Linq");
		add("System.Reflection");
		add("System.Text.RegularExpressions");
		add("Microsoft.AspNetCore.Builder");
		add("Microsoft.AspNetCore.Rewrite");
		add("Microsoft.Extensions.Configuration");
		add("Microsoft.Extensions.DependencyInjection");
		add("Microsoft.OpenApi.Models");
		add("Swashbuckle.AspNetCore.SwaggerGen");
	}

	@Override
	protected void generate(PrintWriter out) throws Exception {

		out.print("    internal static class ");
		out.println(name());
		out.println("    {");
		out.println("        internal static IServiceCollection AddOpenApi(this IServiceCollection services, IConfiguration configuration)");
		out.println("        {");
		out.println("            var config = ReadConfig(configuration);");
		
		out.println("            services.AddSwaggerGen(c =>");
		out.println("            {");
		out.println("                // Set the comments path for the Swagger JSON and UI.");
		// Every XML documentation file in the base directory whose name starts with the assembly
		// name is included. For an assembly "MyApp", this covers "MyApp.xml" and
		// "MyApp.Services.xml".
		out.println("                DirectoryInfo dir = new DirectoryInfo(AppContext.BaseDirectory);");
		out.println("                string name = Assembly.GetExecutingAssembly().GetName().Name;");
		out.println("                string pattern = $\"{name}*.xml\";");
		out.println("                foreach (var fi in dir.GetFiles(pattern, SearchOption.TopDirectoryOnly))");
		out.println("                {");
		out.println("                    c.IncludeXmlComments(fi.FullName, true);");
		out.println("                }");
		out.println();
		// When several actions share a path and HTTP method, Swashbuckle keeps the first
		// description instead of failing document generation.
		out.println("                c.ResolveConflictingActions(apiDescriptions => apiDescriptions.First());");
		out.println("                c.AddCustomDocumentFilter(config.FilterPattern);");
		out.println();
		out.println("                var contact = new OpenApiContact()");
		out.println("                {");
		out.println("                    Email = config.Contact.Email,");
		out.println("                    Name = config.Contact.Name,");
		// new Uri throws on null, so a missing URL leaves the contact without a link.
		out.println("                    Url = config.Contact.URL != null? new Uri(config.Contact.URL) : null");
		out.println("                };");
		out.println();
		// One Swagger document is registered per configured entry. Its Name is the key that
		// UseOpenApi later places in the endpoint path, so both loops must see the same list.
		out.println("                foreach (var documentConfig in config.OpenAPIDocumentsConfigurations)");
		out.println("                {");
		out.println("                    c.SwaggerDoc(");
		out.println("                        documentConfig.Name,");
		out.println("                        new OpenApiInfo()");
		out.println("                        {");
		// Each document title is prefixed with the assembly name, e.g. "MyApp: Public API".
		out.println("                            Title = $\"{name}: {documentConfig.Title}\",");
		out.println("                            Version = documentConfig.Version,");
		out.println("                            Description = documentConfig.DocumentDescription,");
		out.println("                            Contact = contact");
		out.println("                        }");
		out.println("                    );");
		out.println("                }");
		out.println("            });");
		
		// Emitted only for apps that use Newtonsoft.Json, so the schemas follow its serializer
		// settings.
		if (app.useNewtonsoftJson()) out.println("            services.AddSwaggerGenNewtonsoftSupport();");

		out.println();
		out.println("            return services;");
		out.println("        }");

			
		out.println();
		out.println("        internal static IApplicationBuilder UseOpenApi(this IApplicationBuilder app, IConfiguration configuration)");
		out.println("        {");
		out.println("            var config = ReadConfig(configuration);");
		out.println("            app.UseSwagger();");
		out.println("            app.UseSwaggerUI(c =>");
		out.println("            {");
		out.println("                foreach (var documentConfig in config.OpenAPIDocumentsConfigurations)");
		out.println("                {");
		out.println("                    c.SwaggerEndpoint(");
		// UseSwagger serves documents under swagger/{name}/swagger.json, and the UI page lives
		// under swagger/, so this relative path resolves to that endpoint.
		out.println("                        $\"./{documentConfig.Name}/swagger.json\", //Path of json documentation to populate the UI");
		out.println("                        documentConfig.Title);");
		out.println();
		out.println("                    // enable html tag links");
		out.println("                    c.EnableDeepLinking();");
		out.println();
		out.println("                    // display ids that are used for link tagging");
		// Operation ids are shown only for documents whose configuration sets ShowOperationId. The
		// default is false.
		out.println("                    if (documentConfig.ShowOperationId)");
		out.println("                    {");
		out.println("                        c.DisplayOperationId();");
		out.println("                    }");
		out.println("                }");
		out.println("            });");
		out.println();
		out.println("            // redirect empty url to swagger UI");
		out.println("            app.UseRewriter(new RewriteOptions().AddRedirect(\"^$|index.html\", \"swagger/index.html\"));");
		out.println();
		out.println("            return app;");
		out.println("        }");
		out.println();
		// With a null pattern, neither custom schema ids nor the filter are registered, so no
		// schema is removed. Otherwise a type whose full name matches anywhere gets an ignored id,
		// e.g. pattern "\.Internal\." turns App.Internal.Foo into "IGNORE::App.Internal.Foo".
		// Every other type keeps its short Name, e.g. "Bar".
		out.println("        internal static SwaggerGenOptions AddCustomDocumentFilter(this SwaggerGenOptions c, string pattern)");
		out.println("        {");
		out.println("            if (pattern != null)");
		out.println("            {");
		// Compiled once per registration, because the id selector runs for every schema type.
		out.println("                Regex rx = new Regex(pattern, RegexOptions.Compiled);");
		out.println("                c.CustomSchemaIds(t =>");
		out.println("                {");
		out.println("                    string fullName = t.FullName;");
		out.println("                    return rx.IsMatch(fullName) ? CustomDocumentFilter.IGNORE_PREFIX + fullName : t.Name;");
		out.println("                });");
		out.println("                c.DocumentFilter<CustomDocumentFilter>();");
		out.println("            }");
		out.println("            return c;");
		out.println("        }");
	
		out.println();
		// Bind copies only the keys present in the section. Without an "OpenAPI" section, the
		// result has an empty contact, no documents and a null FilterPattern.
		out.println("        private static OpenAPIConfigurations ReadConfig(IConfiguration configuration)");
		out.println("        {");
		out.println("            OpenAPIConfigurations config = new OpenAPIConfigurations();");
		out.println("            configuration.Bind(\"OpenAPI\", config);");
		out.println("            return config;");
		out.println("        }");
		out.println("    }");
		
		out.println();
		out.println("    internal class OpenAPIConfigurations");
		out.println("    {");
		// Both members are created up front, so code reading a section with missing parts never
		// dereferences null.
		out.println("        public OpenAPIConfigurations()");
		out.println("        {");
		out.println("            Contact = new OpenAPIContactConfigurations();");
		out.println("            OpenAPIDocumentsConfigurations = new List<OpenAPIDocumentConfigurations>();");
		out.println("        }");
		out.println();
		out.println("        public OpenAPIContactConfigurations Contact { get; set; }");
		out.println("        public List<OpenAPIDocumentConfigurations> OpenAPIDocumentsConfigurations { get; set; }");
		out.println("        public string FilterPattern { get; set; }");
		out.println("    }");

		out.println();
		out.println("    internal class OpenAPIDocumentConfigurations");
		out.println("    {");
		out.println("        public string Name { get; set; }");
		out.println("        public string Version { get; set; }");
		out.println("        public string Title { get; set; }");
		out.println("        public string DocumentDescription { get; set; }");
		out.println("        public bool ShowOperationId { get; set; }");
		out.println("    }");

		out.println();
		out.println("    internal class OpenAPIContactConfigurations");
		out.println("    {");
		out.println("        public string Name { get; set; }");
		out.println("        public string URL { get; set; }");
		out.println("        public string Email { get; set; }");
		out.println("    }");
		
		out.println();
		out.println("    internal class CustomDocumentFilter : IDocumentFilter");
		out.println("    {");
		// Shared by the schema id selector that adds the prefix and the filter that looks for it.
		out.println("        internal const string IGNORE_PREFIX = \"IGNORE::\";");
		out.println();
		out.println("        public void Apply(OpenApiDocument swaggerDoc, DocumentFilterContext context)");
		out.println("        {");
		out.println("            var schemas = swaggerDoc.Components.Schemas;");
		out.println("            foreach (var schema in schemas)");
		out.println("            {");
		// Schemas whose id carries the ignore prefix are dropped. Surviving schemas lose any
		// property that refers to such a schema directly or through items, allOf or anyOf.
		out.println("                if (schema.Key.StartsWith(IGNORE_PREFIX))");
		out.println("                {");
		out.println("                    schemas.Remove(schema.Key);");
		out.println("                }");
		out.println("                else");
		out.println("                {");

		out.println("                    var properties = schema.Value.Properties;");
		out.println("                    foreach (var property in properties)");
		out.println("                    {");
		out.println("                        var p = property.Value;");
		// When Reference or Items is absent, ?. yields null, and null == true is false, so such
		// properties are kept.
		out.println("                        if (p.Reference?.Id.StartsWith(IGNORE_PREFIX) == true");
		out.println("                            || p.Items?.Reference?.Id.StartsWith(IGNORE_PREFIX) == true");
		out.println("                            || p.AllOf?.Any(e => e.Reference.Id.StartsWith(IGNORE_PREFIX)) == true");
		out.println("                            || p.AnyOf?.Any(e => e.Reference.Id.StartsWith(IGNORE_PREFIX)) == true)");
		out.println("                        {");
		out.println("                            properties.Remove(property.Key);");
		out.println("                        }");
		out.println("                    }");
		out.println("                }");
		out.println("            }");
		out.println("        }");
		out.println("    }");
}
}
