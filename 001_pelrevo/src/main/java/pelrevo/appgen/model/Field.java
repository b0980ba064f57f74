/*
 * Wraps a field element: log() is true unless a log attribute is present and not "true", and
 * isArray and isList test the raw type suffix, so "int[]?" counts as neither.
 */
package pelrevo.appgen.model;

import pelrevo.util.XMLElement;

import org.w3c.dom.Element;

/**
 * Represents an Entity Field.
 */
public class Field extends ModelElement {
  /** XML Tag */
  final static String TAG = "field";

  private final static String A_TYPE = "type";

  private final static String A_LOG = "log";

  protected Field(Factory factory, Element element) {
    super(factory, element);
  }

  public boolean log() {
    String atr = getAttribute(A_LOG);
    return atr != null ? "true".equalsIgnoreCase(atr) : true;
  }

  public boolean isArray() {
    return getAttribute(A_TYPE).endsWith("[]");
  }

  public boolean isList() {
    return getAttribute(A_TYPE).endsWith("()");
  }
}
