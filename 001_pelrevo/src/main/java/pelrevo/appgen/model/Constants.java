/*
 * Kebab-case namespace prefixes that ModelElement camel-cases, e.g. functional-test into
 * FunctionalTest.
 */
package pelrevo.appgen.model;

interface Constants {
  String CONTROLLERS = "controllers";
  String FILTERS = "filters";
  String SERVICES = "services";
  String DOMAIN = "domain";
  String REPOSITORIES = "repositories";
  String FUNCTIONAL_TEST = "functional-test";
}
