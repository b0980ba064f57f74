package pelrevo.tools.jtc;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;

/**
 * Converts java templates to java source and, in reverse mode,
 * java source back to templates.
 */
public class JTC {
	
	public final static String COPYRIGHT = "Licensed Material - Property of Example Vendor (c) Copyright Example Vendor 1997, 2004.  All rights reserved.";
	
	/**
	 * One instance of each converter serves every call. The template converter keeps state in
	 * fields and resets its indent level at each template begin.
	 */
	private final static JavaToTemplateConverter cJavaToTemplateConverter = new JavaToTemplateConverter();
	
	private final static TemplateToJavaConverter cTemplateToJavaConverter = new TemplateToJavaConverter();
	
	protected final static int TAB_SIZE = 4;
	
	protected final static String TEMPLATE_BEGIN_MARKER = "//--Template Begin--";
	
	protected final static String TEMPLATE_END_MARKER = "//--Template End--";
	
	protected final static String TEMPLATE_BEGIN = "<@template(out)>";
	
	protected final static String TEMPLATE_END = "</@template>";
	
	protected final static String SCRIPLET_BEGIN = "<%";

	protected final static String SCRIPLET_END = "%>";
	
	protected final static String WRITER_NAME = "out";

	/**
	 * Main function
	 */
	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.out.println("usage: JTC <infile> <outfile> [-r]");
			System.exit(-1);
		}
		// A third argument other than "-r" is ignored.
		boolean reverseMode = (args.length >= 3 && "-r".equals(args[2]));
		try {
			convert(args[0], args[1], reverseMode);
			System.exit(0);
		} 
		catch (InvalidLineException e) {
			// Prints in file:line: message form, the same shape JTCTask logs.
			System.out.println(args[0] + ":" + e.getLine() + ": " + e.getMessage());
			System.exit(-1);
		}
	}
	
	/**
	 * Convert a file
	 * @param source Input file
	 * @param dest Output file
	 * @param reverseMode true if converting from java to template
	 * @throws IOException on io problem
	 * @throws InvalidLineException on line processing error
	 */
	public static void convert(String source, String dest, boolean reverseMode) throws IOException, InvalidLineException {
		convert(source, dest, reverseMode, TAB_SIZE);
	}
	
	public static void convert(String source, String dest, boolean reverseMode, int tabSize) throws IOException, InvalidLineException {
		BufferedReader in = null;
		PrintWriter out = null;
		try {
			// Prepare streams
			in = new BufferedReader(new FileReader(source));
			out = new PrintWriter(new BufferedWriter(new FileWriter(dest)));
			// Process
			if (!reverseMode)
				cTemplateToJavaConverter.convert(getTabFreeReader(in, tabSize), out);
			else
				cJavaToTemplateConverter.convert(getTabFreeReader(in, tabSize), out);
		}
		finally {
			// The output is flushed and closed even when conversion fails, so a partial
			// destination file can remain.
			if (in != null)
				in.close();
			if (out != null) {
				out.flush();
				out.close();
			}
		}
	}
	
	/**
	 * Convert a string
	 * @param in Input
	 * @param reverseMode true if converting from java to template
	 * @throws IOException on io problem
	 * @throws InvalidLineException on line processing error
	 */
	public static void convert(String in, PrintWriter out, boolean reverseMode) throws IOException, InvalidLineException {
		convert(in, out, reverseMode, TAB_SIZE);
	}
	
	/**
	 * Convert a string
	 * @param in Input
	 * @param reverseMode true if converting from java to template
	 * @throws IOException on io problem
	 * @throws InvalidLineException on line processing error
	 */
	public static void convert(String in, PrintWriter out, boolean reverseMode, int tabSize) throws IOException, InvalidLineException {
		if (!reverseMode)
			cTemplateToJavaConverter.convert(getTabFreeReader(in, tabSize), out);
		else
			cJavaToTemplateConverter.convert(getTabFreeReader(in, tabSize), out);
	}
	
	/**
	 * Finds the end of a string by skipping spaces on the right.
	 */
	protected static int getRightPadding(String text) {
		// Returns the index just past the last non-space character, e.g. "ab  " gives 2. An empty
		// string gives 0, and an all-space string gives 1.
		int padding = text.length() - 1;
		while (padding > 0 && text.charAt(padding) == ' ') {
			padding--;
		}
		return padding + 1;
	}
	
	/**
	 * Trims spaces on the right.
	 */
	protected static String trimRight(String text) {
		return text.substring(0, getRightPadding(text));
	}

	/**
	 * Finds the start of a string by skipping spaces on the left.
	 */
	protected static int getLeftPadding(String text) {
		// Equals the string length when the text is all spaces.
		int padding = 0;
		while (padding < text.length() && text.charAt(padding) == ' ') {
			padding++;
		}
		return padding;
	}
	
	/**
	 * Trims spaces on the left.
	 */
	protected static String trimLeft(String text) {
		return text.substring(getLeftPadding(text));
	}

	/**
	 * Zero or negative lengths print nothing. Callers rely on this when a line is indented less
	 * than the template.
	 */
	protected static void printIndent(int length, PrintWriter out) {
		for (int i = 0; i < length; i++) {
			out.print(' ');
		}
	}
	
	/**
	 * Gets a reader with tabs replaced with spaces.
	 * @throws IOException on io error
	 */
	private static StringReader getTabFreeReader(Reader in, int tabSize) throws IOException {
		// Reads the whole input into memory before expanding tabs.
		StringBuffer buffer = new StringBuffer();
		char[] cbuffer = new char[1024];
		int i = 0;
		while ((i = in.read(cbuffer)) != -1)
			buffer.append(cbuffer, 0, i);
		return getTabFreeReader(buffer, tabSize);
	}

	/**
	 * Gets a reader with tabs replaced with spaces.
	 */
	private static StringReader getTabFreeReader(String in, int tabSize) {
		return getTabFreeReader(new StringBuffer(in), tabSize);
	}
	
	/**
	 * Gets a reader with tabs replaced with spaces.
	 */
	private static StringReader getTabFreeReader(StringBuffer in, int tabSize) {
		// Each tab becomes exactly tabSize spaces, regardless of column. With a size of 4, "a\tb"
		// becomes "a    b" and is not aligned to a tab stop.
		char[] spaces = new char[tabSize];
		for (int i = 0; i < spaces.length; i++) {
			spaces[i] = ' ';
		}
		int length = in.length();
		for (int i = 0; i < length; i++) {
			if (in.charAt(i) == '\t') {
				in.deleteCharAt(i);
				in.insert(i, spaces);
				// Advances both the bound and the index past the inserted spaces, so the loop
				// covers the grown buffer without rescanning them.
				length += tabSize - 1;
				i += tabSize - 1;
			}
		}
		return new StringReader(in.toString());
	}
}
