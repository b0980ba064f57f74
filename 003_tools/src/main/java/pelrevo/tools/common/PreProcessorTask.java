package pelrevo.tools.common;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.util.FileUtils;
import org.apache.tools.ant.util.GlobPatternMapper;

/**
 * Base Ant task that maps each included source file to a destination through a glob pattern pair,
 * then hands each out-of-date pair to doExecute.
 */
public abstract class PreProcessorTask extends MatchingTask {
	
	public final static String COPYRIGHT = "Licensed Material - Property of Example Vendor (c) Copyright Example Vendor 1997, 2004.  All rights reserved.";
	
	/**
	 * Message used when preprocessing fails
	 */
	private static final String FAIL_MSG = "Preprocessing failed, messages should have been provided.";
	
	/**
	 * Source pattern
	 */
	protected String fSrcPattern;
	
	/**
	 * Dest pattern
	 */
	protected String fDestPattern;
	
	/**
	 * Files to process
	 */
	private List<FilePair> fFileList;
	
	/**
	 * The File utilities instance used to resolve files.
	 */
	private FileUtils fFileUtils;
	
	/**
	 * Source directories to process...
	 */
	private Path fSrc;
	
	/**
	 * Destination directory...
	 */
	private File fDestDir;
	
	/**
	 * Creates a new instance of PreProcessorTask
	 */
	protected PreProcessorTask(String srcPattern, String destPattern) {
		super();
		fSrcPattern = srcPattern;
		fDestPattern = destPattern;
		fFileList = new ArrayList<FilePair>();
		fFileUtils = FileUtils.newFileUtils();
	}
	
	/**
	 * All nested src elements share one Path, created on first use.
	 */
	public Path createSrc() {
		if (fSrc == null) {
			fSrc = new Path(getProject());
		}
		return fSrc.createPath();
	}
	
	/**
	 * A srcdir attribute and nested src elements add to each other rather than replace each other.
	 */
	public void setSrcdir(Path srcDir) {
		if (fSrc == null) {
			fSrc = srcDir;
		}
		else {
			fSrc.append(srcDir);
		}
	}
	
	public void setDestdir(File destDir) {
		fDestDir = destDir;
	}
	
	/**
	 * Performs the preprocessing.
	 *
	 * @throws BuildException on error
	 */
	public void execute() throws BuildException {
		if (fSrc == null)
			throw new BuildException("srcdir attribute must be set!", getLocation());
		String[] list = fSrc.list();
		if (list.length == 0)
			throw new BuildException("srcdir attribute must be set!", getLocation());
		// Cleared first so that a repeated execute does not reprocess pairs from an earlier run.
		fFileList.clear();
		for (int i = 0; i < list.length; i++) {
			File srcDir = getProject().resolveFile(list[i]);
			if (!srcDir.exists())
				throw new BuildException("srcdir \"" + srcDir.getPath() + "\" does not exist!", getLocation());
			DirectoryScanner ds = getDirectoryScanner(srcDir);
			String[] files = ds.getIncludedFiles();
			// Without destdir, outputs are written next to their sources.
			scanDir(srcDir, fDestDir != null ? fDestDir : srcDir, files);
		}
		int errCount = 0;
		int length = fFileList.size();
		if (length > 0) {
			log("Preprocessing " + length + " source file" + (length == 1 ? "" : "s") + (fDestDir != null ? " to " + fDestDir : ""));
			for (FilePair fp : fFileList) {
				File source = fp.src;
				File dest = fp.dest;
				// Pairs whose source and destination are the same file are skipped rather than
				// overwritten in place. For example, "*.java" to "*.java" with no destdir skips
				// every file.
				if (source.equals(dest)) {
					log(source + " skipped - don't know how to handle it.", Project.MSG_VERBOSE);
				}
				else if (targetUpToDate(source, dest)) {
					log(source + " ommited as " + dest + " is up to date.", Project.MSG_VERBOSE);
				}
				else if (!doExecute(source, dest)) {
					// A false return is only counted, so the remaining files are still processed
					// before the build fails.
					errCount++;
				}
			}
		}
		fFileList.clear();
		if (errCount > 0) {
			log(errCount + " error(s) found.");
			throw new BuildException(FAIL_MSG, getLocation());
		}
	}
	
	/**
	 * The target counts as up to date only when it is strictly newer, so equal timestamps cause
	 * reprocessing.
	 */
	protected boolean targetUpToDate(File source, File dest) {
		if (dest.exists() && dest.lastModified() > source.lastModified())
			return true;
		return false;
	}
	
	/**
	 * Executes instructions after source pattern has been matched.
	 * 
	 * @param source Source file
	 * @param dest Expected target file
	 * @return true if no error occurred
	 * @throws BuildException if failed
	 */
	protected abstract boolean doExecute(File source, File dest) throws BuildException;
	
	/**
	 * Determines the files to be processed.
	 *
	 * @param srcDir Directory to process
	 * @param destDir Destination folder
	 * @param files Input files to process
	 */
	private void scanDir(File srcDir, File destDir, String[] files) {
		GlobPatternMapper mapper = new GlobPatternMapper();
		mapper.setFrom(fSrcPattern);
		mapper.setTo(fDestPattern);
		for (int i = 0; i < files.length; i++) {
			String[] targets = mapper.mapFileName(files[i]);
			// Names that do not match the source pattern map to null and are ignored.
			if (targets == null)
				continue;
			// Create pairing
			File src = fFileUtils.resolveFile(srcDir, files[i]);
			// Only the first mapped name is used.
			File dest = fFileUtils.resolveFile(destDir, targets[0]);
			fFileList.add(new FilePair(src, dest));
		}
	}
	
	/**
	 * Class that holds a source and dest file pair.
	 */
	private static class FilePair {

		public final static String COPYRIGHT = "Licensed Material - Property of Example Vendor (c) Copyright Example Vendor 1997, 2004.  All rights reserved.";
		
		File src;
		File dest;
		
		FilePair(File src, File dest) {
			this.src = src;
			this.dest = dest;
		}
	}
}
