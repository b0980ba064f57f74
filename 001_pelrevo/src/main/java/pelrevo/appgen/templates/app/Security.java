/*
 * Emits the C# source of an authentication module for a generated ASP.NET Core app: a Bootstrap
 * extension that registers JWT bearer authentication and its services, an AuthSettings holder read
 * from the Auth configuration keys, a Context that issues and checks tokens and reads the current
 * user, and an UnauthorizedException. The generate method writes these four types through one
 * fixed run of println calls, so the order here is the order in the emitted file. Tokens pass
 * through three audiences: a "login-link" token from GetVerificationToken is exchanged by
 * GetAuthToken for an "access" and "refresh" pair, and RefreshAuthToken trades an old pair for a
 * new one. AuthSettings is built once and shared, and the Context methods clone its validation
 * parameters before changing them.
 */
package pelrevo.appgen.templates.app;

import pelrevo.appgen.model.App;
import pelrevo.appgen.model.Layer;
import pelrevo.generator.CSClass;
import pelrevo.generator.Folder;
import pelrevo.util.PrintWriter;

public final class Security extends CSClass
{
    public Security(Folder folder, App app)
    {
        super(folder, app.pkg(), "Security", "", true);

        // Registers the namespaces the emitted code refers to, starting with the app's
        // services-layer package; the JWT, cryptography, claims, configuration and
        // dependency-injection names used below resolve through these.
        add(app.pkg(Layer.SERVICES));
        add("System");
        add("System.IdentityModel.Tokens.Jwt");
        add("System.Linq");
        add("System.Security.Cryptography");
        add("System.Text");

        add("Microsoft.AspNetCore.Authentication.JwtBearer");
        add("Microsoft.IdentityModel.Tokens");
        add("System.Security.Claims");
        add("Microsoft.AspNetCore.Http");
        add("Microsoft.Extensions.Configuration");
        add("Microsoft.Extensions.DependencyInjection");

        name();
    }

