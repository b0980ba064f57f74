package pelrevo.appgen;

import pelrevo.appgen.model.App;
import pelrevo.appgen.model.ClassType;
import pelrevo.appgen.model.Layer;
import pelrevo.appgen.model.Module;
import pelrevo.appgen.model.Repository;
import pelrevo.appgen.model.Service;
import pelrevo.appgen.model.Solution;
import pelrevo.appgen.model.Type;
import pelrevo.appgen.templates.app.APIController;
import pelrevo.appgen.templates.app.Bootstrap;
import pelrevo.appgen.templates.app.Controller;
import pelrevo.appgen.templates.app.CustomWebApplicationFactory;
import pelrevo.appgen.templates.app.ExceptionFilter;
import pelrevo.appgen.templates.app.FileData;
import pelrevo.appgen.templates.app.IContext;
import pelrevo.appgen.templates.app.IntegrationTest;
import pelrevo.appgen.templates.app.ObjectNotFoundException;
import pelrevo.appgen.templates.app.OpenAPI;
import pelrevo.appgen.templates.app.QueryStringConstraintAttribute;
import pelrevo.appgen.templates.app.RepositoryBase;
import pelrevo.appgen.templates.app.RepositoryClass;
import pelrevo.appgen.templates.app.Security;
import pelrevo.appgen.templates.app.ServiceBase;
import pelrevo.appgen.templates.app.ServiceClass;
import pelrevo.appgen.templates.app.TypeClass;
import pelrevo.appgen.templates.doc.Documentation;
import pelrevo.appgen.templates.project.CSProject;
import pelrevo.appgen.templates.project.LaunchSettings;
import pelrevo.appgen.templates.project.Program;
import pelrevo.appgen.templates.project.Settings;
import pelrevo.appgen.templates.project.Startup;
import pelrevo.appgen.templates.project.XUnit;
import pelrevo.appgen.templates.test.Test;
import pelrevo.generator.CSClass;
import pelrevo.generator.Folder;
import pelrevo.generator.Generator;
import pelrevo.generator.Workspace;
import pelrevo.util.PrintWriter;

import java.io.File;

/**
 * REST API to C# Code Generator
 */
public final class AppGen extends Generator {
  // #region Constructors

  public AppGen(File metaModel, File dir, File statusPath) {
    // Passes the model file, output directory and status file to Generator; Main defaults the
    // status file to generated-files.xml inside the output directory.
    super(metaModel, dir, statusPath);
  }

  // #endregion

  // #region Top Level

  @Override
  protected final void build(File metaModel, Workspace workspace) throws Exception {
    // task 1: parse solution file.
    Solution solution = Solution.parse(metaModel);
    // add copyright comment to all files.
    workspace.setCopyRight(solution.copyright());
    // task 2: generate tests for all apps.
    buildTests(workspace, solution);
    // task 3: build applications.
    for (App app : solution.getApplications())
      buildApp(workspace, app);
    // task 4: HTML page of the solution, at the destination's root.
    new Documentation(workspace, solution);
  }

  // #endregion

  // #region Test App

  /**
   * Generate tests for all apps.
   */
  private static void buildTests(Workspace workspace, Solution solution) {
    // Tests for every app share one folder, Tools/QueryApiTests under the workspace root, separate
    // from the per-app folders made in buildApp.
    Folder root = new Folder(new Folder(workspace, "Tools"), "QueryApiTests");

    for (App app : solution.getApplications()) {
      new Test(root, app);
    }
  }

  // #endregion

  // #region Application

