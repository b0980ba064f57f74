/*
 * Targets for names and projects; ALL marks the single combined project.
 */
package pelrevo.appgen.model;

public enum Layer {
  ALL, API, SERVICES, DOMAIN, INFRASTRUCTURE, TEST, FILTERS, FUNCTIONAL_TEST
}
