package pelrevo.appgen.model;

import pelrevo.util.XMLElement;

import java.util.List;

import javax.xml.xpath.XPathException;

import org.w3c.dom.Element;

/**
 * Type XML element.
 */
public final class Type extends ModelElement {
	/**
	 * XML tag name.
	 */
	final static String TAG = "type";

	private static final String A_BASE = "base";

	/**
	 * Constructor.
	 * 
	 * @param element
	 *            The XML element.
	 */
	protected Type(XMLElement.Factory factory, Element element) {
		super(factory, element);
	}

	/**
	 * @return The base type or null if no base.
	 */
	public final String base() {
		return getAttribute(A_BASE);
	}

	/**
	 * @return The requested component package.
	 */
	public final String pkg(Module module) {
		return module.pkg(Layer.SERVICES);
	}

	/**
	 * @return The requested component path.
	 */
	public final String path(Module module) {
		// DTO sources go in a DTOs subfolder, while pkg stays the plain services package.
		return module.path(Layer.SERVICES) + "/DTOs";
	}

	/**
	 * @return The list of members.
	 */
	@SuppressWarnings("unchecked")
	public final List<Field> getMembers() {
		try {
			// ".//field" matches field elements at any depth below the type, not only direct
			// children.
			return (List<Field>) find(".//field");
		} catch (XPathException e) {
			throw new IllegalStateException(e);
		}
	}

}
