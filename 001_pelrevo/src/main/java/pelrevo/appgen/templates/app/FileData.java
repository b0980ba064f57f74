/*
 * Emits into the services layer the FileData class, which the controller helpers ReadFile and File
 * use to carry uploads and downloads.
 */
package pelrevo.appgen.templates.app;

import pelrevo.appgen.model.App;
import pelrevo.appgen.model.Layer;
import pelrevo.generator.CSClass;
import pelrevo.generator.Folder;
import pelrevo.util.PrintWriter;

public final class FileData extends CSClass {

	public FileData(Folder folder, App app) {
		super(folder, app.pkg(Layer.SERVICES), "FileData", App.path(Layer.SERVICES), true);
		add("System.IO");
	}

	@Override
	protected void generate(PrintWriter out) throws Exception {
		out.println("    /// <summary>");
		out.println("    /// class to hold file data with file processing function. primairly used for file uploads");
		out.println("    /// </summary>");
		out.print("    public class ");
		out.println(name());
		out.println("    {");
		out.println("        public string FileName { get; set; }");
		out.println("        public byte[] FileContent { get; set; }");
		out.println();
		out.println("        public string WriteFile(string directoryPath)");
		out.println("        {");
		// Path.GetFileName keeps only the last segment of FileName, so a name such as
		// sub/report.pdf is written as report.pdf inside directoryPath; the method returns the
		// full path it wrote.
		out.println("            var fullPath = Path.Combine(directoryPath, Path.GetFileName(FileName));");
		out.println("            File.WriteAllBytes(fullPath, FileContent);");
		out.println();
		out.println("            return fullPath;");
		out.println("        }");
		out.println("    }");
	}
}
