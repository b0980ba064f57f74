package pelrevo.appgen.model;

import pelrevo.util.XMLElement;

import org.w3c.dom.Element;

/**
 * Represents an operation parameter.
 */
public class Parameter extends ModelElement {
	/**
	 * XML tag name.
	 */
	final static String TAG = "param";

	// Attributes.
	private static final String A_TYPE = "type";
	private static final String A_FROM = "from";
	private static final String A_DEFAULT = "default";

	/**
	 * Parameter from:
	 */
	private enum From {
		/** HTTP POST form key-value type. */
		FORM("FromForm"),
		/** HTTP POST body parameter */
		BODY("FromBody"),
		/** HTTP route parameter */
		ROUTE("FromRoute"),
		/** HTTP query param */
		QUERY("FromQuery"),
		/** HTTP header parameter */
		HEADER("FromHeader");

		/// Mapped name.
		private String value;

		/**
		 * Constructor.
		 * 
		 * @param value
		 *            Mapped name.
		 */
		From(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}

		/**
		 * Get From by name.
		 * 
		 * @param key
		 *            Name of the requested From.
		 * @return From corresponding to key or null if key is null.
		 */
		static From get(String key) {
			// A null key yields null rather than a default. Any unknown name throws; matching is
			// case-insensitive.
			if (key == null)
				return null;
			for (From m : From.values())
				if (key.equalsIgnoreCase(m.name()))
					return m;
			throw new IllegalArgumentException("Invalid from: " + key);
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param element
	 *            The XML element.
	 */
	protected Parameter(XMLElement.Factory factory, Element element) {
		super(factory, element);
	}

	/**
	 * @return Parameter name.
	 */
	@Override
	public String name() {
		// The name is derived from id() through memberName, not taken from a name attribute.
		return memberName(id());
	}

	/**
	 * @return The mapped representation of the parameter type.
	 */
	public String type() {
		return getType(getAttribute(A_TYPE));
	}
	/**
	 * The unmapped attribute, used for import lookup.
	 */
	public String rawType() {
		return getAttribute(A_TYPE);
	}

	/**
	 * @return The parameter from.
	 */
	public String from() {
		String from = getAttribute(A_FROM);
		// Maps the attribute to its annotation name, so "query" gives "FromQuery". An absent
		// attribute gives null, and an unknown value throws IllegalArgumentException.
		return from != null ? From.get(from).toString() : null;
	}

	/**
	 * @return The parameter default value for the parameter.
	 */
	public String defaultVal() {
		return getAttribute(A_DEFAULT);
	}
}
