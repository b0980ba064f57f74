/*
 * Kinds of generated C# type; AppGen passes INTERFACE or CLASS.
 */
package pelrevo.appgen.model;

public enum ClassType {
  CLASS, INTERFACE, CONTROLLER, CLIENT, MEMBER, TEST, FUNCTIONAL_TEST
}