    @Override
    protected void generate(PrintWriter out) throws Exception
    {
        // Bootstrap.AddSecurity is an IServiceCollection extension; it builds AuthSettings once,
        // registers that instance as a singleton, and hands the same ValidationParameters object
        // to the JWT bearer handler.
        out.println("    internal static class Bootstrap");
        out.println("    {");
        out.println("        internal static IServiceCollection AddSecurity(this IServiceCollection services, IConfiguration configuration)");
        out.println("        {");
        out.println("            var authSettings = new AuthSettings(configuration);");
        out.println("            services.AddSingleton(authSettings);");
        out.println();
        // The accessor must be registered because Context reads the current request's user, scheme
        // and path base through IHttpContextAccessor.
        out.println("            services.AddHttpContextAccessor();");
        out.println("            services.AddAuthentication(e =>");
        out.println("            {");
        out.println("                e.DefaultAuthenticateScheme = JwtBearerDefaults.AuthenticationScheme;");
        out.println("                e.DefaultChallengeScheme = JwtBearerDefaults.AuthenticationScheme;");
        out.println("            })");
        out.println("            .AddJwtBearer(e =>");
        out.println("            {");
        out.println("                e.RequireHttpsMetadata = false;");
        out.println("                e.SaveToken = true;");
        // Incoming bearer tokens must be access tokens: the parameters accept only the "access"
        // audience, so a refresh or login-link token signed with the same SecretKey is refused.
        out.println("                e.TokenValidationParameters = authSettings.ValidationParameters;");
        out.println("            });");
        out.println();
        // Context is registered as a singleton; it keeps no per-request data itself and reaches
        // the current request only through the accessor on each call.
        out.println("            services.AddSingleton<IContext, Context>();");
        out.println();
        out.println("            return services;");
        out.println("        }");
        out.println("    }");
        out.println();
        out.println("    internal class AuthSettings");
        out.println("    {");
        out.println("        internal AuthSettings(IConfiguration configuration)");
        out.println("        {");
        // Every Auth key is required: a missing SecretKey gives GetBytes a null and a missing
        // expiry gives double.Parse a null, each throwing while AddSecurity builds AuthSettings,
        // and a non-numeric expiry fails to parse. The expiries are minutes, since CreateToken
        // passes them to AddMinutes; an AccessTokenExpireAfter of 15 yields access tokens valid
        // for 15 minutes.
        out.println("            SecretKey = Encoding.ASCII.GetBytes(configuration[\"Auth:SecretKey\"]);");
        out.println("            LoginLinkExpireAfter = double.Parse(configuration[\"Auth:LoginLinkExpireAfter\"]);");
        out.println("            AccessTokenExpireAfter = double.Parse(configuration[\"Auth:AccessTokenExpireAfter\"]);");
        out.println("            RefreshTokenExpireAfter = double.Parse(configuration[\"Auth:RefreshTokenExpireAfter\"]);");
        // The SecretKey checked here is the same one CreateToken signs with, so changing it
        // invalidates every outstanding token. A ClockSkew of zero means a token is refused as
        // soon as its Expires time passes, with no grace period.
        out.println("            ValidationParameters = new TokenValidationParameters");
        out.println("            {");
        out.println("                ValidateIssuer = false,");
        out.println("                ValidateAudience = true,");
        out.println("                ValidAudience = \"access\",");
        out.println("                ValidateIssuerSigningKey = true,");
        out.println("                IssuerSigningKey = new SymmetricSecurityKey(SecretKey),");
        out.println("                ValidateLifetime = true,");
        out.println("                ClockSkew = TimeSpan.Zero");
        out.println("            };");
        out.println("        }");
        out.println();
        out.println("        internal byte[] SecretKey { get; }");
        out.println("        internal double LoginLinkExpireAfter { get; }");
        out.println("        internal double AccessTokenExpireAfter { get; }");
        out.println("        internal double RefreshTokenExpireAfter { get; }");
        out.println("        internal TokenValidationParameters ValidationParameters { get; }");
        out.println("    }");
        out.println();
        out.println("    internal class Context : IContext");
        out.println("    {");
        out.println("        IConfiguration _configuration;");
        out.println("        private readonly IHttpContextAccessor _httpContextAccessor;");
        out.println("        private readonly AuthSettings _authSettings;");
        out.println();
        out.println("        public Context(IConfiguration configuration, IHttpContextAccessor httpContextAccessor, AuthSettings authSettings)");
        out.println("        {");
        // Only the appSettings section is kept, so the DomainName lookup in GetDomainUri reads the
        // key appSettings:DomainName.
        out.println("            _configuration = configuration.GetSection(\"appSettings\");");
        out.println("            _httpContextAccessor = httpContextAccessor;");
        out.println("            _authSettings = authSettings;");
        out.println("        }");
        out.println();
        out.println("        public string GetVerificationToken(User user)");
        out.println("        {");
        out.println("            try");
        out.println("            {");
        // A user without an email is rejected before any token is made; that UnauthorizedException
        // is caught just below and rewrapped, so every failure in this method reaches the caller
        // as an UnauthorizedException with the original cause inside.
        out.println("                if (user == null || string.IsNullOrEmpty(user.Email)) throw new UnauthorizedException();");
        out.println();
        // The login-link token carries only the email claim, which is the one value GetAuthToken
        // reads back from it.
        out.println("                return CreateToken(new JwtSecurityTokenHandler(), new Claim[]");
        out.println("                    {");
        out.println("                        new Claim(ClaimTypes.Email, user.Email)");
        out.println("                    },");
        out.println("                    _authSettings.LoginLinkExpireAfter, \"login-link\");");
        out.println("            }");
        out.println("            catch (Exception e)");
        out.println("            {");
        out.println("                throw new UnauthorizedException(e.Message, e);");
        out.println("            }");
        out.println("        }");
        out.println();
        out.println("        public AuthToken GetAuthToken(string verificationToken, Func<string, User> getUser)");
        out.println("        {");
        out.println("            try");
        out.println("            {");
        // Cloning leaves the shared singleton parameters untouched; only the copy switches the
        // accepted audience to "login-link" while keeping the signature and lifetime checks, so an
        // expired link or an access token fails here.
        out.println("                var validationParameters = _authSettings.ValidationParameters.Clone();");
        out.println("                validationParameters.ValidAudience = \"login-link\";");
        out.println();
        out.println("                JwtSecurityTokenHandler tokenHandler = new JwtSecurityTokenHandler();");
        out.println("                var decodedToken = tokenHandler.ValidateToken(verificationToken, validationParameters, out var validatedToken);");
        // If the email claim is absent, email is null and the getUser callback receives null; a
        // null user from it ends in UnauthorizedException inside GenerateAuthToken.
        out.println("                string email = decodedToken.Claims.FirstOrDefault(e => e.Type == ClaimTypes.Email)?.Value;");
        out.println();
        out.println("                return GenerateAuthToken(tokenHandler, email, getUser);");
        out.println("            }");
        out.println("            catch (Exception e)");
        out.println("            {");
        out.println("                throw new UnauthorizedException(e.Message, e);");
        out.println("            }");
        out.println("        }");
        out.println();
        out.println("        public AuthToken RefreshAuthToken(AuthToken authToken, Func<string, User> getUser)");
        out.println("        {");
        out.println("            try");
        out.println("            {");
        out.println("                var validationParameters = _authSettings.ValidationParameters.Clone();");
        // The access token is still checked for signature and the "access" audience, but not for
        // lifetime, so refreshing works after the access token has expired.
        out.println("                validationParameters.ValidateLifetime = false;");
        out.println();
        out.println("                JwtSecurityTokenHandler tokenHandler = new JwtSecurityTokenHandler();");
        out.println("                var decodedAccessToken = tokenHandler.ValidateToken(authToken.AccessToken, validationParameters, out var validatedToken);");
        out.println("                string email = decodedAccessToken.Claims.FirstOrDefault(e => e.Type == ClaimTypes.Email)?.Value;");
        out.println("                string accessTokenSid = decodedAccessToken.Claims.FirstOrDefault(e => e.Type == ClaimTypes.Sid)?.Value;");
        out.println();
        // The refresh token is checked for lifetime, so an expired refresh token fails here and
        // cannot be used to mint a new pair. Only the "refresh" audience is accepted.
        out.println("                var refreshValidationParameters = _authSettings.ValidationParameters.Clone();");
        out.println("                refreshValidationParameters.ValidAudience = \"refresh\";");
        out.println("                var decodedRefreshToken = tokenHandler.ValidateToken(authToken.RefreshToken, refreshValidationParameters, out validatedToken);");
        out.println("                string refreshTokenSid = decodedRefreshToken.Claims.FirstOrDefault(e => e.Type == ClaimTypes.Sid)?.Value;");
        out.println();
        // Matching session ids show both tokens came from the same GenerateAuthToken call. A
        // missing Sid in the access token makes Equals throw a NullReferenceException, which the
        // catch below also turns into UnauthorizedException.
        out.println("                if (!accessTokenSid.Equals(refreshTokenSid))");
        out.println("                {");
        out.println("                    throw new UnauthorizedException();");
        out.println("                }");
        out.println();
        // The user is looked up again by the email from the access token, so if getUser no longer
        // returns a user for it, the refresh fails.
        out.println("                return GenerateAuthToken(tokenHandler, email, getUser);");
        out.println("            }");
        out.println("            catch (Exception e)");
        out.println("            {");
        out.println("                throw new UnauthorizedException(e.Message, e);");
        out.println("            }");
        out.println("        }");
        out.println();
        // Runs inside the callers' try blocks, so its own UnauthorizedException and any exception
        // from getUser arrive at the caller rewrapped.
        out.println("        private AuthToken GenerateAuthToken(JwtSecurityTokenHandler tokenHandler, string email, Func<string, User> getUser)");
        out.println("        {");
        out.println("            User user = getUser(email);");
        out.println("            if (user == null) throw new UnauthorizedException();");
        out.println();
        // One fresh GUID is written as the Sid claim into both tokens, and this pairing is what
        // RefreshAuthToken compares; each call makes a new GUID, so a refreshed pair shares no Sid
        // with the pair it replaced.
        out.println("            string guid = Guid.NewGuid().ToString();");
        out.println();
        out.println("            var accessToken = CreateToken(tokenHandler, new Claim[]");
        out.println("                {");
        out.println("                    new Claim(ClaimTypes.Sid, guid),");
        out.println("                    new Claim(ClaimTypes.Name, user.Name),");
        out.println("                    new Claim(ClaimTypes.Email, user.Email),");
        // The user's Id is stored as text in the SerialNumber claim; GetUser parses it back with
        // int.Parse.
        out.println("                    new Claim(ClaimTypes.SerialNumber, user.Id.ToString()),");
        out.println("                    //new Claim(ClaimTypes.Role, \"Admin\")");
        out.println("                },");
        out.println("                _authSettings.AccessTokenExpireAfter, \"access\");");
        out.println();
        // The refresh token holds only the Sid and names no user by itself; during a refresh the
        // email comes from the access token.
        out.println("            var refreshToken = CreateToken(tokenHandler, new Claim[]");
        out.println("                {");
        out.println("                    new Claim(ClaimTypes.Sid, guid),");
        out.println("                },");
        out.println("                _authSettings.RefreshTokenExpireAfter, \"refresh\");");
        out.println();
        out.println("            return new AuthToken");
        out.println("            {");
        out.println("                AccessToken = accessToken,");
        out.println("                RefreshToken = refreshToken");
        out.println("            };");
        out.println("        }");
        out.println();
        // Signs with HMAC-SHA256 over the shared SecretKey and sets Expires to the current UTC
        // time plus expireAfter minutes; a call at 10:00 UTC with 60 gives a token valid until
        // 11:00 UTC.
        out.println("        private string CreateToken(JwtSecurityTokenHandler tokenHandler, Claim[] claims, double expireAfter, string audience)");
        out.println("        {");
        out.println("            var tokenDescriptor = new SecurityTokenDescriptor");
        out.println("            {");
        out.println("                Subject = new ClaimsIdentity(claims),");
        out.println("                Audience = audience,");
        out.println("                Expires = DateTime.UtcNow.AddMinutes(expireAfter),");
        out.println("                SigningCredentials = new SigningCredentials(");
        out.println("                   new SymmetricSecurityKey(_authSettings.SecretKey), SecurityAlgorithms.HmacSha256Signature)");
        out.println("            };");
        out.println();
        out.println("            var token = tokenHandler.CreateToken(tokenDescriptor);");
        out.println("            return tokenHandler.WriteToken(token);");
        out.println("        }");
        out.println();
        out.println("        public User GetUser()");
        out.println("        {");
        // Reads the claims of the principal the bearer handler attached to the current request; on
        // a request without a valid access token the SerialNumber claim is missing, int.Parse
        // receives null and throws.
        out.println("            var user = _httpContextAccessor.HttpContext.User;");
        out.println("            return new User");
        out.println("            {");
        out.println("                Id = int.Parse(user.FindFirst(ClaimTypes.SerialNumber)?.Value),");
        out.println("                Email = user.FindFirst(ClaimTypes.Email)?.Value,");
        out.println("                Name = user.FindFirst(ClaimTypes.Name)?.Value");
        out.println("            };");
        out.println("        }");
        out.println();
        out.println("        public int CurrentUserId()");
        out.println("        {");
        out.println("            return GetUser().Id;");
        out.println("        }");
        out.println();
        out.println("        public string CurrentUserIdAsString()");
        out.println("        {");
        out.println("            return CurrentUserId().ToString();");
        out.println("        }");
        out.println();
        out.println("        public string GetApplicationUri()");
        out.println("        {");
        // Trailing slashes of PathBase are trimmed, so a base of "/app/" adds "/app" and an empty
        // base adds nothing to the domain URI.
        out.println("            return GetDomainUri() + _httpContextAccessor.HttpContext.Request.PathBase.Value.TrimEnd('/');");
        out.println("        }");
        out.println();
        out.println("        public string GetDomainUri()");
        out.println("        {");
        // The scheme comes from the live request while the host name comes from configuration, not
        // from the request's Host header.
        out.println("            return _httpContextAccessor.HttpContext.Request.Scheme + \"://\" + _configuration[\"DomainName\"];");
        out.println("        }");
        out.println("    }");
        out.println();
        // UnauthorizedException is public, unlike the other emitted types, so code outside the
        // generated assembly can catch it.
        out.println("    public class UnauthorizedException : Exception");
        out.println("    {");
        out.println("        public UnauthorizedException()");
        out.println("        {");
        out.println("        }");
        out.println();
        out.println("        public UnauthorizedException(string message) : base(message)");
        out.println("        {");
        out.println("        }");
        out.println();
        out.println("        public UnauthorizedException(string message, Exception inner) : base(message, inner)");
        out.println("        {");
        out.println("        }");
        out.println("    }");
    }
}
