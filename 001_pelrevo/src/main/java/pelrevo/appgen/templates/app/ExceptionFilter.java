/*
 * Emits a C# exception filter attribute that turns unhandled controller exceptions into HTTP
 * status codes, with a JSON body holding the exception message. OnException picks the status by
 * exception type and delegates to MapException. MapException logs the exception and any entries in
 * its Data dictionary, sets the response status and result, and marks the exception handled. The
 * emitted APIController applies this filter through TypeFilter, which lets dependency injection
 * supply the logger.
 */
package pelrevo.appgen.templates.app;

import pelrevo.appgen.model.App;
import pelrevo.appgen.model.Layer;
import pelrevo.generator.CSClass;
import pelrevo.generator.Folder;
import pelrevo.util.PrintWriter;

public final class ExceptionFilter extends CSClass {

	private final App app;

	public ExceptionFilter(Folder folder, App app) {
		super(folder, app.pkg(Layer.FILTERS), "ExceptionFilter", App.path(Layer.FILTERS), true);
		this.app = app;
		add("System");
		add("System.Net");
		add("Microsoft.AspNetCore.Mvc");
		add("Microsoft.AspNetCore.Mvc.Filters");
		add("Microsoft.Extensions.Logging");
	}

	@Override
	protected void generate(PrintWriter out) throws Exception {
		out.print("    public class ");
		out.print(name());
		out.println(" : ExceptionFilterAttribute");
		out.println("    {");
		out.println("        private readonly ILogger<ExceptionFilter> _logger;");
		out.println();
		out.println("        public ExceptionFilter(ILogger<ExceptionFilter> logger)");
		out.println("        {");
		out.println("            _logger = logger;");
		out.println("        }");
		out.println();
		out.println("        public override void OnException(ExceptionContext context)");
		out.println("        {");
		// The checks run in order and the first match wins: ArgumentException and its subclasses
		// such as ArgumentNullException give 400, InvalidOperationException gives 409,
		// UnauthorizedException gives 401 only when security is on,
		// Services.ObjectNotFoundException gives 404, and anything else gives 500.
		out.println("            if (context.Exception is ArgumentException)");
		out.println("            {");
		out.println("                MapException(context, HttpStatusCode.BadRequest);");
		out.println("            }");
		out.println("            else if (context.Exception is InvalidOperationException)");
		out.println("            {");
		out.println("                MapException(context, HttpStatusCode.Conflict);");
		out.println("            }");
		if (app.securityEnabled()) {
			out.println("            else if (context.Exception is UnauthorizedException)");
			out.println("            {");
			out.println("                MapException(context, HttpStatusCode.Unauthorized);");
			out.println("            }");
		}
		out.println("            else if (context.Exception is Services.ObjectNotFoundException)");
		out.println("            {");
		out.println("                MapException(context, HttpStatusCode.NotFound);");
		out.println("            }");
		out.println("            else");
		out.println("            {");
		out.println("                MapException(context, HttpStatusCode.InternalServerError);");
		out.println("            }");
		out.println("        }");
		out.println();
		out.println(
			"        private void MapException(ExceptionContext context, HttpStatusCode statusCode)");
		out.println("        {");
		out.println("            _logger.LogInformation(context.Exception.ToString());");
		// Each Data entry is logged separately at error level, with its value passed as a
		// structured argument.
		out.println("            if (context.Exception.Data.Values.Count > 0)");
		out.println("            {");
		out.println("                foreach (var item in context.Exception.Data.Keys)");
		out.println("                {");
		out.println("                    // destruct object properties // this is done automatically by serilog when we added the '@'");
		out.println("                    _logger.LogError(\"Function additional data [{Key}] = {@Value}\", item, context.Exception.Data[item]);");
		out.println("                }");
		out.println("            }");
		out.println();
		out.println("            context.HttpContext.Response.StatusCode = (int) statusCode;");
		out.println("            context.Result = new JsonResult(context.Exception.Message);");
		out.println("            //context.Result = new StringContent($@\"{{\"\"Message\"\": \"\"{context.Exception.Message}\"\"}}\");");
		out.println("            //context.Result = new StringContent(actionContext.Exception.Message.ToString());");
		// Setting ExceptionHandled keeps the exception from propagating further once the status
		// code and JSON message have been set.
		out.println("            context.ExceptionHandled = true;");
		out.println("        }");
		out.println("    }");
	}

}
