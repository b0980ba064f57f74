/*
 * Turns a template into Java source. Lines outside "<@template(out)>" and "</@template>" are
 * copied unchanged. Each template line is split by printTemplateLine into text, "<%= %>"
 * expressions and "<% %>" scriplets, which become out.print or out.println calls and plain code.
 * Braces in scriplets change fIndentLevel, which sets the indent of later generated lines and is
 * reset at each template start. Leading spaces of a template line beyond the template indent are
 * written as trailing spaces of the previous output line, so JavaToTemplateConverter can read them
 * back.
 */
package pelrevo.tools.jtc;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;

class TemplateToJavaConverter extends JTC {

	public final static String COPYRIGHT = "Licensed Material - Property of Example Vendor (c) Copyright Example Vendor 1997, 2004.  All rights reserved.";

	/**
	 * Brace depth inside the current template; printScriplet changes it, and printTemplateLine
	 * uses it for indentation.
	 */
	private int fIndentLevel;
	 
	/**
	 * Converter
	 */
	public void convert(StringReader in, PrintWriter out) throws InvalidLineException {
		BufferedReader input = new BufferedReader(in);
		String line = null;
		int lineNumber = 0;
		int templateIndent = 0;
		boolean inTemplate = false;
		boolean skipNextLine = false;
		try {
			//---------------------------------
			while ((line = input.readLine()) != null) {
				//-------------------------------
				lineNumber++;
				//-------------------------------
				if (!inTemplate) {
					int index = line.indexOf(TEMPLATE_BEGIN);
					if (index != -1) {
						templateIndent = index;
						inTemplate = true;
						fIndentLevel = 0;
						skipNextLine = false;
						printIndent(templateIndent, out);
						// Printed without a newline, because each following template line first
						// writes its indent as trailing spaces and then the newline.
						out.print(TEMPLATE_BEGIN_MARKER);
						continue;
					}
					out.println(line);
				}
				else {
					int padding = getLeftPadding(line);
					printIndent(padding - templateIndent, out);
					out.println();
					printIndent(templateIndent, out);
					if (line.indexOf(TEMPLATE_END) != -1) {
						inTemplate = false;
						out.println(TEMPLATE_END_MARKER);
						continue;
					}
					// Removes the template's own indent. After a backslash continuation, or when
					// the line is indented less than the template, all leading spaces are removed
					// instead.
					line = line.substring(padding >= templateIndent && !skipNextLine ? templateIndent : padding);
					skipNextLine = line.endsWith("\\");
					printTemplateLine(line, out);
				}
			}
		}
		catch(Exception e) {
			throw new InvalidLineException(lineNumber, e.getMessage());
		}
	}
	
