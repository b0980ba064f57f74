package pelrevo.tools.jtc;

import pelrevo.tools.common.PreProcessorTask;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * Convert java templates to java, or java to templates in reverse mode.
 */
public class JTCTask extends PreProcessorTask {

	public final static String COPYRIGHT = "Licensed Material - Property of Example Vendor (c) Copyright Example Vendor 1997, 2004.  All rights reserved.";

	/**
	 * Direction of conversion java to template
	 */
	private boolean fReverseMode;
	
	/**
	 * Constructor
	 */
	public JTCTask() {
		// By default both patterns are "*.java", so a destdir is needed; otherwise every pair is
		// skipped as identical.
		super("*.java", "*.java");
	}

	public boolean isReverseMode() {
		return fReverseMode;
	}

	/**
	 * Each call with true swaps the patterns again, and a later setPattern overwrites both.
	 */
	public void setReverseMode(boolean reverseMode) {
		fReverseMode = reverseMode;
		if (fReverseMode) {
			String srcPattern = fSrcPattern;
			fSrcPattern = fDestPattern;
			fDestPattern = srcPattern;
		}
	}
	
	public String getPattern() {
		return fSrcPattern;
	}

	public void setPattern(String pattern) {
		fSrcPattern = pattern;
		// The destination keeps the text before the first dot and adds ".java", e.g. "*.jtemplate"
		// becomes "*.java". A pattern without a dot throws StringIndexOutOfBoundsException.
		fDestPattern = fSrcPattern.substring(0, fSrcPattern.indexOf('.')) + ".java"; 
	}
	
	/**
	 * Executes instructions after source pattern has been matched.
	 * 
	 * @param source Source file
	 * @param dest Expected target file
	 * @return true if no error occurred
	 * @throws BuildException if failed
	 */
	@Override
	protected boolean doExecute(File source, File dest) throws BuildException {
		String sourceName = source.getAbsolutePath();
		String destName = dest.getAbsolutePath();
		try {
			// Creates missing parent directories so that the output file can be opened.
			dest.getParentFile().mkdirs();
			JTC.convert(sourceName, destName, fReverseMode);
			return true;
		} 
		catch (InvalidLineException e) {
			String name = JTCTask.this.taskName;
			// The task name is set to "javac" only for this message, then restored.
			JTCTask.this.taskName = "javac";
			log(source + ":" + e.getLine() + ": " + e.getMessage(), Project.MSG_ERR);
			JTCTask.this.taskName = name;
			return false;
		}
		catch (IOException e) {
			throw new BuildException(e.getMessage());
		}
	}
}
