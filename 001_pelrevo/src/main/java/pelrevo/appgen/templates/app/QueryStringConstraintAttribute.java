/*
 * Generates an ASP.NET Core action selector attribute that lets actions sharing a route be chosen
 * by the query string. With paramPresent true (the default), an action is selectable only when the
 * named query parameter has a non-empty value. With false, it is selectable only when the
 * parameter is missing or empty.
 */
package pelrevo.appgen.templates.app;

import pelrevo.appgen.model.App;
import pelrevo.appgen.model.Layer;
import pelrevo.generator.CSClass;
import pelrevo.generator.Folder;
import pelrevo.util.PrintWriter;

public final class QueryStringConstraintAttribute extends CSClass {

	public QueryStringConstraintAttribute(final Folder outFolder, final App app) {
		super(outFolder, app.pkg(Layer.FILTERS), "QueryStringConstraintAttribute", App.path(Layer.FILTERS), true);

		add("System");
		add("Microsoft.AspNetCore.Mvc.Abstractions");
		add("Microsoft.AspNetCore.Mvc.ActionConstraints");
		add("Microsoft.AspNetCore.Routing");
		add("Microsoft.Extensions.Primitives");
	}

	@Override
	protected void generate(final PrintWriter out) throws Exception {

		out.print("    public class ");
		out.print(name());
		out.println(" : ActionMethodSelectorAttribute");
		out.println("    {");
		out.println("        public string ParamName { get; private set; }");
		out.println("        public bool ParamPresent { get; private set; }");
		out.println();
		out.println("        public QueryStringConstraintAttribute(string paramName, bool paramPresent = true)");
		out.println("        {");
		out.println("            this.ParamName = paramName;");
		out.println("            this.ParamPresent = paramPresent;");
		out.println("        }");
		out.println();
		out.println("        public override bool IsValidForRequest(RouteContext routeContext, ActionDescriptor action)");
		out.println("        {");
		out.println("            var value = routeContext.HttpContext.Request.Query[ParamName];");
		// For QueryStringConstraint("id"), "?id=5" matches but "?id=" and a request with no id do
		// not. With paramPresent false, the outcome is reversed.
		out.println("            return ParamPresent ? !StringValues.IsNullOrEmpty(value) : StringValues.IsNullOrEmpty(value);");
		out.println("        }");
		out.println("    }"); 
	}

}
