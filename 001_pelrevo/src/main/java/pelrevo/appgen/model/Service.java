package pelrevo.appgen.model;

import pelrevo.util.XMLElement;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

/**
 * Service XML element.
 */
public final class Service extends ModelElement {
	/**
	 * XML tag name.
	 */
	final static String TAG = "service";

	private static final String A_REPOSITORIES = "repositories";
	private static final String A_DEPENDANCIES = "depends-on";
	private static final String A_BRIDGE = "bridge";

	/**
	 * Constructor.
	 * 
	 * @param element
	 *            The XML element.
	 */
	protected Service(XMLElement.Factory factory, Element element) {
		super(factory, element);
	}

	/**
	 * @return The id of the documentation descriptor to load for this service.
	 */
	public String doc() {
		// Assumes an enclosing module exists; the result of getParent is cast directly.
		return ((Module) getParent(Module.TAG)).docId();
	}

	/**
	 * @return The list of repositories.
	 */
	public final List<Repository> getRepositories() {
		String repositories = getAttribute(A_REPOSITORIES);
		if (repositories == null)
			return Collections.emptyList();
		// Each comma-separated id is resolved to a repository through findById, which trims it, so
		// "a, b" resolves both.
		return Arrays.stream(repositories.split(","))
				.map(id -> (Repository) findById(Module.TAG, Repository.TAG, id))
				.collect(Collectors.toList());
	}

	/**
	 * @return The list of dependancies.
	 */
	public final List<String> getDependancies() {
		String dependancies = getAttribute(A_DEPENDANCIES);
		if (dependancies == null)
			return Collections.emptyList();
		// Splits and trims entries, so "a, b" gives ["a", "b"]. An absent attribute gives an
		// immutable empty list.
		return Arrays.stream(dependancies.split(",")).map(id -> id.trim()).collect(Collectors.toList());
	}

	/**
	 * @return True if the service is not actually implemented.
	 */
	public boolean isBridge() {
		return "true".equals(getAttribute(A_BRIDGE));
	}

	/**
	 * Service that are bridged acts as they are repositories.
	 * 
	 * @return The Repository representation of this service.
	 */
	public final Repository asRepository() {
		// Only bridged services may be viewed as repositories. The Repository wraps the same
		// factory and element, so the service's children become its operations.
		if (!isBridge())
			throw new IllegalStateException("Trying to access non bridged service as repository.");
		return new Repository(factory, element);
	}

	/**
	 * @return The list of all full package names.
	 */
	public Set<String> getImports() {
		// Collects imports from the raw, unmapped output and parameter types of every operation.
		// The set drops duplicates.
		Set<String> imports = new HashSet<String>();
		for (Operation op : getOperations()) {
			getTypeImport(op.rawOutputType(), imports);
			for (Parameter p : op.getParameters()) {
				getTypeImport(p.rawType(), imports);
			}
		}
		return imports;
	}

	/**
	 * @param type
	 *            The component type.
	 * @return The requested component name.
	 */
	public final String className(ClassType type) {
		return className(id(), type);
	}

	public static String className(String id, ClassType type) {
		switch (type) {
		case INTERFACE:
			// The prefix is a lower-case "i-" here, unlike the "I-" used by Repository.
			return className("i-" + id + "-service");
		case CLASS:
			return className(id + "-service");
		case CONTROLLER:
			return className(id + "-controller");
		case CLIENT:
			return className(id + "-service-client");
		case TEST:
			return className(id + "-service-test");
		case FUNCTIONAL_TEST:
			return className(id + "-test");
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * @param module
	 *            The parent module.
	 * @param type
	 *            The component type.
	 * @return The requested component package.
	 */
	public static String pkg(Module module, ClassType type) {
		// Every service artefact except functional tests shares the services package. CONTROLLER
		// and CLIENT have names but throw here.
		switch (type) {
		case INTERFACE:
			return module.pkg(Layer.SERVICES);
		case CLASS:
			return module.pkg(Layer.SERVICES);
		case TEST:
			return module.pkg(Layer.SERVICES);
		case FUNCTIONAL_TEST:
			return module.pkg(Layer.FUNCTIONAL_TEST);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * @param module
	 *            The parent module.
	 * @param type
	 *            The component type.
	 * @return The requested component path.
	 */
	public static String path(Module module, ClassType type) {
		// Must stay in step with pkg for each ClassType.
		switch (type) {
		case INTERFACE:
			return module.path(Layer.SERVICES);
		case CLASS:
			return module.path(Layer.SERVICES);
		case TEST:
			return module.path(Layer.SERVICES);
		case FUNCTIONAL_TEST:
			return module.path(Layer.FUNCTIONAL_TEST);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * @return The name of the controller.
	 */
	public String controllerName() {
		// Built from "-Controller", whereas className(CONTROLLER) uses "-controller".
		return className(id() + "-Controller");
	}

	// - - - - - - - - - - - - - 2nd level objects - - - - - - - - - - - - -
	/**
	 * @return List of operations in the service.
	 */
	@SuppressWarnings("unchecked")
	public final List<Operation> getOperations() {
		try {
			return (List<Operation>) getChildren();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
