/*
 * Wraps an enum element of the model; getValues returns every value element beneath it at any
 * depth, since the XPath uses .//, and rethrows XPath failures as IllegalStateException.
 */
package pelrevo.appgen.model;

import pelrevo.util.XMLElement;

import java.util.List;

import javax.xml.xpath.XPathException;

import org.w3c.dom.Element;

/**
 * Represents Domain Entity Enum.
 */
public final class Enum extends ModelElement {
  /** XML Tag */
  final static String TAG = "enum";

  private final static String VAL_TAG = "value";

  // #region Constructors

  protected Enum(Factory factory, Element element) {
    super(factory, element);
  }

  // #endregion

  // #region Data

  @SuppressWarnings("unchecked")
  public final List<ModelElement> getValues() {
    try {
      return (List<ModelElement>) find(".//" + VAL_TAG);
    } catch (XPathException e) {
      throw new IllegalStateException(e);
    }
  }

  // #endregion
}
