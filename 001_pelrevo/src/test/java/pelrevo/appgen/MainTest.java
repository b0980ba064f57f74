/*
 * Runs Main once on the market.xml test model into a folder shared by all tests, then reads
 * generated C#, TypeScript and HTML files back as UTF-8 text and looks for exact snippets. The
 * project's PrintWriter ends every generated line with '\n', so expected file text uses '\n'. Text
 * that Main prints to System.out ends its lines with System.lineSeparator() instead. One test
 * regenerates into its own folder to check which files a rerun replaces, keeps and reports.
 */
package pelrevo.appgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Generation of the test model through Main, as a user runs it.
 */
class MainTest {
  /**
   * The controller is a read-only file that the generator owns, while the service becomes the
   * user's once it exists; the regeneration test depends on this difference.
   */
  private static final String CONTROLLER = "Shop/Shop/src/Controllers/Orders/OrderController.cs";
  private static final String SERVICE = "Shop/Shop/src/Services/Orders/OrderService.cs";

  @TempDir
  static Path out;

  @BeforeAll
  static void generate() throws Exception {
    // Generation happens once, before any test runs, and the tests only read its output.
    run(model(), out.toString());
  }

  static String model() throws Exception {
    // Going through toURI turns the resource URL into a usable file path even when it contains
    // escaped characters such as spaces.
    return new File(MainTest.class.getResource("/market.xml").toURI()).getPath();
  }

  /**
   * Runs Main and returns what it printed.
   */
  static String run(String... args) {
    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Everything Main prints is captured; autoflush pushes each println into the buffer as it
    // happens.
    System.setOut(new PrintStream(printed, true));
    try {
      Main.main(args);
    } finally {
      // Restoring System.out in finally means a failing run cannot leave later tests printing into
      // a stale buffer.
      System.setOut(stdout);
    }
    return new String(printed.toByteArray(), StandardCharsets.UTF_8);
  }

  static String read(Path dir, String file) throws IOException {
    return new String(Files.readAllBytes(dir.resolve(file)), StandardCharsets.UTF_8);
  }

  @Test
  void controllerActionsFollowTheOperations() throws IOException {
    String controller = read(out, CONTROLLER);
    // The trailing '\n' shows that this route takes no further attributes.
    assertTrue(controller.contains("[HttpGet, Route(\"api/orders\")]\n"));
    // the second operation on the same route is told apart by its first query parameter
    assertTrue(controller.contains("[HttpGet, Route(\"api/Orders\"), Filters.QueryStringConstraint(\"code\")]"));
    assertTrue(controller.contains("[HttpGet, Route(\"api/ping\"), AllowAnonymous]"));
    // Totals gets no controller action; the functional test calls it on the service directly
    // instead.
    assertFalse(controller.contains("Totals("));
    assertTrue(controller.contains("public async Task<ActionResult<List<Order>>> Get([FromQuery] int customerID)"));
  }

  @Test
  void descriptionsSitAtTheirMemberIndent() throws IOException {
    String controller = read(out, CONTROLLER);
    // The class summary sits at four spaces and the action summary sits at eight, because the
    // writer puts the current indent in front of every non-empty line.
    assertTrue(controller.contains("\n    /// <summary>\n    /// Manages orders.\n    /// </summary>\n"
        + "    [ApiExplorerSettings(GroupName = \"orders\")]\n"));
    assertTrue(controller.contains("\n        /// <summary>\n        /// Gets the orders of a customer.\n"
        + "        /// </summary>\n        [HttpGet"));
  }

  @Test
  void servicesLayerIsComplete() throws IOException {
    assertTrue(read(out, "Shop/Shop/src/Services/Orders/CatalogService.cs").contains("return await _repository.List();"));
    String exception = read(out, "Shop/Shop/src/Services/ObjectNotFoundException.cs");
    assertTrue(exception.startsWith("/*\n * Copyright (c) Market Test.\n */\n\nusing System;\n\nnamespace Test.Shop.Services\n"));
    assertTrue(exception.contains("public class ObjectNotFoundException : Exception"));
    assertTrue(exception.contains("public ObjectNotFoundException()\n"));
    assertTrue(exception.contains("public ObjectNotFoundException(string message) : base(message)\n"));
    // The file must end with the closing braces of the method, the class and the namespace, each
    // on its own line.
    assertTrue(read(out, "Shop/Shop/src/Repositories/Orders/Bootstrap.cs").contains("\n        }\n    }\n}\n"));
  }

  @Test
  void layersFollowTheAppAttributes() throws IOException {
    // The Billing app has Domain and Services projects, but no Infrastructure folder and no
    // repositories in its Startup.
    assertTrue(Files.exists(out.resolve("Billing/Billing.Domain/src/Domain/Invoices/Readme.cs")));
    assertTrue(Files.exists(out.resolve("Billing/Billing.Services/Billing.Services.csproj")));
    assertFalse(Files.exists(out.resolve("Billing/Billing.Infrastructure")));
    assertFalse(read(out, "Billing/Billing/src/Startup.cs").contains("Repositories"));
    // The TypeScript query tests cover the Billing operations as well.
    assertTrue(read(out, "Tools/QueryApiTests/src/billing.test.ts").contains("operation(ctx, 'Get', '/api/invoices/{id}'"));
  }

