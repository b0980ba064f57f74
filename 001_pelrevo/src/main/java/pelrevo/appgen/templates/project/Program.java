/*
 * Generates the C# `Program` class of the web project, in the namespace `app.pkg()`. Its `Main`
 * builds a Serilog logger from configuration before the host exists, then builds and runs the
 * host. It logs any exception as fatal and always flushes the log. The configuration it reads
 * comes from the appsettings files that `Settings` writes, plus environment variables.
 */
package pelrevo.appgen.templates.project;

import pelrevo.appgen.model.App;
import pelrevo.generator.CSClass;
import pelrevo.generator.Folder;
import pelrevo.util.PrintWriter;

public final class Program extends CSClass {

    public Program(Folder folder, App app) {
        // Registers the namespaces the generated code relies on: hosting, configuration,
        // `Directory` from System.IO, and Serilog's `Log`.
        super(folder, app.pkg(), "Program", "", true);
        add("System");
        add("System.IO");
        add("Microsoft.AspNetCore.Hosting");
        add("Microsoft.Extensions.Configuration");
        add("Microsoft.Extensions.Hosting");
        add("Serilog");
    }

    @Override
    protected void generate(PrintWriter out) throws Exception {

        out.print("    public class ");
        out.println(name());
        out.println("    {");
        out.println("        public static void Main(string[] args)");
        out.println("        {");
        // The logger is created first, so a failure while building the host is still logged by the
        // catch below. `CloseAndFlush` in `finally` writes any buffered events before exit.
        out.println("            Log.Logger = CreateSerilogLogger(GetConfiguration());");
        out.println();
        out.println("            try");
        out.println("            {");
        // The `{ApplicationContext}` placeholder is filled from the property that
        // `CreateSerilogLogger` adds.
        out.println("                Log.Information(\"Configuring web host ({ApplicationContext})...\");");
        out.println("                var host = CreateHostBuilder(args).Build();");
        out.println();
        out.println("                Log.Information(\"Starting web host ({ApplicationContext})...\");");
        out.println("                host.Run();");
        out.println("            }");
        out.println("            catch (Exception ex)");
        out.println("            {");
        out.println("                Log.Fatal(ex, \"Program terminated unexpectedly ({ApplicationContext})!\");");
        out.println("            }");
        out.println("            finally");
        out.println("            {");
        out.println("                Log.CloseAndFlush();");
        out.println("            }");
        out.println("        }");
        out.println();
        // Routes framework logging through Serilog and hands web configuration to the generated
        // `Startup` class.
        out.println("        public static IHostBuilder CreateHostBuilder(string[] args) =>");
        out.println("            Host.CreateDefaultBuilder(args)");
        out.println("                .ConfigureLogging(logging =>");
        out.println("                {");
        out.println("                    logging.AddSerilog();");
        out.println("                })");
        out.println("                .ConfigureWebHostDefaults(webBuilder =>");
        out.println("                {");
        out.println("                    webBuilder.UseStartup<Startup>();");
        out.println("                });");
        out.println();
        out.println("        private static ILogger CreateSerilogLogger(IConfiguration configuration)");
        out.println("        {");
        out.println("            string Namespace = typeof(Program).Namespace;");
        // Keeps the last two dot-separated segments of the namespace. For example, "Acme.Shop.Api"
        // has its last dot at 9 and the one before at 4, which gives "Shop.Api". With a single
        // dot or none, the whole namespace is kept.
        out.println("            string AppName = Namespace.Substring(Namespace.LastIndexOf('.', Math.Max(Namespace.LastIndexOf('.') - 1, 0)) + 1);");
        out.println();
        // Sinks, levels and enrichers come from the Serilog section of the configuration, as
        // written by `Settings`.
        out.println("            return new LoggerConfiguration()");
        out.println("                .ReadFrom.Configuration(configuration)");
        out.println("                .Enrich.WithProperty(\"ApplicationContext\", AppName)");
        out.println("                .CreateLogger();");
        out.println("        }");
        out.println();
        // Later sources override earlier ones. appsettings.json is required, the
        // environment-specific file is optional and is chosen by ASPNETCORE_ENVIRONMENT (falling
        // back to Development), and environment variables are applied last.
        out.println("        private static IConfiguration GetConfiguration()");
        out.println("        {");
        out.println("            return new ConfigurationBuilder()");
        out.println("                .SetBasePath(Directory.GetCurrentDirectory())");
        out.println("                .AddJsonFile(\"appsettings.json\", optional: false, reloadOnChange: true)");
        out.println("                .AddJsonFile($\"appsettings.{Environment.GetEnvironmentVariable(\"ASPNETCORE_ENVIRONMENT\") ?? \"Development\"}.json\", optional: true)");
        out.println("                .AddEnvironmentVariables()");
        out.println("                .Build();");
        out.println("        }");
        out.println("    }");
    }
}
