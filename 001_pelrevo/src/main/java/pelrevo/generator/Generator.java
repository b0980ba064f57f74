/*
 * Drives one generation run. It validates its parameters, creates a Workspace on the target
 * directory and status path, and clears previously generated files. The abstract build then fills
 * the workspace from the metamodel, after which every file is generated, results are written and
 * counted in end, and modified files are reported. Any exception is printed and rethrown wrapped
 * in a new Exception.
 */
package pelrevo.generator;

/**
 * Metamodel to source code generator.
 *
 * <pre>
 * Attributes:
 *   - metamodel: Metamodel persistent format file.
 *   - dir:       Source target directory.
 *   - status:    Modified files log/status file/directory.
 * </pre>
 */
public abstract class Generator {
    private final java.io.File metaModel;
    private final java.io.File dir;
    /**
     * Optional: begin prints it only when set, and it is passed to the Workspace as given.
     */
    private final java.io.File statusPath;

    protected Generator(java.io.File metaModel, java.io.File dir, java.io.File statusPath) {
        this.metaModel = metaModel;
        this.dir = dir;
        this.statusPath = statusPath;
    }

    public void execute() throws Exception {
        validateParams();

        try {
            begin();

            Workspace workspace = new Workspace(dir, statusPath);
            // Runs before build and generate, so the clearing happens before any new file is
            // produced.
            workspace.clearGeneratedFiles();

            // Subclasses create their folders and files here; each File constructor registers
            // itself with its folder, which is how it reaches the tree.
            build(metaModel, workspace);

            workspace.generate();

            end(workspace);

            // Runs after end has written the generated-file record and printed the file and line
            // counts.
            workspace.reportModifiedFiles();
        } catch (Exception e) {
            e.printStackTrace();
            // The original exception becomes the cause of the new one, after its stack trace has
            // been printed.
            throw new Exception(e);
        }
    }

    protected void validateParams() throws Exception {
        if (metaModel == null) {
            throw new Exception("metamodel attribute must be set!");
        }

        // Only the metamodel must already exist; the target directory is checked for null only.
        if (!metaModel.exists()) {
            throw new Exception(metaModel + " doesn't exist!");
        }

        if (dir == null) {
            throw new Exception("dir attribute must be set!");
        }
    }

    protected void begin() throws Exception {
        System.out.println("Generating code from metamodel: " + metaModel.getName());
        System.out.println("Destination: " + dir.getCanonicalPath());

        if (statusPath != null) {
            System.out.println("Status: " + statusPath.getCanonicalPath());
        }
    }

    protected void end(Workspace workspace) throws Exception {
        workspace.writeGeneratedFiles();
        System.out.println("Generated: " + workspace.getFilesCount() +
                " files with total of " + workspace.getLinesCount() + " lines.");
    }

    protected abstract void build(java.io.File metaModel, Workspace workspace) throws Exception;
}
