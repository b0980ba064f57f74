package pelrevo.generator;

import pelrevo.util.PrintWriter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

/**
 * Root folder of the generated files: the destination directory.
 *
 * <pre>
 * Read-only files are the generator's: written on every run, replaced only when their text
 * changes, and left read-only on disk. Other files are the user's once they exist: never
 * overwritten.
 * </pre>
 */
public class Workspace extends Folder {
    private static final String STATUS_FILE = "generated-files.xml";

    private final java.io.File dir;
    private final java.io.File statusPath;
    private String copyRight;
    /**
     * Files generated in this run, in generation order.
     */
    private final List<GeneratedFile> generatedFiles = new ArrayList<>();

    public Workspace(java.io.File dir, java.io.File statusPath) {
        this.dir = dir;
        this.statusPath = statusPath;
    }

    public String getCopyRight() {
        return copyRight;
    }

    public void setCopyRight(String copyRight) {
        this.copyRight = copyRight;
    }

    @Override
    void createDir(String path) throws Exception {
        java.io.File folder = new java.io.File(dir, path);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Can't create directory: " + folder);
        }
    }

    /**
     * The text is kept in memory and saved when the writer is closed.
     */
    @Override
    PrintWriter createWriter(String path, String file, boolean readOnly) throws Exception {
        // File.generate and Folder always hand on a path, "" for the destination itself.
        String relativePath = path.length() > 0 ? path + '/' + file : file;
        java.io.File target = new java.io.File(dir, relativePath);

        // A user's file that exists is left alone.
        if (!readOnly && target.exists()) {
            return null;
        }

        createDir(path);
        StringWriter text = new StringWriter();
        return new PrintWriter(text) {
            @Override
            public void close() {
                super.close();
                try {
                    save(relativePath, target, readOnly, text.toString(), getLinesCount());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }

    private void save(String relativePath, java.io.File target, boolean readOnly, String text, int lines)
            throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        boolean modified = !target.exists() || !Arrays.equals(bytes, Files.readAllBytes(target.toPath()));

        if (modified) {
            target.setWritable(true);
            Files.write(target.toPath(), bytes);
        }

        if (readOnly) {
            target.setReadOnly();
        }

        generatedFiles.add(new GeneratedFile(relativePath, lines, modified));
    }

    /**
     * Empties the record of this run.
     */
    public void clearGeneratedFiles() {
        generatedFiles.clear();
    }

    /**
     * Writes the status file: every file generated in this run, marking those that changed.
     */
    public void writeGeneratedFiles() throws Exception {
        if (statusPath == null) {
            return;
        }

        java.io.File status = statusPath.isDirectory() ? new java.io.File(statusPath, STATUS_FILE) : statusPath;
        if (status.getParentFile() != null) {
            status.getParentFile().mkdirs();
        }

        try (Writer writer = new OutputStreamWriter(new FileOutputStream(status), StandardCharsets.UTF_8)) {
            XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(writer);
            xml.writeStartDocument("UTF-8", "1.0");
            xml.writeCharacters("\n");
            xml.writeStartElement("generated-files");
            for (GeneratedFile file : generatedFiles) {
                xml.writeCharacters("\n  ");
                xml.writeEmptyElement("file");
                xml.writeAttribute("path", file.path);
                xml.writeAttribute("modified", String.valueOf(file.modified));
            }
            xml.writeCharacters("\n");
            xml.writeEndElement();
            xml.writeCharacters("\n");
            xml.writeEndDocument();
            xml.close();
        }
    }

    public int getFilesCount() {
        return generatedFiles.size();
    }

    public int getLinesCount() {
        int lines = 0;
        for (GeneratedFile file : generatedFiles) {
            lines += file.lines;
        }
        return lines;
    }

    /**
     * Prints one line per file that this run created or changed.
     */
    public void reportModifiedFiles() {
        for (GeneratedFile file : generatedFiles) {
            if (file.modified) {
                System.out.println("Modified: " + file.path);
            }
        }
    }

    private static class GeneratedFile {
        final String path;
        final int lines;
        final boolean modified;

        GeneratedFile(String path, int lines, boolean modified) {
            this.path = path;
            this.lines = lines;
            this.modified = modified;
        }
    }
}