  private static void buildApp(Workspace workspace, App app) {
    // Each app gets its own folder named by app.name(), and all its projects are created inside
    // it.
    Folder root = new Folder(workspace, app.name());
    // Domain and infrastructure stay null when their layer is absent, and those nulls are still
    // handed on as project references below.
    Folder domainProject = null;
    Folder infrasProject = null;
    Folder serviceProject;
    Folder apiProject;
    Folder testProject;

    // When the attributes are missing, infra-layer defaults to true and domain-layer to false (see
    // App).
    boolean hasInfra = app.hasInfraLayer();
    boolean hasDomain = app.hasDomainLayer();

    // task 1: generate csproj file.
    if (app.multiProjects()) {
      if (hasDomain) {
        domainProject = createCSProject(root, app, Layer.DOMAIN);
      }

      // The services project references the domain project; without a domain layer it receives a
      // one-element array holding null, as does every later reference to an absent project.
      serviceProject = createCSProject(root, app, Layer.SERVICES, domainProject);
      if (hasInfra) {
        // Infrastructure references services, which is where the repository interfaces it
        // implements are generated.
        infrasProject = createCSProject(root, app, Layer.INFRASTRUCTURE, serviceProject);
      }

      // The API project references services and infrastructure, and the test project below
      // references all four.
      apiProject = createWebProject(root, app, Layer.API, serviceProject, infrasProject);
      testProject = createTestProject(root, app, Layer.TEST, apiProject, serviceProject, infrasProject,
          domainProject);
    } else {
      // Single-project mode: Layer.ALL gives the project the bare app name, and every layer's
      // files go into it.
      apiProject = createWebProject(root, app, Layer.ALL);
      testProject = createTestProject(root, app, Layer.TEST, apiProject);

      // Aliasing each layer folder to the API project lets the layer methods below run unchanged;
      // domain and infrastructure files still depend on hasDomain and hasInfra.
      domainProject = serviceProject = infrasProject = apiProject;
    }

    // task 2: add files to projects.
    addAPILayer(apiProject, app);
    addServicesLayer(serviceProject, app);
    if (hasDomain) {
      addDomainLayer(domainProject, app);
    }

    if (hasInfra) {
      addInfrastructureLayer(infrasProject, app);
    }

    addTestLayer(testProject, app, hasDomain, hasInfra);
  }

  // #endregion

  // ##region Projects

  private static Folder createWebProject(Folder workspace, App app, Layer layer, Folder... projects) {
    // A web project is a C# project plus hosting and configuration files; both the multi-project
    // API project and the single combined project are built here.
    Folder folder = createCSProject(workspace, app, layer, projects);

    // Add configuration files.
    new Settings(folder, app, true);
    new Settings(folder, app, false);
    new LaunchSettings(folder, app);
    new Program(folder, app);
    new Startup(folder, app);
    new OpenAPI(folder, app);

    return folder;
  }

  private static Folder createTestProject(Folder workspace, App app, Layer layer, Folder... projects) {
    Folder folder = createCSProject(workspace, app, layer, projects);
    new XUnit(folder);

    return folder;
  }

  /**
   * Each project folder is named by App.projectName, e.g. SERVICES gives "<name>.Services", and
   * gets one csproj with the given project references.
   */
  private static Folder createCSProject(Folder workspace, App app, Layer layer, Folder... projects) {
    // Create project folder.
    Folder folder = new Folder(workspace, app.projectName(layer));

    // Genreate project file (csproj)
    new CSProject(folder, app, layer, projects);

    return folder;
  }

  // ##endregion

  // ##region API Layer

  private static void addAPILayer(Folder folder, App app) {
    new ExceptionFilter(folder, app);
    // uses-query-string-constraint-attribute defaults to true, so this class is generated unless
    // the model sets the attribute to something other than true.
    if (app.usesQueryStringConstraintAttribute()) {
      new QueryStringConstraintAttribute(folder, app);
    }
    new APIController(folder, app);
    // security-enabled defaults to false, so Security here and IContext in the services layer
    // appear only when it is set.
    if (app.securityEnabled()) {
      new Security(folder, app);
    }

    // One controller per service across all modules, all written to the same API folder.
    for (Module module : app.getModules()) {
      for (Service service : module.getServices()) {
        new Controller(folder, app, module, service);
      }
    }
  }

