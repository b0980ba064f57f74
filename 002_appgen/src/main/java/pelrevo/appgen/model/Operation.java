package pelrevo.appgen.model;

import pelrevo.util.XMLElement;

import java.util.List;

import org.w3c.dom.Element;

public final class Operation extends ModelElement {

	static final String TAG = "operation";

	private static final String A_OUT_TYPE = "output";
	private static final String A_URI = "uri";
	private static final String A_METHOD = "method";
	private static final String A_BRIDGE = "bridge";
	private static final String A_TYPE = "type";
	private static final String A_ANONYMOUS = "anonymous";
	private static final String A_CONTENT_TYPE = "content-type";
	private static final String A_UPLOAD_FILE = "upload-file";
	private static final String A_SYNC = "sync";

	protected Operation(XMLElement.Factory factory, Element element) {
		super(factory, element);
	}

	@Override
	public String name() {
		return methodName();
	}

	public String outputType() {
		return getType(getAttribute(A_OUT_TYPE));
	}

	public String rawOutputType() {
		return getAttribute(A_OUT_TYPE);
	}

	public String uri() {
		return getAttribute(A_URI);
	}

	public Method method() {
		return Method.get(getAttribute(A_METHOD));
	}

	public String httpMethodName() {
		// A missing method attribute gives the camel-cased form of GET. An unrecognised value
		// throws IllegalArgumentException.
		return toCamelCase(Method.get(getAttribute(A_METHOD)).name());
	}

	/**
	 * Only the exact value "true" counts. An explicit "false" does not override a bridge service,
	 * so an operation cannot opt out of its service's bridge flag.
	 */
	public boolean isBridge() {
		boolean isBridge = "true".equals(getAttribute(A_BRIDGE));
		if (!isBridge) {
			// Falls back to the bridge flag of the enclosing service
			final Service parent = (Service) getParent("service");
			isBridge = parent != null && parent.isBridge();
		}
		return isBridge;
	}

	public boolean isSync() {
		// A missing sync attribute means asynchronous. Any value other than lowercase "true" is
		// also treated as async.
		return "true".equals(getAttribute(A_SYNC, "false"));
	}

	public String type() {
		return getAttribute(A_TYPE);
	}

	public boolean isAnonymous() {
		return "true".equals(getAttribute(A_ANONYMOUS));
	}

	public boolean hasUploadFile() {
		return "true".equals(getAttribute(A_UPLOAD_FILE));
	}

	public String contentType() {
		return getAttribute(A_CONTENT_TYPE);
	}

	public final List<Parameter> getParameters() {
		try {
			// The cast is unchecked, so a child that is not a Parameter fails only when that
			// element is read. Exceptions from getChildren are rethrown as IllegalStateException.
			return (List<Parameter>) getChildren();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static enum Method {

		GET("HttpGet"),
		PUT("HttpPut"),
		POST("HttpPost"),
		DELETE("HttpDelete"),;

		private String value;

		private Method(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}

		/**
		 * Matching ignores case, so "post" and "POST" both give POST.
		 */
		static Method get(String key) {
			if (key == null)
				return Method.GET;

			for (Method m : Method.values()) {
				if (key.equalsIgnoreCase(m.name()))
					return m;
			}
			throw new IllegalArgumentException("Invalid method: " + key);
		}
	}
}
