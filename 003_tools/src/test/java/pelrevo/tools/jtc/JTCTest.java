/*
 * Checks JTC.convert in both directions on one matching pair of template and Java source. It also
 * checks that escapes and continued lines are kept, and that an unclosed scriptlet reports the
 * line where it opened.
 */
package pelrevo.tools.jtc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/**
 * Conversion between Java templates and Java source.
 */
class JTCTest {

	private static final String TEMPLATE = String.join("\n",
			"class Hello {",
			"    void run(PrintWriter out, String name, String[] items) {",
			"        <@template(out)>",
			"        Hello <%= name %>:",
			"        <% for (String item : items) { %>",
			"          - <%= item %>",
			"        <% } %>",
			"        </@template>",
			"    }",
			"}",
			"");

	/**
	 * Template tags become the Begin and End marker comments, each text line becomes print calls
	 * ending in println, and the two trailing spaces after the for loop's brace are part of the
	 * expected text.
	 */
	private static final String JAVA = String.join("\n",
			"class Hello {",
			"    void run(PrintWriter out, String name, String[] items) {",
			"        //--Template Begin--",
			"        out.print(\"Hello \");out.print(name);out.println(\":\");",
			"        for (String item : items) {  ",
			"            out.print(\"- \");out.println(item);",
			"        }",
			"        //--Template End--",
			"    }",
			"}",
			"");

	/**
	 * java.io.PrintWriter ends lines with the platform separator, so the output is normalised to
	 * '\n' to match the constants on any platform.
	 */
	private static String convert(String in, boolean reverseMode) throws Exception {
		StringWriter text = new StringWriter();
		PrintWriter out = new PrintWriter(text);
		JTC.convert(in, out, reverseMode);
		out.flush();
		return text.toString().replace(System.lineSeparator(), "\n");
	}

	@Test
	void templateConvertsToJava() throws Exception {
		assertEquals(JAVA, convert(TEMPLATE, false));
	}

	@Test
	void javaConvertsBackToTheTemplate() throws Exception {
		// Converting the Java back must reproduce the original template exactly, which makes the
		// two forms a round trip.
		assertEquals(TEMPLATE, convert(JAVA, true));
	}

	@Test
	void escapesAndContinuedLinesAreKept() throws Exception {
		// "%%" becomes "%", quotes are escaped, and the trailing backslash continues the line, so
		// it ends in print rather than println.
		assertEquals("//--Template Begin--\nout.print(\"100% \\\"done\\\"\");\n//--Template End--\n",
				convert("<@template(out)>\n100%% \"done\"\\\n</@template>\n", false));
	}

	@Test
	void unclosedScripletReportsItsLine() {
		InvalidLineException e = assertThrows(InvalidLineException.class,
				() -> convert("<@template(out)>\ntext\n<% if (x) {\n</@template>\n", false));
		assertEquals(3, e.getLine());
	}
}
