/*
 * Wraps a lib element with its layer and version attributes; App.getLibs(Layer) selects libs whose
 * layer equals the lowercased enum name.
 */
package pelrevo.appgen.model;

import pelrevo.util.XMLElement;

import org.w3c.dom.Element;

/**
 * Represents Library.
 */
public final class Library extends ModelElement {
  /** XML Tag */
  final static String TAG = "lib";

  private final static String A_LAYER = "layer";

  private final static String A_VERSION = "version";

  // #region Constructors

  protected Library(Factory factory, Element element) {
    super(factory, element);
  }

  // #endregion

  // #region Properties

  public final String layer() {
    return getAttribute(A_LAYER);
  }

  public final String version() {
    return getAttribute(A_VERSION);
  }

  // #endregion

}
