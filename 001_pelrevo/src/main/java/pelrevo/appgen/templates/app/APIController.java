/*
 * Emits the C# source of a shared API base controller that the generated per-service controllers
 * derive from. The constructor registers the using directives the emitted code needs, and some of
 * them depend on the app's Newtonsoft JSON and security settings. generate then writes the class
 * body into the writer supplied by the CSClass machinery. The emitted class carries an exception
 * filter attribute, plus an Authorize attribute when security is on. It offers three protected
 * helpers: Json to wrap results, File to turn a FileData into a download, and ReadFile to turn an
 * uploaded form file into a FileData.
 */
package pelrevo.appgen.templates.app;

import pelrevo.appgen.model.App;
import pelrevo.appgen.model.Layer;
import pelrevo.generator.CSClass;
import pelrevo.generator.Folder;
import pelrevo.util.PrintWriter;

public final class APIController extends CSClass {

	private final App app;

	public APIController(Folder folder, App app) {
		// The class is generated into the API layer's package and path, and the final true is
		// passed in the same position that BaseClass uses for its readOnly flag.
		super(folder, app.pkg(Layer.API), "APIController", App.path(Layer.API), true);
		this.app = app;
		add("Microsoft.AspNetCore.Mvc");
		if (app.useNewtonsoftJson()) {
			add("Newtonsoft.Json");
			add("Newtonsoft.Json.Serialization");
		}
		if (app.securityEnabled()) {
			add("Microsoft.AspNetCore.Authorization");
		}
		// The filters package is imported so the TypeFilter(typeof(ExceptionFilter)) attribute
		// written in generate resolves, and the services package supplies the FileData type used
		// by File and ReadFile.
		add(app.pkg(Layer.FILTERS));
		add("System");
		add("System.IO");
		add("Microsoft.AspNetCore.Http");
		add("Microsoft.AspNetCore.StaticFiles");
		add(app.pkg(Layer.SERVICES));
	}

	@Override
	protected void generate(PrintWriter out) throws Exception {
		// The attribute list is opened and closed across three print calls so that Authorize can
		// be spliced in only when security is enabled.
		out.print("    [ApiController, TypeFilter(typeof(ExceptionFilter))");
		out.print(app.securityEnabled() ? ", Authorize" : "");
		out.println("]");
		out.print("    public class ");
		out.print(name());
		out.println(" : ControllerBase");
		out.println("    {");
		if (app.useNewtonsoftJson()) {
			// With Newtonsoft enabled, a single static settings object with a camel-case contract
			// resolver is emitted for Json to reuse on every call.
			out.println("        private static readonly JsonSerializerSettings");
			out.println("        JsonCamelCaseSerializerSetting = new JsonSerializerSettings");
			out.println("        {");
			out.println("            ContractResolver = new CamelCasePropertyNamesContractResolver()");
			out.println("        } ;");
		}
		out.println("        protected JsonResult Json(object data)");
		out.println("        {");
		if (app.useNewtonsoftJson()) {
			out.println("            return new JsonResult(data, JsonCamelCaseSerializerSetting);");
		}
		out.println("            return new JsonResult(data);");
		out.println("        }");
		out.println();
		// File picks the MIME type from the file name's extension and falls back to
		// application/octet-stream when the extension is unknown; it sends the bytes with the
		// original name as the download name.
		out.println("        protected FileContentResult File(FileData file)");
		out.println("        {");
		out.println("            var provider = new FileExtensionContentTypeProvider();");
		out.println("            if (provider.TryGetContentType(file.FileName, out string contentType) == false)");
		out.println("            {");
		out.println("                contentType = \"application/octet-stream\"; // Default https://developer.mozilla.org/en-US/docs/Web/HTTP/Basics_of_HTTP/MIME_types/Common_types");
		out.println("            }");
		out.println();
		out.println("            return File(");
		out.println("                fileContents: file.FileContent,");
		out.println("                fileDownloadName: file.FileName,");
		out.println("                contentType: contentType");
		out.println("            );");
		out.println("        }");
		out.println();
		// ReadFile rejects a null upload with ArgumentNullException, which the emitted
		// ExceptionFilter maps to HTTP 400, and buffers the whole upload in memory as one byte
		// array.
		out.println("        protected FileData ReadFile(IFormFile file)");
		out.println("        {");
		out.println("            if (file == null)");
		out.println("            {");
		out.println("                throw new ArgumentNullException(\"Input file cannot be null.\");");
		out.println("            }");
		out.println();
		out.println("            using (var fileStream = file.OpenReadStream())");
		out.println("            using (var memoryStream = new MemoryStream())");
		out.println("            {");
		out.println("                file.CopyTo(memoryStream);");
		out.println("                var fileContent = memoryStream.ToArray();");
		out.println();
		out.println("                return new FileData");
		out.println("                {");
		out.println("                    FileName = file.FileName,");
		out.println("                    FileContent = fileContent");
		out.println("                };");
		out.println("            }");
		out.println("        }");
		out.println("    }");
	}

}
