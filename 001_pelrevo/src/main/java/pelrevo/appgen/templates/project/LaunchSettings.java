/*
 * Writes `Properties/launchSettings.json` with two profiles, each launching the browser at the
 * Swagger page in the Development environment. The IIS Express profile uses fixed ports. The
 * second profile is named after the project folder and runs the project directly on the app's own
 * HTTPS and HTTP ports.
 */
package pelrevo.appgen.templates.project;

import pelrevo.appgen.model.App;
import pelrevo.generator.File;
import pelrevo.generator.Folder;
import pelrevo.util.PrintWriter;

public final class LaunchSettings extends File {

    private final App app;
    private final String name;

    public LaunchSettings(Folder folder, App app) {
        super(folder, "Properties", "launchSettings.json", true);
        this.app = app;
        // The folder name becomes the key of the direct-run profile.
        this.name = folder.getName();
    }

    @Override
    protected void generate(PrintWriter out) throws Exception {
        out.println("{");
        out.println("  \"$schema\": \"http://json.schemastore.org/launchsettings.json\",");
        out.println("  \"iisSettings\": {");
        out.println("    \"windowsAuthentication\": false,");
        out.println("    \"anonymousAuthentication\": true,");
        out.println("    \"iisExpress\": {");
        // The IIS Express URL and SSL port are fixed and do not come from the app model.
        out.println("      \"applicationUrl\": \"http://localhost:45147\",");
        out.println("      \"sslPort\": 44371");
        out.println("    }");
        out.println("  },");
        out.println("  \"profiles\": {");
        out.println("    \"IIS Express\": {");
        out.println("      \"commandName\": \"IISExpress\",");
        out.println("      \"launchBrowser\": true,");
        out.println("      \"launchUrl\": \"swagger/index.html\",");
        out.println("      \"environmentVariables\": {");
        out.println("        \"ASPNETCORE_ENVIRONMENT\": \"Development\"");
        out.println("      }");
        out.println("    },");
        out.print("    \"");
        out.print(name);
        out.println("\": {");
        out.println("      \"commandName\": \"Project\",");
        out.println("      \"launchBrowser\": true,");
        out.println("      \"launchUrl\": \"swagger/index.html\",");
        out.println("      \"environmentVariables\": {");
        out.println("        \"ASPNETCORE_ENVIRONMENT\": \"Development\"");
        out.println("      },");
        out.print("      \"applicationUrl\": \"https://localhost:");
        out.print(app.httpsPort());
        out.print(";http://localhost:");
        out.print(app.httpPort());
        out.println("\"");
        out.println("    }");
        out.println("  }");
        // The closing brace is written without a trailing newline.
        out.print("}");
    }
}
