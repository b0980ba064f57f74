/*
 * Writes xunit.runner.json at the folder root as a JSON object that turns shadowCopy off, with no
 * newline after the closing brace.
 */
package pelrevo.appgen.templates.project;

import pelrevo.generator.File;
import pelrevo.generator.Folder;
import pelrevo.util.PrintWriter;

public final class XUnit extends File {
	public XUnit(Folder parent) {
		super(parent, "", "xunit.runner.json", true);
	}

	@Override
	protected void generate(PrintWriter out) throws Exception {
		out.println("{");
		out.println("  \"shadowCopy\": false");
		out.print("}");
	}
}
