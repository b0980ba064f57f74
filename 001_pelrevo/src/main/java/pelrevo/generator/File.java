package pelrevo.generator;

import pelrevo.util.PrintWriter;

/**
 * Source code file.
 *
 */
public abstract class File {
    private final Folder folder;
    private final String path;
    private final String name;
    private final boolean readOnly;

    protected File(Folder folder, String path, String name, boolean readOnly) {
        this.folder = folder;
        this.path = path;
        this.name = name;
        this.readOnly = readOnly;
        // Registers itself on construction, so every instance is queued for generation. Subclass
        // fields are not yet assigned at this point.
        folder.add(this);
    }

    public String name() {
        return name;
    }

    /**
     * Generate the file.
     *
     * @throws Exception Thrown by internal components.
     */
    public final void generate() throws Exception {
        // "src" and "x" give "src/x". If either is empty, no slash is added.
        String dir = getBaseDir() != null ? getBaseDir() : "";
        String p = path != null ? path : "";
        dir = dir + (dir.length() > 0 && p.length() > 0 ? '/' + p : p);

        PrintWriter out = folder.createWriter(dir, name, readOnly);
        // A null writer means nothing is written, and the pre, main and post steps are all
        // skipped.
        if (out != null) {
            try {
                preGenerate(out);
                generate(out);
                postGenerate(out);
                out.flush();
            } finally {
                out.close();
            }
        }
    }

    /**
     * Get the base directory for this File.
     */
    protected String getBaseDir() {
        return "";
    }

    /**
     * Get the copyright string.
     *
     * @return Copyright entry of the root workspace.
     */
    protected String getCopyRight() {
        // Throws ClassCastException unless the root folder is a Workspace.
        return ((Workspace) folder.getRootFolder()).getCopyRight();
    }

    /**
     * Utility method to lower-case the first character of a string.
     *
     * @param value Source.
     * @return Result.
     */
    protected static String lowerFirst(String value) {
        // Throws StringIndexOutOfBoundsException on an empty string.
        return value.substring(0, 1).toLowerCase() + value.substring(1);
    }

    /**
     * Pre source generation step.
     *
     * @param out Output.
     * @throws Exception Thrown by internal components.
     */
    protected void preGenerate(PrintWriter out) throws Exception {
    }

    /**
     * Post source generation step.
     *
     * @param out Output.
     * @throws Exception Thrown by internal components.
     */
    protected void postGenerate(PrintWriter out) throws Exception {
    }

    /**
     * Generate source data here.
     *
     * @param out Output.
     * @throws Exception Thrown by internal components.
     */
    protected abstract void generate(PrintWriter out) throws Exception;
}
