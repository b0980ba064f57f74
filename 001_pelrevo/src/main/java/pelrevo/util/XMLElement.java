package pelrevo.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Comment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Wrapper of a DOM element. Every wrapper reached through the tree comes from the factory, which
 * keeps one wrapper per element.
 */
public class XMLElement {
  /**
   * Creates the wrapper of an element the first time it is reached, and hands out that same
   * wrapper afterwards.
   */
  public abstract static class Factory {
    private final Map<Element, XMLElement> wrappers = new IdentityHashMap<>();

    protected abstract XMLElement create(Element element);

    final XMLElement get(Element element) {
      XMLElement wrapper = wrappers.get(element);
      if (wrapper == null) {
        wrapper = create(element);
        wrappers.put(element, wrapper);
      }
      return wrapper;
    }
  }

  protected final Factory factory;

  protected final Element element;

  // #region Constructors

  /**
   * A wrapper made here directly is not registered; the factory keeps the one it created.
   */
  protected XMLElement(Factory factory, Element element) {
    this.factory = factory;
    this.element = element;
  }

  // #endregion

  // #region Parsing

  /**
   * Parses the file, comments included, and returns the wrapper of its root element.
   */
  public static XMLElement parseFile(File file, Factory factory) throws Exception {
    DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
    builderFactory.setIgnoringComments(false);
    return factory.get(builderFactory.newDocumentBuilder().parse(file).getDocumentElement());
  }

  // #endregion

  // #region Attributes and Text

  /**
   * @return The attribute value, or null when the attribute is absent.
   */
  public String getAttribute(String name) {
    return element.hasAttribute(name) ? element.getAttribute(name) : null;
  }

  public String getAttribute(String name, String defaultValue) {
    String value = getAttribute(name);
    return value != null ? value : defaultValue;
  }

  /**
   * @return The text of the comment right before this element, with only white space between
   *         them, or null.
   */
  public String getComment() {
    Node node = element.getPreviousSibling();
    while (node instanceof Text && node.getNodeValue().trim().isEmpty()) {
      node = node.getPreviousSibling();
    }
    return node instanceof Comment ? node.getNodeValue() : null;
  }

  /**
   * @return The text of the first child element with the tag, or "" when there is none.
   */
  public String getChildValue(String tag) {
    Element child = firstChild(element, tag);
    return child != null ? child.getTextContent() : "";
  }

  // #endregion

  // #region Tree Navigation

  /**
   * @return The wrappers of all child elements, in document order.
   */
  public List<? extends XMLElement> getChildren() {
    return children(element, "*");
  }

  /**
   * @return The wrappers of the children with the tag ("*" for any) of the first child element
   *         named group; an empty list when there is no such group.
   */
  public List<? extends XMLElement> getChildren(String group, String tag) {
    Element groupElement = firstChild(element, group);
    return groupElement != null ? children(groupElement, tag) : Collections.<XMLElement>emptyList();
  }

  /**
   * @return The nearest ancestor with the tag, or null.
   */
  public XMLElement getParent(String tag) {
    for (Node node = element.getParentNode(); node instanceof Element; node = node.getParentNode()) {
      if (((Element) node).getTagName().equals(tag)) {
        return factory.get((Element) node);
      }
    }
    return null;
  }

  /**
   * @return The wrappers of the elements that the expression selects from this element.
   */
  public List<? extends XMLElement> find(String xpath) throws XPathException {
    NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, element,
        XPathConstants.NODESET);
    List<XMLElement> result = new ArrayList<>();
    for (int i = 0; i < nodes.getLength(); i++) {
      if (nodes.item(i) instanceof Element) {
        result.add(factory.get((Element) nodes.item(i)));
      }
    }
    return result;
  }

  /**
   * @return The first element that the expression selects, or null.
   */
  public XMLElement findElement(String xpath) throws XPathException {
    List<? extends XMLElement> found = find(xpath);
    return found.isEmpty() ? null : found.get(0);
  }

  private List<XMLElement> children(Element parent, String tag) {
    List<XMLElement> result = new ArrayList<>();
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element && ("*".equals(tag) || ((Element) node).getTagName().equals(tag))) {
        result.add(factory.get((Element) node));
      }
    }
    return result;
  }

  private static Element firstChild(Element parent, String tag) {
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element && ((Element) node).getTagName().equals(tag)) {
        return (Element) node;
      }
    }
    return null;
  }

  // #endregion
}
