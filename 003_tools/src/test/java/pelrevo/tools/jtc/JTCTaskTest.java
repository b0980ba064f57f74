/*
 * Runs JTCTask inside a fresh Ant project over a temporary source tree. Each .jtemplate file
 * becomes a .java file at the same relative path under the destination, and other files are not
 * copied. A target that is newer than its source is left alone. A template whose expression is
 * never closed makes the task throw BuildException.
 */
package pelrevo.tools.jtc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path.PathElement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Ant task, run in an Ant project.
 */
class JTCTaskTest {

	/**
	 * The helper creates any missing parent folders, writes the text as UTF-8 and backdates the
	 * file.
	 */
	private static void write(Path file, String text) throws Exception {
		Files.createDirectories(file.getParent());
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
		// older than anything the task writes
		file.toFile().setLastModified(System.currentTimeMillis() - 60000);
	}

	private static void execute(Path src, Path dest) {
		Project project = new Project();
		// The project is initialised before the task is attached to it, so the task runs in a
		// set-up Ant project.
		project.init();
		JTCTask task = new JTCTask();
		task.setProject(project);
		// The source directory is passed as an Ant Path holding a single location element.
		org.apache.tools.ant.types.Path srcdir = new org.apache.tools.ant.types.Path(project);
		PathElement element = srcdir.createPathElement();
		element.setLocation(src.toFile());
		task.setSrcdir(srcdir);
		task.setDestdir(dest.toFile());
		// Only names that match *.jtemplate are converted.
		task.setPattern("*.jtemplate");
		task.execute();
	}

	@Test
	void convertsTheTreeAndSkipsUpToDateTargets(@TempDir Path dir) throws Exception {
		write(dir.resolve("src/a/b/Page.jtemplate"), "<@template(out)>\nHi <%= name %>\n</@template>\n");
		write(dir.resolve("src/a/notes.txt"), "not a template\n");
		execute(dir.resolve("src"), dir.resolve("out"));

		File page = dir.resolve("out/a/b/Page.java").toFile();
		assertTrue(new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8)
				.contains("out.print(\"Hi \");out.println(name);"));
		// out/a contains only the b folder, which shows that notes.txt was not copied.
		assertArrayEquals(new String[] { "b" }, dir.resolve("out/a").toFile().list());

		// The hand-written target is now newer than its backdated source, so the second run must
		// skip it and keep "kept".
		Files.write(page.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
		execute(dir.resolve("src"), dir.resolve("out"));
		assertEquals("kept", new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	void brokenTemplateFailsTheBuild(@TempDir Path dir) throws Exception {
		// The expression opened on the second line is never closed.
		write(dir.resolve("src/Bad.jtemplate"), "<@template(out)>\n<%= name\n</@template>\n");
		assertThrows(BuildException.class, () -> execute(dir.resolve("src"), dir.resolve("out")));
	}
}
