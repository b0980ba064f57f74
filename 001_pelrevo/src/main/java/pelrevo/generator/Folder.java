package pelrevo.generator;

import pelrevo.util.PrintWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * Folder containing generated files and sub-folders.
 */
public class Folder {
    private final Folder parent;
    private final String name;
    private List<Folder> subFolders;
    private List<File> files;
    private boolean generated;

    /**
     * Every folder but the root needs a parent and adds itself to that parent's sub-folders.
     */
    public Folder(Folder parent, String name) {
        if (parent == null) {
            throw new IllegalArgumentException("Parent folder can't be null");
        }

        this.parent = parent;
        this.name = name;

        parent.add(this);
    }

    /**
     * Root constructor with no parent or name. Without an override, createDir and createWriter
     * throw NullPointerException on such a folder.
     */
    Folder() {
        parent = null;
        name = null;
    }

    /**
     * Gets the folder name.
     *
     * @return Folder name.
     */
    public final String getName() {
        return name;
    }

    final Folder getRootFolder() {
        return parent != null ? parent.getRootFolder() : this;
    }

    /**
     * Get parent folder.
     *
     * @return Parent.
     */
    final Folder getParent() {
        return parent;
    }

    final void generate() throws Exception {
        // The flag makes repeat calls do nothing. Sub-folders are generated before this folder's
        // own files.
        if (!generated) {
            generated = true;

            if (subFolders != null) {
                for (Folder folder : subFolders) {
                    folder.generate();
                }
            }

            if (files != null) {
                for (File file : files) {
                    file.generate();
                }
            }
        }
    }

    /**
     * Add a sub-folder.
     *
     * @param folder Sub-folder to add.
     */
    final void add(Folder folder) {
        if (subFolders == null) {
            subFolders = new ArrayList<>();
        }

        subFolders.add(folder);
    }

    /**
     * Add a file to the file list.
     *
     * @param file File to add.
     */
    final void add(File file) {
        if (files == null) {
            files = new ArrayList<>();
        }

        files.add(file);
    }

    /**
     * Create file directory if non-exist
     *
     * @param path Relative path in case of source folder.
     * @throws Exception In case of IO error.
     */
    void createDir(String path) throws Exception {
        // Passes the request up the chain, adding this folder's name in front at each level.
        parent.createDir(getPath(path));
    }

    /**
     * Create a print writer to write the content to.
     *
     * @param path      Relative path in case of source folder.
     * @param file      File name.
     * @param readOnly  Read only flag.
     * @return Print writer, or null if nothing is to be written.
     * @throws Exception In case of IO error.
     */
    PrintWriter createWriter(String path, String file, boolean readOnly) throws Exception {
        return parent.createWriter(getPath(path), file, readOnly);
    }

    private String getPath(String path) {
        // Folder "sub" with path "a/b" gives "sub/a/b". A null or empty path gives just "sub".
        return path != null && path.length() > 0 ? name + '/' + path : name;
    }
}