  @Test
  void usingsNameEveryNamespaceThatIsNotEnclosing() throws IOException {
    // FileData of a "file[]" parameter lives in the services namespace
    assertTrue(read(out, "Shop/Shop/src/Repositories/Orders/OrderRepository.cs").contains("using Test.Shop.Services;\n"));
    // Services.Invoice only shares a string prefix with the class's Services.Invoices
    assertTrue(read(out, "Billing/Billing.Services/src/Services/Invoices/InvoiceService.cs")
        .contains("using Test.Billing.Services.Invoice;\n"));
  }

  @Test
  void syncOperationsAreNotAwaited() throws IOException {
    String test = read(out, "Shop/Shop.Test/src/FunctionalTest/Orders/OrderTest.cs");
    assertTrue(test.contains("        public OrderServiceTest(CustomWebApplicationFactory<Startup> factory"));
    // Totals is a sync operation, so its result is assigned without await.
    assertTrue(test.contains("int result = _service.Totals();"));
    assertTrue(read(out, "Shop/Shop/src/Services/Orders/CatalogService.cs").contains("return _repository.Count();"));
  }

  @Test
  void hostCodeKeepsToValidTokensAndReferences() throws IOException {
    String security = read(out, "Shop/Shop/src/Security.cs");
    assertTrue(security.contains("ValidateAudience = true,\n                ValidAudience = \"access\","));
    assertTrue(security.contains("_authSettings.LoginLinkExpireAfter, \"login-link\");"));
    assertTrue(security.contains("refreshValidationParameters.ValidAudience = \"refresh\";"));
    assertTrue(read(out, "Shop/Shop/src/OpenAPI.cs").contains("if (p.Reference?.Id.StartsWith(IGNORE_PREFIX) == true\n"));
    // a namespace with a single segment has no dot to search back from
    assertTrue(read(out, "Shop/Shop/src/Program.cs").contains("Namespace.LastIndexOf('.', Math.Max(Namespace.LastIndexOf('.') - 1, 0))"));
  }

  @Test
  void documentationPageShowsTheSolutionTree() throws IOException {
    String page = read(out, "market.html");
    assertTrue(page.contains("<title>market specifications</title>"));
    // Each operation shows its HTTP method and URI side by side as styled spans.
    assertTrue(page.contains("<span class='method get'>GET</span>&nbsp;<span class='uri'>api/invoices/{id}</span>"));
  }

  @Test
  void regenerationKeepsUserFilesAndRestoresOwnedOnes(@TempDir Path dir) throws Exception {
    // The folder is new, so every file is written for the first time and marked as modified, in
    // both the printed report and the status file.
    String created = run(model(), dir.toString());
    assertTrue(created.contains("Modified: " + SERVICE));
    String status = read(dir, "generated-files.xml");
    assertTrue(status.contains("<file path=\"" + SERVICE + "\" modified=\"true\"/>"));
    assertTrue(status.contains("<file path=\"market.html\" modified=\"true\"/>"));
    // Workspace.save sets files the generator owns to read-only. This check relies on a file
    // system with POSIX permissions.
    assertFalse(Files.getPosixFilePermissions(dir.resolve(CONTROLLER)).contains(PosixFilePermission.OWNER_WRITE));

    // Making the controller writable again lets the append succeed, standing in for a user who
    // edits a file the generator owns.
    dir.resolve(CONTROLLER).toFile().setWritable(true);
    Files.write(dir.resolve(CONTROLLER), "// edited\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    Files.write(dir.resolve(SERVICE), "// edited\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);

    // On the second run, only the controller's text differs from what the generator produces, so
    // only the controller is rewritten and reported.
    String second = run(model(), dir.toString());
    String nl = System.lineSeparator();
    // The output must end right after the summary line that ends in "lines.", followed by just the
    // controller's Modified line. Unchanged files are not reported, and the existing service file
    // is not written at all.
    assertTrue(second.endsWith("lines." + nl + "Modified: " + CONTROLLER + nl), second);
    // Regeneration overwrites the edit in the controller.
    assertFalse(read(dir, CONTROLLER).contains("// edited"));
    assertTrue(read(dir, SERVICE).endsWith("// edited\n"));
    // createWriter returns no writer for an existing user file, so save never runs for it and the
    // run's status file leaves it out.
    assertFalse(read(dir, "generated-files.xml").contains(SERVICE));

    // On the third run every owned file already matches its generated text, so nothing is
    // rewritten or reported.
    assertFalse(run(model(), dir.toString()).contains("Modified:"));
  }

  @Test
  void missingArgumentsPrintTheUsage() {
    // A single argument is not enough, so Main prints only the usage line, including its trailing
    // space.
    assertEquals("Usage Modelgen <Source File> <Destination Folder> <Status File> " + System.lineSeparator(), run(out.toString()));
  }
}