  // ##endregion

  // ##region Services Layer

  private static void addServicesLayer(Folder folder, App app) {
    // Add files for Services Layer.
    new ServiceBase(folder, app);
    new ObjectNotFoundException(folder, app);
    // FileData is generated in the services layer; ModelElement.getTypeImport adds the services
    // namespace for file-typed members to match.
    new FileData(folder, app);
    if (app.securityEnabled()) {
      new IContext(folder, app);
    }

    // An app-level Bootstrap is added unless the app has exactly one unnamed module; each module
    // always gets its own Bootstrap below.
    if (!app.singleModule()) {
      new Bootstrap(folder, app, Layer.SERVICES);
    }

    for (Module module : app.getModules()) {
      new Bootstrap(folder, app, Layer.SERVICES, module);
      for (Service service : module.getServices()) {
        // Each service yields an interface and its implementing class.
        new ServiceClass(folder, app, module, service, ClassType.INTERFACE);
        new ServiceClass(folder, app, module, service, ClassType.CLASS);

        // Bridge services also act as repositories: their repository interface goes here and the
        // implementing class is generated in addInfrastructureLayer.
        if (service.isBridge()) {
          new RepositoryClass(folder, app, module, service.asRepository(), ClassType.INTERFACE);
        }
      }

      // Repository interfaces only; their implementing classes come from the infrastructure layer.
      for (Repository repository : module.getRepositories()) {
        new RepositoryClass(folder, app, module, repository, ClassType.INTERFACE);
      }

      for (Type type : module.getTypes()) {
        new TypeClass(folder, app, module, type);
      }
    }
  }

  // ##endregion

  // ##region Domain Layer.

  private static void addDomainLayer(Folder folder, App app) {
    for (Module module : app.getModules()) {
      String pkg = module.pkg(Layer.DOMAIN);
      String path = module.path(Layer.DOMAIN);
      // Each module gets a Readme class file at its domain-layer namespace and path; no other
      // domain files are generated.
      new Readme(folder, pkg, path);
    }
  }

  // ##region Domain Entity (Readme)

  private static class Readme extends CSClass {
    /**
     * Domain-layer class file with the fixed class name Readme, placed by the module's domain
     * package and path.
     */
    Readme(Folder folder, String packageName, String path) {
      super(folder, packageName, "Readme", path, false);
    }

    @Override
    protected void generate(PrintWriter out) throws Exception {
      name();
    }
  }

  // ##endregion Domain Entity

  // #region Infrastructure Layer.

  private static void addInfrastructureLayer(Folder folder, App app) {
    // Add files for Infrastructure Layer.
    new RepositoryBase(folder, app);
    // Mirrors the services layer: the app-level Bootstrap is skipped for an app with one unnamed
    // module.
    if (!app.singleModule()) {
      new Bootstrap(folder, app, Layer.INFRASTRUCTURE);
    }

    for (Module module : app.getModules()) {
      new Bootstrap(folder, app, Layer.INFRASTRUCTURE, module);
      // Repository implementations for declared repositories and, below, for bridge services,
      // matching the interfaces from addServicesLayer.
      for (Repository repository : module.getRepositories()) {
        new RepositoryClass(folder, app, module, repository, ClassType.CLASS);
      }

      for (Service service : module.getServices()) {
        if (service.isBridge()) {
          new RepositoryClass(folder, app, module, service.asRepository(), ClassType.CLASS);
        }
      }
    }
  }

  // #endregion Infrastructure Layer.

  // #region Test Layer.

  private static void addTestLayer(Folder folder, App app, boolean hasDomain, boolean hasInfra) {
    // One web application factory per test project, then an integration test for each service of
    // every module.
    new CustomWebApplicationFactory(folder, app);

    for (Module module : app.getModules()) {
      for (Service service : module.getServices()) {
        new IntegrationTest(folder, app, module, service);
      }
    }
  }

  // #endregion Test Layer.

}
