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
 * Repository XML element.
 */
public final class Repository extends ModelElement {
	/**
	 * XML tag name.
	 */
	final static String TAG = "repository";

	private static final String A_DEPENDANCIES = "depends-on";
	private static final String A_BRIDGE = "bridge";

	/**
	 * Constructor.
	 * 
	 * @param element
	 *            The XML element.
	 */
	protected Repository(XMLElement.Factory factory, Element element) {
		super(factory, element);
	}

	/**
	 * @return The list of dependancies.
	 */
	public final List<String> getDependancies() {
		String dependancies = getAttribute(A_DEPENDANCIES);
		if (dependancies == null)
			return Collections.emptyList();
		// Splits a comma-separated list and trims each entry, so "a, b" gives ["a", "b"]. Empty
		// entries in the middle, as in "a,,b", are kept as "". An absent attribute gives an
		// immutable empty list.
		return Arrays.stream(dependancies.split(",")).map(id -> id.trim()).collect(Collectors.toList());
	}

	/**
	 * @return True if the repository is bridged.
	 */
	public boolean isBridge() {
		return "true".equals(getAttribute(A_BRIDGE));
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
			// The interface name is built with an upper-case "I-" prefix and a "-Repository"
			// suffix before className derives the final form.
			return className("I-" + id + "-Repository");
		case CLASS:
			return className(id + "-repository");
		case MEMBER:
			return memberName(id + "-repository");
		case TEST:
			return className(id + "-repository-test");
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
		// The interface goes in the services package; the implementation and tests go in
		// infrastructure. MEMBER has a name but no package, so it throws here.
		switch (type) {
		case INTERFACE:
			return module.pkg(Layer.SERVICES);
		case CLASS:
			return module.pkg(Layer.INFRASTRUCTURE);
		case TEST:
			return module.pkg(Layer.INFRASTRUCTURE);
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
			return module.path(Layer.INFRASTRUCTURE);
		case TEST:
			return module.path(Layer.INFRASTRUCTURE);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	// - - - - - - - - - - - - - 2nd level objects - - - - - - - - - - - - -
	/**
	 * @return List of operations in the repository.
	 */
	@SuppressWarnings("unchecked")
	public final List<Operation> getOperations() {
		try {
			// All children are treated as operations, with no filter on tag name.
			return (List<Operation>) getChildren();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
