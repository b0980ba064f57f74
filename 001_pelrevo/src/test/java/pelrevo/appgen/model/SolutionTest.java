/*
 * Parses market.xml once through Solution.parse and checks the model rules that generation depends
 * on. These rules cover descriptions read from XML comments, how repository references resolve,
 * inheritance of the bridge flag, which libraries each layer gets, empty lists for missing groups,
 * and how parameter types map. The tests index into applications, modules and services, so they
 * depend on the order these appear in the test model.
 */
package pelrevo.appgen.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The model rules that generation rests on, read through Solution.parse.
 */
class SolutionTest {
  private static Solution solution;
  private static App shop;
  private static Module orders;

  @BeforeAll
  static void parse() throws Exception {
    solution = Solution.parse(new File(SolutionTest.class.getResource("/market.xml").toURI()));
    shop = solution.getApplications().get(0);
    orders = shop.getModules().get(0);
  }

  @Test
  void descriptionComesFromTheCommentBeforeTheElement() {
    assertEquals("Manages orders.", orders.getServices().get(0).description());
    // When no comment comes right before the element, the module's description is an empty string
    // rather than null.
    assertEquals("", orders.description());
  }

  @Test
  void serviceRepositoriesResolveToTheModuleRepositories() {
    List<Repository> repositories = orders.getServices().get(0).getRepositories();
    // The service's repository references resolve to the module's own Repository objects, in the
    // module's order.
    assertEquals(orders.getRepositories(), repositories);
    // For the interface class type, the name gets an "I" in front of the repository class name.
    assertEquals("ICustomerRepository", repositories.get(1).className(ClassType.INTERFACE));
  }

  @Test
  void operationsInheritBridgeFromTheirServiceOnly() {
    Service catalog = orders.getServices().get(1);
    assertTrue(catalog.getOperations().get(0).isBridge());
    // the repository form of a bridge service still finds its service as the operations' parent
    assertTrue(catalog.asRepository().getOperations().get(0).isBridge());
    assertFalse(orders.getServices().get(0).getOperations().get(0).isBridge());
    // Neither a plain service's operations nor a module repository's operations are bridges.
    assertFalse(orders.getRepositories().get(0).getOperations().get(0).isBridge());
  }

  @Test
  void libsAreSelectedByLayer() {
    // Of the app's two libraries, only Polly is selected for the API layer.
    assertEquals("Polly", shop.getLibs(Layer.API).stream().map(Library::name).collect(Collectors.joining()));
    assertEquals(2, shop.getLibs().size());
    assertTrue(shop.getLibs(Layer.SERVICES).isEmpty());
  }

  @Test
  void missingGroupsGiveEmptyLists() {
    Module invoices = solution.getApplications().get(1).getModules().get(0);
    // A module that has no repositories or types group gives empty lists rather than null.
    assertTrue(invoices.getRepositories().isEmpty());
    assertTrue(invoices.getTypes().isEmpty());
  }

  @Test
  void parameterTypesAndNamesAreMapped() {
    Operation find = orders.getRepositories().get(0).getOperations().get(0);
    List<Parameter> params = find.getParameters();
    // The trailing "?" is part of the mapped output type of the repository's first operation.
    assertEquals("List<OrderItem>?", find.outputType());
    assertEquals("customerID", params.get(0).name());
    assertEquals("Dictionary<string, OrderItem>", params.get(1).type());
    assertEquals("List<Dictionary<string, int>>", params.get(2).type());
    // A "file[]" parameter maps to an array of FileData.
    assertEquals("FileData[]", params.get(3).type());
  }
}
