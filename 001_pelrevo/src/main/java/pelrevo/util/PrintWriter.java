package pelrevo.util;

import java.io.Writer;

/**
 * Print writer that starts every non-empty line with the current indent, whichever print call
 * writes it, and counts the lines it ends.
 */
public class PrintWriter extends java.io.PrintWriter {
  private int indent;

  private boolean lineStart = true;

  private int linesCount;

  // #region Constructors

  public PrintWriter(Writer out) {
    super(out);
  }

  // #endregion

  // #region Indentation

  /**
   * Adds n spaces to the current indent.
   */
  public void indent(int n) {
    indent += n;
  }

  /**
   * Takes n spaces off the current indent.
   */
  public void unIndent(int n) {
    indent -= n;
  }

  /**
   * @return The number of lines ended so far.
   */
  public int getLinesCount() {
    return linesCount;
  }

  // #endregion

  // #region Writing

  @Override
  public void write(int c) {
    synchronized (lock) {
      if (c == '\n') {
        lineStart = true;
        linesCount++;
      } else if (lineStart) {
        lineStart = false;
        for (int i = 0; i < indent; i++) {
          super.write(' ');
        }
      }
      super.write(c);
    }
  }

  @Override
  public void write(char[] buf, int off, int len) {
    synchronized (lock) {
      for (int i = off; i < off + len; i++) {
        write(buf[i]);
      }
    }
  }

  @Override
  public void write(String s, int off, int len) {
    synchronized (lock) {
      for (int i = off; i < off + len; i++) {
        write(s.charAt(i));
      }
    }
  }

  /**
   * Ends the line with '\n', so generated files are the same on every platform.
   */
  @Override
  public void println() {
    write('\n');
  }

  // #endregion
}
