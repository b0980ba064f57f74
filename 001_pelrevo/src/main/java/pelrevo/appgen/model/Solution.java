package pelrevo.appgen.model;

import pelrevo.util.XMLElement;

import java.io.File;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Solution XML element.
 */
public final class Solution extends ModelElement {
	/**
	 * XML tag name.
	 */
	final static String TAG = "solution";

	// Sub-elements.
	private static final String G_APPS = "applications";
	private static final String A_COPYRIGHT = "copyright";
	private static final String A_ABBR = "abbreviations";

	/**
	 * Parse the model file.
	 * 
	 * @param metaModel
	 *            The file containing the solution model.
	 * @return The Solution model object.
	 * @throws Exception
	 */
	public static Solution parse(File metaModel) throws Exception {
		// The cast assumes the root element of the file is a solution.
		return (Solution) ModelElement.parse(metaModel);
	}

	/**
	 * Constructor.
	 * 
	 * @param element
	 *            The XML element.
	 */
	protected Solution(XMLElement.Factory factory, Element element) {
		super(factory, element);
		// initialize abbreviations.
		String abbreviations = getAttribute(A_ABBR);
		// Runs in the constructor so abbreviations are set up before any accessor runs. An absent
		// attribute leaves init uncalled.
		if (abbreviations != null)
			init(abbreviations.split(","));
	}

	/**
	 * @return The copyright text.
	 */
	public final String copyright() {
		// Strips leading whitespace from the text and indentation after each newline, so "\n  A\n
		// B" becomes "A\nB".
		return getChildValue(A_COPYRIGHT).replaceAll("^\\s*", "").replaceAll("\n[ \t]*", "\n");
	}

	// - - - - - - - - - - - - - 2nd level objects - - - - - - - - - - - - -
	/**
	 * @return The list of applications.
	 */
	@SuppressWarnings("unchecked")
	public final List<App> getApplications() {
		try {
			// "*" accepts every child of the applications group, whatever its tag.
			return (List<App>) getChildren(G_APPS, "*");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
