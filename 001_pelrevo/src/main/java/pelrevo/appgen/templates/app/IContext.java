/*
 * Emits into the services layer a C# interface covering token issuing and refresh, current-user
 * lookup and application URIs, along with the AuthToken and User data classes its members use. The
 * token methods take a Func<string, User> callback to resolve a user from a string.
 */
package pelrevo.appgen.templates.app;

import pelrevo.appgen.model.App;
import pelrevo.appgen.model.Layer;
import pelrevo.generator.CSClass;
import pelrevo.generator.Folder;
import pelrevo.util.PrintWriter;

public final class IContext extends CSClass {

	public IContext(Folder folder,App app) {
		super(folder,app.pkg(Layer.SERVICES), "IContext", App.path(Layer.SERVICES), true);
		add("System");
	}

	@Override
	protected void generate(PrintWriter out) throws Exception {
		out.print("    public interface ");
		out.println(name());
		out.println("    {");
		// Members are emitted with explicit public modifiers, which C# allows on interface members
		// from version 8 onward.
		out.println("        public string GetVerificationToken(User user);");
		out.println("        public AuthToken GetAuthToken(string verificationToken, Func<string, User> getUser);");
		out.println("        public AuthToken RefreshAuthToken(AuthToken authToken, Func<string, User> getUser);");
		out.println();
		out.println("        public User GetUser();");
		out.println("        public int CurrentUserId();");
		out.println("        public string CurrentUserIdAsString();");
		out.println();
		out.println("        public string GetApplicationUri();");
		out.println("        public string GetDomainUri();");
		out.println("    }");
		out.println();
		// AuthToken and User are written into the same file and namespace as the interface.
		out.println("    public class AuthToken");
		out.println("    {");
		out.println("        public string AccessToken { get; set; }");
		out.println("        public string RefreshToken { get; set; }");
		out.println("    }");
		out.println();
		out.println("    public class User");
		out.println("    {");
		out.println("        public int Id { get; set; }");
		out.println("        public string Name { get; set; }");
		out.println("        public string Email { get; set; }");
		out.println("    }");
	}

}