	/**
	 * Transforms the text, expression and scriplet blocks forming
	 * a template line into java print statements and code.
	 */
	private void printTemplateLine(String line, PrintWriter out) {
		line = trimRight(line);
		boolean isFirst = true;
		// A trailing backslash means the line ends without a newline, so its last text or
		// expression uses print rather than println.
		boolean isSkipLine = line.endsWith("\\");
		if (isSkipLine)
			line = line.substring(0, line.length() - 1);
		//--------------------
		int index1 = 0;
		do {
			String text = null;
			String expression = null;
			String scriplet = null;
			int indent = 0;
			int index2 = line.indexOf(SCRIPLET_BEGIN, index1);
			// "<%%" is escaped text, not a scriplet start
			while (index2 != -1 && '%' == line.charAt(index2 + SCRIPLET_BEGIN.length()))
				index2 = line.indexOf(SCRIPLET_BEGIN, index2 + SCRIPLET_BEGIN.length());
			//---------------------
			if (index2 == -1) {
				text = line.substring(index1);
				index1 = line.length();
			}
			else {
				if (index2 > index1)
					text = line.substring(index1, index2);
				//------------------------------
				int index3 = index2 + SCRIPLET_BEGIN.length();
				int index4 = line.indexOf(SCRIPLET_END, index2);
				if (index4 == -1)
					throw new IllegalStateException("Invalid " + SCRIPLET_END + " matching.");
				// '=' starts an expression, '+' an indented scriplet
				if (line.charAt(index3) == '=')
					expression = line.substring(index3 + 1, index4).trim();
				else if (line.charAt(index3) == '+') {
					// For "<%+", the column of the tag becomes the amount passed to out.indent,
					// reduced later by the code indent when it is the first segment.
					indent = index2;
					scriplet = line.substring(index3 + 1, index4).trim();
				}
				else 
					scriplet = line.substring(index3, index4).trim();
				index1 = index4 + SCRIPLET_END.length();
			}
			//----------------------
			boolean eol = index1 >= line.length();
			// Indent
			if (isFirst) {
				isFirst = false;
				// A scriplet starting with "}" is outdented one level: at level 2 it gets 4 spaces
				// instead of 8.
				int indentation = (scriplet != null && scriplet.startsWith("}")) ? (fIndentLevel - 1) * TAB_SIZE : fIndentLevel * TAB_SIZE;
				printIndent(indentation, out);
				if (text != null) {
					int padding = getLeftPadding(text);
					// Text made only of spaces is dropped when a scriplet follows or the line is a
					// bare continuation. Otherwise up to the code indent is removed: with
					// indentation 4, "      foo" keeps "  foo".
					if (padding == text.length() && (scriplet != null || (eol && isSkipLine)))
						text = null;
					else
						text = text.substring(padding >= indentation ? indentation : padding);
				}
				indent -= indentation;
			}
			// Print text
			if (text != null)
				printText(text, eol && !isSkipLine && expression == null && scriplet == null, out);
			// Print expression
			if (expression != null)
				printExpression(expression, eol && !isSkipLine, out);
			// Print scriplet
			if (scriplet != null)
				printScriplet(scriplet, out, indent);
		} 
		while (index1 < line.length());
	}
	
	private void printScriplet(String text, PrintWriter out, int indent) {
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '{')
				fIndentLevel++;
			if (text.charAt(i) == '}')
				fIndentLevel--;
		}
		// Closing more braces than were opened in this template is an error, which convert reports
		// with the line number.
		if (fIndentLevel < 0)
			throw new IllegalStateException("Invalid { matching: " + text);
		if (indent > 0)
			out.print("out.indent(" + indent +  ");");
		out.print(text);
		if (indent > 0)
			out.print("out.unIndent(" + indent +  ");");
	}
	
	/**
	 * At the end of a line an empty expression still prints the newline, as out.println().
	 */
	private void printExpression(String exp, boolean isLast, PrintWriter out) {
		if (isLast)
			out.print("out.println(" + exp + ");");
		else if (exp.length() != 0)
			out.print("out.print(" + exp + ");");
	}

	private StringBuffer fBuffer = new StringBuffer();
	
	/**
	 * Escapes backslash, tab and quote for a Java string literal, and collapses "%%" to "%", which
	 * undoes the "<%%" text escape.
	 */
	private void printText(String text, boolean isLast, PrintWriter out) {
		fBuffer.setLength(0);
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
				case '\\' : 
					fBuffer.append("\\\\");
					break;
				case '\t' : 
					fBuffer.append("\\t");
					break;
				case '\"' : 
					fBuffer.append("\\\"");
					break;
				case '%' : 
					// "%%" collapses to a single '%'
					if (i < text.length() - 1 && text.charAt(i + 1) == '%')
						break;
					fBuffer.append(ch);
					break;
				default : 
					fBuffer.append(ch);
					break;
			}
		}
		// The last text on a line loses its trailing spaces and becomes println; an empty result
		// still prints an empty line.
		if (isLast) {
			int last = fBuffer.length() - 1;
			while (last >= 0 && fBuffer.charAt(last) == ' ')
				last--;
			fBuffer.setLength(last + 1);
			if (fBuffer.length() > 0)
				out.print("out.println(\"" + fBuffer + "\");");
			else
				out.print("out.println();");
		}
		else if (text.length() != 0)
			out.print("out.print(\"" + fBuffer + "\");");
	}
}
