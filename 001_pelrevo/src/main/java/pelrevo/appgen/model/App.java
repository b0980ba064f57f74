/*
 * Wraps the app element of the model and turns its attributes into the switches AppGen reads:
 * project layout, optional layers, security, JSON library, ports and the constraint attribute.
 * Boolean attributes count as set only when equal to "true" in any case; a missing attribute
 * yields the default given in each getter, or false when none is given. projectName, pkg, path and
 * relativePkg map a Layer to names by joining the app name or package with camel-cased Constants
 * prefixes, and throw for layers they do not handle. Modules and libraries are read from the
 * modules and libs groups through XMLElement queries, with failures rethrown as
 * IllegalStateException.
 */
package pelrevo.appgen.model;

import pelrevo.util.XMLElement;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Represents Web Application.
 */
public final class App extends ModelElement {
  /** XML Tag */
  final static String TAG = "app";

  private final static String G_LIBS = "libs";
  private final static String G_MODULES = "modules";

  private final static String A_PACKAGE = "package";
  private final static String A_GENERATE_MULTI_PROJECTS = "multi-projects";
  private final static String A_HAS_DOMAIN_LAYER = "domain-layer";
  private final static String A_HAS_INFRA_LAYER = "infra-layer";

  private final static String A_SECURITY_ENABLED = "security-enabled";
  private final static String A_USE_NEWTONSOFT_JSON = "newtonsoft-json";
  private final static String A_HTTP_PORT = "http-port";
  private final static String A_HTTPS_PORT = "https-port";

  private final static String A_USES_QueryStringConstraintAttribute = "uses-query-string-constraint-attribute";

  private final static String FRAMEWORK = "";

  // #region Constructors

  protected App(Factory factory, Element element) {
    super(factory, element);
  }

  // #endregion

  // #region Properties

  public final String pkg() {
    return getAttribute(A_PACKAGE);
  }

  public final boolean multiProjects() {
    // No default here: a missing multi-projects attribute yields false and the single combined
    // project.
    return "true".equalsIgnoreCase(getAttribute(A_GENERATE_MULTI_PROJECTS));
  }

  public final boolean hasDomainLayer() {
    return "true".equalsIgnoreCase(getAttribute(A_HAS_DOMAIN_LAYER));
  }

  public final boolean hasInfraLayer() {
    // Unlike the domain layer, infrastructure is on unless the attribute says otherwise.
    return "true".equalsIgnoreCase(getAttribute(A_HAS_INFRA_LAYER, "true"));
  }

  public final boolean usesQueryStringConstraintAttribute() {
    return "true".equalsIgnoreCase(getAttribute(A_USES_QueryStringConstraintAttribute, "true"));
  }

  public final boolean singleModule() {
    List<Module> modules = getModules();
    // True only for exactly one module whose name() is null, which, as name() falls back to id,
    // means that module has neither name nor id; an empty module list gives false.
    return modules.size() == 1 && modules.get(0).name() == null;
  }

  public final boolean securityEnabled() {
    return "true".equalsIgnoreCase(getAttribute(A_SECURITY_ENABLED, "false"));
  }

  public final boolean useNewtonsoftJson() {
    return "true".equalsIgnoreCase(getAttribute(A_USE_NEWTONSOFT_JSON, "false"));
  }

  public final String httpPort() {
    // Returned as text, defaulting to "5000" here and "5001" for HTTPS when the attribute is
    // absent.
    return getAttribute(A_HTTP_PORT, "5000");
  }

  public final String httpsPort() {
    return getAttribute(A_HTTPS_PORT, "5001");
  }

  // #endregion

  // #region Projects

  public final String projectName(Layer layer) {
    // ALL and API both return the bare name, so an app named Shop gets Shop for its API or
    // combined project and Shop.Services, Shop.Test and so on for the rest; FILTERS and
    // FUNCTIONAL_TEST throw.
    switch (layer) {
    case ALL:
      return name();
    case API:
      return name();
    case SERVICES:
      return name() + ".Services";
    case INFRASTRUCTURE:
      return name() + ".Infrastructure";
    case DOMAIN:
      return name() + ".Domain";
    case TEST:
      return name() + ".Test";
    default:
      throw new IllegalArgumentException("Invalid layer type: " + layer);
    }
  }

  /**
   * App package plus camel-cased prefix: package My.App with SERVICES gives My.App.Services,
   * INFRASTRUCTURE gives My.App.Repositories; ALL and TEST throw.
   */
  public final String pkg(Layer layer) {
    switch (layer) {
    case API:
      return packageName(null, CONTROLLERS);
    case SERVICES:
      return packageName(null, SERVICES);
    case INFRASTRUCTURE:
      return packageName(null, REPOSITORIES);
    case DOMAIN:
      return packageName(null, DOMAIN);
    case FILTERS:
      return packageName(null, FILTERS);

    case FUNCTIONAL_TEST:
      return packageName(null, FUNCTIONAL_TEST);

    default:
      throw new IllegalArgumentException("Invalid layer type: " + layer);
    }
  }

  /**
   * Needs no package, so the result is only the camel-cased folder, e.g. FUNCTIONAL_TEST gives
   * FunctionalTest.
   */
  public static String path(Layer layer) {
    switch (layer) {
    case API:
      return packagePath(null, CONTROLLERS);
    case SERVICES:
      return packagePath(null, SERVICES);
    case INFRASTRUCTURE:
      return packagePath(null, REPOSITORIES);
    case DOMAIN:
      return packagePath(null, DOMAIN);
    case FILTERS:
      return packagePath(null, FILTERS);

    case FUNCTIONAL_TEST:
      return packagePath(null, FUNCTIONAL_TEST);

    default:
      throw new IllegalArgumentException("Invalid layer type: " + layer);
    }
  }

  /**
   * Returns the same strings as path(layer), since packagePath with a null id is just the
   * camel-cased prefix.
   */
  public static String relativePkg(Layer layer) {
    switch (layer) {
    case API:
      return toCamelCase(CONTROLLERS);
    case SERVICES:
      return toCamelCase(SERVICES);
    case INFRASTRUCTURE:
      return toCamelCase(REPOSITORIES);
    case DOMAIN:
      return toCamelCase(DOMAIN);
    case FILTERS:
      return toCamelCase(FILTERS);

    case FUNCTIONAL_TEST:
      return toCamelCase(FUNCTIONAL_TEST);

    default:
      throw new IllegalArgumentException("Invalid layer type: " + layer);
    }
  }

  // #endregion

  // #region Data

  @SuppressWarnings("unchecked")
  public final List<Module> getModules() {
    try {
      // Every child of the modules group is returned whatever its tag, as whatever class the parse
      // factory built for it, hence the unchecked cast.
      return (List<Module>) getChildren(G_MODULES, "*");
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @SuppressWarnings("unchecked")
  public final List<Library> getLibs() {
    try {
      return (List<Library>) getChildren(G_LIBS, "*");
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @SuppressWarnings("unchecked")
  public final List<Library> getLibs(Layer layer) {
    try {
      // Matches lib children whose layer attribute equals the lowercased enum name, e.g.
      // Layer.SERVICES selects layer='services'; XPath compares case-sensitively.
      return (List<Library>) find("./" + G_LIBS + "/*[@layer = '" + layer.name().toLowerCase() + "']");
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  // #endregion

  // #region Tooling

  /**
   * Gets the package name of API.
   */
  public String apiPackage() {
    // Gives the app package plus ".Api".
    return packageName("api");
  }

  public String baseException() {
    // Appends -exception before camel-casing, so id order-service gives OrderServiceException.
    return className(id() + "-exception");
  }

  // #endregion

}
