package pelrevo.appgen.model;

import pelrevo.util.XMLElement;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Module XML element.
 */
public final class Module extends ModelElement {
	/**
	 * XML tag name.
	 */
	final static String TAG = "module";

	// Properties.
	private static final String A_URI = "uri";
	private static final String A_TITLE = "title";

	// Sub-elements.
	private static final String G_SERVICES = "services";
	private static final String G_REPOSITORIES = "repositories";
	private static final String G_TYPES = "types";

	/**
	 * Constructor.
	 * 
	 * @param element
	 *            The XML element.
	 */
	protected Module(XMLElement.Factory factory, Element element) {
		// Delegates all parsing state to ModelElement; this class only reads attributes and
		// children of the given element.
		super(factory, element);
	}

	/**
	 * @return The model uri.
	 */
	public final String uri() {
		String uri = getAttribute(A_URI);
		// A missing uri attribute yields an empty string rather than null, so callers can
		// concatenate it without a null check.
		return uri != null ? uri : "";
	}

	/**
	 * @return The documents id.
	 */
	public String docId() {
		// A module without its own id falls back to the application's id for its documentation.
		return id() != null ? id() : getApp().id();
	}

	/**
	 * @return The module display name.
	 */
	public final String title() {
		String title = getAttribute(A_TITLE);
		// The fallback order is an explicit title, then this module's display name if it has an
		// id, otherwise the application's display name.
		return title != null ? title : id() != null ? displayName() : getApp().displayName();
	}

	/**
	 * Get the full package name for the requested layer.
	 * 
	 * @param layer
	 *            The layer.
	 * @return The package name
	 */
	public final String pkg(Layer layer) {
		// Each layer maps to a fixed sub-package under the module id. A layer not listed here
		// throws IllegalArgumentException.
		switch (layer) {
		case API:
			return packageName(id(), "controllers");
		case SERVICES:
			return packageName(id(), "services");
		case INFRASTRUCTURE:
			return packageName(id(), "repositories");
		case DOMAIN:
			return packageName(id(), "domain");
		case FUNCTIONAL_TEST:
			return packageName(id(), "functional-test");
		default:
			throw new IllegalArgumentException("Invalid layer type: " + layer);
		}
	}

	/**
	 * Get the full package path for the requested layer.
	 * 
	 * @param layer
	 *            The layer.
	 * @return The package path
	 */
	public final String path(Layer layer) {
		// Must stay in step with pkg so that generated paths match generated package names.
		switch (layer) {
		case API:
			return packagePath(id(), "controllers");
		case SERVICES:
			return packagePath(id(), "services");
		case INFRASTRUCTURE:
			return packagePath(id(), "repositories");
		case DOMAIN:
			return packagePath(id(), "domain");
		case FUNCTIONAL_TEST:
			return packagePath(id(), "functional-test");
		default:
			throw new IllegalArgumentException("Invalid layer type: " + layer);
		}
	}

	/**
	 * Get the package name for the module relative to the app root package.
	 * 
	 * @return The package name.
	 */
	public final String relativePackageName() {
		return toCamelCase(id());
	}

	// - - - - - - - - - - - - - 2nd level objects - - - - - - - - - - - - -
	/**
	 * @return The list of services.
	 */
	@SuppressWarnings("unchecked")
	public final List<Service> getServices() {
		try {
			// Any failure while reading children is rethrown unchecked, so callers need no checked
			// exception handling.
			return (List<Service>) getChildren(G_SERVICES, Service.TAG);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return The list of repositories.
	 */
	@SuppressWarnings("unchecked")
	public final List<Repository> getRepositories() {
		try {
			return (List<Repository>) getChildren(G_REPOSITORIES, Repository.TAG);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return The list of types.
	 */
	@SuppressWarnings("unchecked")
	public final List<Type> getTypes() {
		try {
			return (List<Type>) getChildren(G_TYPES, Type.TAG);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return The list of enumerators.
	 */
	@SuppressWarnings("unchecked")
	public final List<Enum> getEnums() {
		try {
			// Enums and exceptions are read from the same "types" group as Type and are told apart
			// only by tag name.
			return (List<Enum>) getChildren(G_TYPES, "enum");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return The list of exceptions.
	 */
	@SuppressWarnings("unchecked")
	public final List<ModelException> getExceptions() {
		try {
			return (List<ModelException>) getChildren(G_TYPES, "exception");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
