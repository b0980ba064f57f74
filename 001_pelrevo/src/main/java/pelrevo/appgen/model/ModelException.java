/*
 * Wraps an exception element: its name is the camel-cased id plus Exception, e.g. not-found gives
 * NotFoundException, and errorCode prefixes the code attribute with HttpServletResponse.
 */
package pelrevo.appgen.model;

import pelrevo.util.XMLElement;

import org.w3c.dom.Element;

/**
 * Represents Model Exception.
 */
public class ModelException extends ModelElement {
  /** XML Tag */
  final static String TAG = "exception";

  private final static String A_ERROR = "code";

  protected ModelException(Factory factory, Element element) {
    super(factory, element);
  }

  // #region Identifications

  @Override
  public String name() {
    return className() + "Exception";
  }

  public String errorCode() {
    return "HttpServletResponse." + getAttribute(A_ERROR);
  }

  // #endregion

}
