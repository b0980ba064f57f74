/*
 * Turns generated Java back into template form. Lines outside the "//--Template Begin--" and
 * "//--Template End--" markers are copied unchanged. Each line between them is rebuilt by
 * printTemplateLine, which turns out.print and out.println calls into text and "<%= %>"
 * expressions and the remaining code into "<% %>" scriplets. The indent of each template line is
 * read from the trailing spaces of the previous Java line, where TemplateToJavaConverter stores
 * it, so convert carries that value from one line to the next.
 */
package pelrevo.tools.jtc;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;

class JavaToTemplateConverter extends JTC {

	public final static String COPYRIGHT = "Licensed Material - Property of Example Vendor (c) Copyright Example Vendor 1997, 2004.  All rights reserved.";

	public void convert(StringReader in, PrintWriter out) throws InvalidLineException {
		BufferedReader input = new BufferedReader(in);
		String line = null;
		int templateIndent = 0;
		int lineNumber = 0;
		boolean inTemplate = false;
		int currentIndent = 0;
		try {
			//---------------------------------
			while ((line = input.readLine()) != null) {
				lineNumber++;
				//---------------------------------
				if (!inTemplate) {
					int index = line.indexOf(TEMPLATE_BEGIN_MARKER);
					if (index != -1) {
						templateIndent = index;
						inTemplate = true;
						printIndent(templateIndent, out);
						out.println(TEMPLATE_BEGIN);
						// The marker line's trailing spaces give the indent of the first template
						// line.
						currentIndent = getIndent(line, templateIndent); 
						continue;
					}
					out.println(line);
				}
				else {
					// This is printed before the end check, so the closing tag gets the same
					// indent as a content line.
					printIndent(templateIndent + currentIndent, out);
					if (line.indexOf(TEMPLATE_END_MARKER) != -1) {
						inTemplate = false;
						out.println(TEMPLATE_END);
						continue;
					}
					printTemplateLine(line, out);
					currentIndent = getIndent(line, templateIndent); 
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			throw new InvalidLineException(lineNumber, e.getMessage());
		}
	}
	
	/**
	 * Counts trailing spaces. A line made only of spaces also contains the template indent, which
	 * is taken off: 8 spaces with templateIndent 4 gives 4.
	 */
	private int getIndent(String line, int templateIndent) {
		int count = 0;
		for (int i = line.length() - 1; i >= 0 && line.charAt(i) == ' '; i--)
			count++;
		return count == line.length() ? count - templateIndent : count;
	}
	
	/**
	 * Reverses the templating of a given line, turning print
	 * calls back into text and expressions, and the rest into scriplets.
	 */
	private void printTemplateLine(String line, PrintWriter out) {
		line = line.trim();
		String print = WRITER_NAME + ".print";
		int index1 = 0;
		int index2 = 0;
		boolean isSkipLine = false;
		boolean firstElement = true;
		while (index1 != -1) {
			index2 = line.indexOf(print, index1);
			if (index2 != -1) {
				if (index1 < index2) {
					printScriplet(line.substring(index1, index2), out);
					firstElement = false;
				}
				// Transform line
				index2 += print.length();
				// After "out.print", an 'l' means println, so "ln(" is skipped. Otherwise only "("
				// is skipped, and the line is marked to end with a backslash, which joins it to
				// the next template line.
				if (line.charAt(index2) == 'l') {
					index2 += 3;
					isSkipLine = false;
				}
				else {
					index2++;
					isSkipLine = true;
				}
				// Parse until end of print
				int braceCount = 0; 
				int quoteCount = 0;
				boolean inString = false;
				char c;
				StringBuffer buffer = new StringBuffer();
				// Scans to the ')' that closes the call, counting nested parentheses only outside
				// string literals.
				while (((c = line.charAt(index2)) != ')') || braceCount != 0 || inString) {
					if (!inString && c == '(')
						braceCount++;
					if (!inString && c == ')')
						braceCount--;
					if (c == '\"') {
						inString = !inString;
						quoteCount++;
					}
					// Undoes escapes inside strings: "\t" becomes a tab, and any other escaped
					// character is kept without its backslash.
					if (inString && c == '\\') {
						c = line.charAt(index2 + 1);
						if (c == 't')
							c = '\t';
						index2++;
					}
					buffer.append(c);
					index2++;
				}
				// Move to next loop iteration
				index2 += 2;
				// Print text or expression
				int last = buffer.length() - 1;
				// Only a single plain string literal counts as text; anything else, such as "a" +
				// b, is written back as an expression.
				if (quoteCount == 2 && buffer.charAt(0) == '\"' && buffer.charAt(last) == '\"')
					printText(buffer.substring(1, last), firstElement, out);
				else
					printExpression(buffer.toString(), out);
				firstElement = false;
			}
			else if (index1 < line.length()) {
				printScriplet(line.substring(index1), out);
				firstElement = false;
				isSkipLine = false;
			}
			else {
				// An empty line gets a trailing backslash so that the template produces no output
				// line for it.
				isSkipLine = (index1 == 0) ? true : isSkipLine; 
			}
			index1 = index2;
		} 
		if (isSkipLine)
			out.print('\\');
		out.println();
	}
	
	private void printScriplet(String text, PrintWriter out) {
		out.print(SCRIPLET_BEGIN);
		out.print(" ");
		out.print(text);
		out.print(" ");
		out.print(SCRIPLET_END);
	}
	
	/**
	 * An empty argument, as in out.println(), writes nothing and leaves a bare template line,
	 * which converts back to println.
	 */
	private void printExpression(String text, PrintWriter out) {
		if (text.length() > 0) {
			out.print(SCRIPLET_BEGIN);
			out.print("= ");
			out.print(text);
			out.print(" ");
			out.print(SCRIPLET_END);
		}
	}
	
	/**
	 * The first element drops its leading spaces because the line indent was already printed. A
	 * scriplet open in the text is written back escaped as "<%%", so it stays text.
	 */
	private void printText(String text, boolean trim, PrintWriter out) {
		text = text.replace(SCRIPLET_BEGIN, SCRIPLET_BEGIN + "%");
		if (trim) {
			int i = 0;
			while (i < text.length() && text.charAt(i) == ' ')
				i++;
			out.print(text.substring(i));
		}
		else {
			out.print(text);
		}
	}
}
