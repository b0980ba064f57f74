package pelrevo.appgen.model;

import pelrevo.util.XMLElement;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Represents a service/repository operation.
 */
public final class Operation extends ModelElement {
	/**
	 * XML tag name.
	 */
	final static String TAG = "operation";

	// Properties.
	private static final String A_OUT_TYPE = "output";
	private static final String A_URI = "uri";
	private static final String A_METHOD = "method";
	private static final String A_BRIDGE = "bridge";
	private static final String A_TYPE = "type";
	private static final String A_ANONYMOUS = "anonymous";
	private static final String A_CONTENT_TYPE = "content-type";
	private static final String A_UPLOAD_FILE = "upload-file";
	private static final String A_SYNC = "sync";
	private static final String A_INTERNAL_URI = "internal-uri";

	/**
	 * Operation method.
	 */
	public enum Method {
		/** GET */
		GET("HttpGet"),
		/** PUT */
		PUT("HttpPut"),
		/** POST */
		POST("HttpPost"),
		/** DELETE */
		DELETE("HttpDelete");

		/// Mapped name.
		private String value;

		/**
		 * Constructor.
		 * 
		 * @param value
		 *            Mapped name.
		 */
		Method(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			// Returns the mapped name, such as "HttpGet", not the constant name, so string
			// concatenation emits the mapped form.
			return value;
		}

		/**
		 * Get Method by name.
		 * 
		 * @param key
		 *            Name of the requested method.
		 * @return Method corresponding to key or GET if key is null.
		 */
		static Method get(String key) {
			// A missing method attribute means GET. Matching is case-insensitive on the constant
			// name, so "post" gives POST, and any other value throws.
			if (key == null)
				return GET;
			for (Method m : Method.values())
				if (key.equalsIgnoreCase(m.name()))
					return m;
			throw new IllegalArgumentException("Invalid method: " + key);
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param element
	 *            The XML element.
	 */
	protected Operation(XMLElement.Factory factory, Element element) {
		super(factory, element);
	}

	/**
	 * @return Operation name.
	 */
	@Override
	public String name() {
		// The operation's name comes from methodName(), not from the base name().
		return methodName();
	}

	/**
	 * @return The mapped representation of the operation return type.
	 */
	public String outputType() {
		// This value is mapped through getType. Import lookup uses rawOutputType instead.
		return getType(getAttribute(A_OUT_TYPE));
	}
	/**
	 * The attribute as written, without mapping. It is null when no output is declared.
	 */
	public String rawOutputType() {
		return getAttribute(A_OUT_TYPE);
	}
	
	/**
	 * @return The operation URI.
	 */
	public String uri() {
		return getAttribute(A_URI);
	}

	/**
	 * @return The operation HTTP method.
	 */
	public Method method() {
		return Method.get(getAttribute(A_METHOD));
	}
	
	/**
	 * @return The name of the HTTP method.
	 */
	public String httpMethodName() {
		// Uses the constant name, such as "POST", not the mapped "HttpPost" from toString.
		return toCamelCase(Method.get(getAttribute(A_METHOD)).name());
	}

	/**
	 * @return True if the operation is bridged.
	 */
	public boolean isBridge() {
		// Only the exact string "true" counts. An operation not marked itself inherits the bridge
		// flag of its enclosing service, if there is one.
		boolean isBridge = "true".equals(getAttribute(A_BRIDGE));
		if (!isBridge) {
			Service parent = (Service) this.getParent(Service.TAG);
			isBridge = parent != null && parent.isBridge();
		}
		return isBridge;
	}

	/**
	 * @return true if the operation will be blocking, false if the operation is
	 *         non blocking
	 */
	public boolean isSync() {
		// Absent means "false", so operations are non-blocking unless marked.
		return "true".equals(getAttribute(A_SYNC, "false"));
	}

	/**
	 * @return The type of the model object the operation controller will map to.
	 *         Null if not mapping to a c# object. Note, type does not inherit the
	 *         type from the service, while bridge operation do.
	 */
	public String type() {
		return getAttribute(A_TYPE);
	}

	/**
	 * @return True if the controller receives no authentication and does not
	 *         validates.
	 */
	public boolean isAnonymous() {
		return "true".equals(getAttribute(A_ANONYMOUS));
	}

	/**
	 * @return True if the operation will upload files.
	 */
	public boolean hasUploadFile() {
		return "true".equals(getAttribute(A_UPLOAD_FILE));
	}

	/**
	 * @return The operation content-type.
	 */
	public String contentType() {
		return getAttribute(A_CONTENT_TYPE);
	}

	/**
	 * @return True if the operation URI is complete (do not append the service URI
	 *         to operation's URI).
	 */
	public boolean isInternalURI() {
		// Absent means "false", so by default the service URI is prefixed to the operation URI.
		return "true".equals(getAttribute(A_INTERNAL_URI, "false"));
	}

	// - - - - - - - - - - - - - 2nd level objects - - - - - - - - - - - - -
	/**
	 * @return List of parameters.
	 */
	@SuppressWarnings("unchecked")
	public final List<Parameter> getParameters() {
		try {
			// Every child element is cast as a parameter, with no filter on tag name.
			return (List<Parameter>) getChildren();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
