/*
 * Writes either `appsettings.json` or `appsettings.Development.json` for an app, depending on
 * `dev`. The development file only sets log levels and a console sink. The base file sets log
 * levels, a daily rolling file sink with level overrides and enrichers, OpenAPI contact data, one
 * OpenAPI document entry per module (built by `generateModules`), and the allowed hosts.
 */
package pelrevo.appgen.templates.project;

import pelrevo.appgen.model.App;
import pelrevo.appgen.model.Module;
import pelrevo.generator.File;
import pelrevo.generator.Folder;
import pelrevo.util.PrintWriter;

public final class Settings extends File {

    private final App app;
    private final boolean dev;

    public Settings(Folder folder, App app, boolean dev) {
        // With `dev` true the file is `appsettings.Development.json`; otherwise it is
        // `appsettings.json`.
        super(folder, "", "appsettings" + (dev ? ".Development" : "") + ".json", false);
        this.app = app;
        this.dev = dev;
    }

    @Override
    protected void generate(PrintWriter out) throws Exception {

        // The development file only swaps the sink to the console; everything else comes from the
        // base file loaded beneath it.
        if (dev) {
            out.println("{");
            out.println("  \"Logging\": {");
            out.println("    \"LogLevel\": {");
            out.println("      \"Default\": \"Information\",");
            out.println("      \"Microsoft\": \"Warning\",");
            out.println("      \"Microsoft.Hosting.Lifetime\": \"Information\"");
            out.println("    }");
            out.println("  },");
            out.println("  \"Serilog\": {");
            out.println("    \"WriteTo\": [");
            out.println("      { \"Name\": \"Console\" }");
            out.println("    ]");
            out.println("  }");
            out.println("}");
        } else {
            out.println("{");
            out.println("  \"Logging\": {");
            out.println("    \"LogLevel\": {");
            out.println("      \"Default\": \"Information\",");
            out.println("      \"Microsoft\": \"Warning\",");
            out.println("      \"Microsoft.Hosting.Lifetime\": \"Information\"");
            out.println("    }");
            out.println("  },");
            out.println("  \"Serilog\": {");
            out.println("    \"WriteTo\": [");
            out.println("      {");
            out.println("        \"Name\": \"File\",");
            out.println("        \"Args\": {");
            // The file sink inserts the date into "log-.txt" and starts a new file each day.
            out.println("          \"path\": \"bin/logs/log-.txt\",");
            out.println("          \"rollingInterval\": \"Day\"");
            out.println("        }");
            out.println("      }");
            out.println("    ],");
            out.println("    \"MinimumLevel\": {");
            out.println("      \"Default\": \"Debug\",");
            out.println("      \"Override\": {");
            out.println("        \"System\": \"Warning\",");
            out.println("        \"Microsoft\": \"Warning\"");
            out.println("      }");
            out.println("    },");
            out.println("    \"Enrich\": [ \"FromLogContext\", \"WithMachineName\", \"WithThreadId\" ]");
            out.println("  },");
            // The contact block is fixed; the document list holds one entry per module of the app.
            out.println("  \"OpenAPI\": {");
            out.println("    \"Contact\": {");
            out.println("      \"Name\": \"Example Support Group\",");
            out.println("      \"Email\": \"support@vendor.example\",");
            out.println("      \"URL\": \"https://www.vendor.example\"");
            out.println("    },");
            out.println("    \"OpenAPIDocumentsConfigurations\": [");
            out.indent(6);
            generateModules(out);
            out.unIndent(6);
            out.println("    ]");
            out.println("  },");
            out.println("  \"AllowedHosts\": \"*\"");
            out.println("}");
        }
    }

    /**
     * Writes one JSON object per module, in the order of `app.getModules()`. Each object uses the
     * module's docId as its Name, fixed version "v1", the module's title and description, and
     * operation ids turned off.
     */
    private void generateModules(PrintWriter out) {

        // Counts the modules still to be written. With 3 modules, the decrements give 2, 1 and 0,
        // so the first two entries get commas. An empty list leaves the array empty.
        int i = app.getModules().size();

        for (Module module : app.getModules()) {
            out.println("{");
            out.print("  \"Name\": \"");
            out.print(module.docId());
            out.println("\",");
            out.println("  \"Version\": \"v1\",");
            out.print("  \"Title\": \"");
            out.print(module.title());
            out.println("\",");
            out.print("  \"DocumentDescription\": \"");
            out.print(module.description());
            out.println("\",");
            out.println("  \"ShowOperationId\": false");
            out.print("}");
            // comma after every entry except the last
            out.println(--i > 0 ? "," : "");
        }
    }
}
