/*
 * Writes the `.csproj` XML for one layer of an app, named by `app.projectName(layer)`. The
 * constructor fixes the layer-dependent inputs: the assembly name, which libraries to include, and
 * the names of referenced projects. `generate` then turns the layer into three flags that pick the
 * SDK, the target framework and the fixed package sets. After that it adds the app's own
 * libraries, the project references from `generateProjectRefs`, and a closing block that differs
 * for test and non-test layers.
 */
package pelrevo.appgen.templates.project;

import pelrevo.appgen.model.App;
import pelrevo.appgen.model.Layer;
import pelrevo.appgen.model.Library;
import pelrevo.generator.File;
import pelrevo.generator.Folder;
import pelrevo.util.PrintWriter;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public final class CSProject extends File {

    private final App app;
    private final Layer layer;
    private final List<Library> libs;
    private final List<String> projects;
    private final String assemblyName;

    public CSProject(Folder folder, App app, Layer layer, Folder... projectRefs) {
        super(folder, "", app.projectName(layer) + ".csproj", true);
        this.app = app;
        this.layer = layer;
        // Only web layers (ALL or API) get an explicit AssemblyName, equal to the app name; other
        // layers get no AssemblyName element.
        this.assemblyName = layer == Layer.ALL || layer == Layer.API ? app.name() : null;
        // ALL takes every library of the app; any other layer takes only the libraries for that
        // layer.
        this.libs = layer == Layer.ALL ? app.getLibs() : app.getLibs(layer);
        // Null folders are dropped, so callers can pass optional references; only the folder names
        // are kept.
        this.projects = Arrays.stream(projectRefs).filter(p -> p != null).map(p -> p.getName()).collect(Collectors.toList());
    }

    @Override
    protected void generate(PrintWriter out) throws Exception {

        boolean isWeb = layer == Layer.ALL || layer == Layer.API;
        boolean needsDI = layer == Layer.SERVICES || layer == Layer.INFRASTRUCTURE;
        boolean isTest = layer == Layer.TEST;

        // Web and test projects use the Web SDK on netcoreapp3.1; every other layer uses the plain
        // SDK on netstandard2.1. For example, SERVICES gives Microsoft.NET.Sdk with
        // netstandard2.1, and TEST gives Microsoft.NET.Sdk.Web with netcoreapp3.1.
        String sdk = !isWeb && !isTest ? "Microsoft.NET.Sdk" : "Microsoft.NET.Sdk.Web";
        String target = !isWeb && !isTest ? "netstandard2.1" : "netcoreapp3.1";

        out.print("<Project Sdk=\"");
        out.print(sdk);
        out.println("\">");
        out.println();
        out.println("  <PropertyGroup>");
        out.print("    <TargetFramework>");
        out.print(target);
        out.println("</TargetFramework>");
        if (assemblyName != null) {
            out.print("    <AssemblyName>");
            out.print(assemblyName);
            out.println("</AssemblyName>");
        }
        if (isTest) {
            out.println("    <IsPackable>false</IsPackable>");
        }
        out.println("  </PropertyGroup>");
        out.println();
        out.println("  <ItemGroup>");
        // Only SERVICES and INFRASTRUCTURE get the configuration and dependency-injection
        // packages.
        if (needsDI) {
            out.println("    <PackageReference Include=\"Microsoft.Extensions.Configuration\" Version=\"3.1.2\" />");
            out.println("    <PackageReference Include=\"Microsoft.Extensions.DependencyInjection\" Version=\"3.1.2\" />");
        }
        // Every non-test layer gets the Swagger, Serilog and Web API client packages; the test
        // layer instead gets MVC testing, EF Core in-memory and xunit.
        if (!isTest) {
            out.println("    <PackageReference Include=\"Swashbuckle.AspNetCore\" Version=\"5.0.0\" />");
            out.println("    <PackageReference Include=\"Serilog.AspNetCore\" Version=\"3.2.0\" />");
            out.println("    <PackageReference Include=\"Microsoft.AspNet.WebApi.Client\" Version=\"5.2.7\" />");
        } else {
            out.println("    <PackageReference Include=\"Microsoft.AspNetCore.Mvc.Testing\" Version=\"3.1.2\" />");
            out.println("    <PackageReference Include=\"Microsoft.EntityFrameworkCore\" Version=\"3.1.2\" />");
            out.println("    <PackageReference Include=\"Microsoft.EntityFrameworkCore.InMemory\" Version=\"3.1.2\" />");
            out.println("    <PackageReference Include=\"Microsoft.EntityFrameworkCore.Tools\" Version=\"3.1.2\" />");
            out.println("    <PackageReference Include=\"xunit\" Version=\"2.4.1\" />");
            out.println("    <PackageReference Include=\"xunit.runner.visualstudio\" Version=\"2.4.1\" />");
        }
        // The Newtonsoft JSON and JWT packages are added only to web layers, and only when the app
        // flag is set.
        if (isWeb && app.useNewtonsoftJson()) {
            out.println("    <PackageReference Include=\"Microsoft.AspNetCore.Mvc.NewtonsoftJson\" Version=\"3.1.2\" />");
            out.println("    <PackageReference Include=\"Swashbuckle.AspNetCore.Newtonsoft\" Version=\"5.0.0\" />");
        }
        if (isWeb && app.securityEnabled()) {
            out.println("    <PackageReference Include=\"Microsoft.AspNetCore.Authentication.JwtBearer\" Version=\"3.1.0\" />");
        }
        for (Library lib : libs) {
            // A library with a null version is written without a Version attribute.
            if (lib.version() != null) {
                out.print("    <PackageReference Include=\"");
                out.print(lib.name());
                out.print("\" Version=\"");
                out.print(lib.version());
                out.println("\" />");
            } else {
                out.print("    <PackageReference Include=\"");
                out.print(lib.name());
                out.println("\" />");
            }
        }
        out.println("  </ItemGroup>");
        out.println();
        // Reference lines are indented by 2 so they sit inside `Project`.
        out.indent(2);
        generateProjectRefs(out);
        out.unIndent(2);
        // Non-test projects generate an XML documentation file and suppress warning 1591 (missing
        // XML comment). The test project instead copies xunit.runner.json to the output directory.
        if (!isTest) {
            out.println("  <PropertyGroup>");
            out.println("    <GenerateDocumentationFile>true</GenerateDocumentationFile>");
            out.println("    <NoWarn>$(NoWarn);1591</NoWarn>");
            out.println("  </PropertyGroup>");
        } else {
            out.println("  <ItemGroup>");
            out.println("    <Content Update=\"xunit.runner.json\">");
            out.println("      <CopyToOutputDirectory>Always</CopyToOutputDirectory>");
            out.println("    </Content>");
            out.println("  </ItemGroup>");
        }
        out.println("</Project>");

    }

    /**
     * Each reference assumes a sibling folder that holds a project named after that folder. For
     * example, "Shop.Core" gives `..\Shop.Core\Shop.Core.csproj`. With no references the method
     * writes nothing, so no empty ItemGroup appears.
     */
    private void generateProjectRefs(PrintWriter out) {

        if (projects == null || projects.isEmpty()) {
            return;
        }

        out.println("<ItemGroup>");

        for (String p : projects) {
            out.print("  <ProjectReference Include=\"..\\");
            out.print(p);
            out.print("\\");
            out.print(p);
            out.println(".csproj\" />");
        }

        out.println("</ItemGroup>");
        out.println();
    }
}
