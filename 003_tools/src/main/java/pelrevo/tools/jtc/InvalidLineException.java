package pelrevo.tools.jtc;

/**
 * Invalid line detected.
 */
public class InvalidLineException extends Exception {

	private static final long serialVersionUID = 3982563130824381841L;

	/**
	 * Sentinel value for exceptions built without a line number.
	 */
	public static int UNKNOWN_LINE = -1;
	
	/**
	 * The line number, UNKNOWN_LINE by default.
	 */
	private int fLine = UNKNOWN_LINE;
	
	/**
	 * Creates a new exception.
	 */
	public InvalidLineException() {
		super();
	}
	
	/**
	 * Creates a new exception with a message.
	 */
	public InvalidLineException(String message) {
		super(message);
	}
	
	/**
	 * Creates a new exception with a line number and a message.
	 */
	public InvalidLineException(int line, String message) {
		// The converters pass a 1-based count of lines read, which is 0 if the failure comes
		// before the first line.
		super(message);
		fLine = line;
	}
	
	/**
	 * Gets the line number at which the exception occurred.
	 */
	public final int getLine() {
		return fLine;
	}
}
