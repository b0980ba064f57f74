package pelrevo.generator;

import pelrevo.appgen.model.ModelElement;
import pelrevo.util.PrintWriter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * C# class generator.
 *
 */
public abstract class CSClass extends File {
    /**
     * Import groups in output order: System namespaces first, then Microsoft, then all others,
     * because the empty prefix matches every string. The imported set keeps the final group from
     * repeating the first two.
     */
    private static final String[] PKGS = {"System", "Microsoft", ""};
    private String packageName;
    private String className;
    /**
     * Set as a side effect of name(); postGenerate reports the class if the body never called it.
     */
    private boolean classNameUsed;
    /**
     * Created lazily and null while nothing has been added. Being a sorted set, it keeps the
     * usings alphabetical within each group and collapses duplicates.
     */
    private SortedSet<String> imports;
    private ArrayList<InjectedReference> injections;
    /**
     * Regex matching any line-break style (CRLF, CR or LF), used to normalise or split multi-line
     * text.
     */
    private static final String NEW_LINE = "(\r\n|\r|\n)";

    public CSClass(Folder folder, String packageName, String className, String path, boolean readOnly) {
        // The output file name is the class name plus ".cs"; the path is relative to the src base
        // directory.
        super(folder, path, className + ".cs", readOnly);
        this.packageName = packageName;
        this.className = className;
    }

    /**
     * Get the name of the class.
     *
     * @return The class name.
     */
    @Override
    public final String name() {
        classNameUsed = true;
        return className;
    }

    /**
     * Register an import dependency.
     *
     * @param importStr Import to add.
     */
    protected final void add(String importStr) {
        if (imports == null) {
            imports = new TreeSet<>();
        }
        // Stored in camel-cased form; a name whose first character is already uppercase is kept as
        // given. An empty string fails on charAt(0) in toCamelCase.
        imports.add(toCamelCase(importStr));
    }

    protected final void remove(String importStr) {
        if (imports != null) {
            imports.remove(importStr);
        }
    }

    protected final void inject(String referenceStr) {
        // Expects "Type name" split at the first space, where Type may be qualified with dots:
        // "Foo.Bar.IRepo repo" gives package Foo.Bar, type IRepo and name repo. Input without a
        // space throws IllegalArgumentException.
        int sep = referenceStr.indexOf(' ');
        if (sep == -1) {
            throw new IllegalArgumentException("Invalid reference: " + referenceStr);
        }

        String pkg = null;
        String type = referenceStr.substring(0, sep);
        String name = referenceStr.substring(sep + 1);

        sep = type.lastIndexOf('.');
        if (sep != -1) {
            pkg = type.substring(0, sep);
            type = type.substring(sep + 1);
        }

        inject(pkg, type, name);
    }

    protected final void inject(String pkg, String type, String name) {
        // A qualified type's package becomes a using so the short type name resolves; an
        // unqualified type adds none.
        if (pkg != null) {
            add(pkg);
        }

        if (injections == null) {
            injections = new ArrayList<>();
        }

        // Injection order is kept and duplicates are not merged; this order sets both the field
        // order and the constructor parameter order.
        injections.add(new InjectedReference(type, name));
    }

    /**
     * Write java doc as comment.
     *
     * @param desc Description.
     * @param out  Output.
     */
    protected final void javaDoc(String desc, PrintWriter out) {
        // Trims the text, normalises line breaks, prefixes each continuation line with " * " after
        // dropping its leading spaces, and turns blank lines into <br>. For example, "a\n\nb"
        // becomes "a", " * <br>", " * b".
        if (desc != null && desc.length() > 0) {
            out.println("/**");
            out.print(" * ");
            out.println(desc.trim()
                    .replaceAll(NEW_LINE, "\n")
                    .replaceAll("\n[ ]*", "\n * ")
                    .replaceAll("\n [*] \n", "\n * <br>\n"));
            out.println(" */");
        }
    }

    /**
     * Write CSharp XML doc.
     *
     * @param desc Description.
     * @param out  Output.
     */
    protected final void csDoc(String desc, PrintWriter out) {
        if (desc != null && desc.length() > 0) {
            // The check runs on the untrimmed text, so a description that already opens with
            // <summary> is written without an extra wrapper.
            boolean addSummary = !desc.startsWith("<summary>");

            if (addSummary) {
                out.println("/// <summary>");
            }

            out.print("/// ");
            // Each line of the trimmed text gets its own "/// " prefix.
            out.println(desc.trim()
                    .replaceAll(NEW_LINE, "\n")
                    .replaceAll("\n", "\n/// "));

            if (addSummary) {
                out.println("/// </summary>");
            }
        }
    }

    /**
     * Write multi-line comment.
     *
     * @param comment Comment/description.
     * @param out     Output.
     */
    protected final void multiLineComment(String comment, PrintWriter out) {
        if (comment != null && comment.length() > 0) {
            out.println("/*");
            for (String line : comment.split(NEW_LINE)) {
                out.print(" * ");
                out.println(line);
            }
            out.println(" */");
            out.println();
        }
    }

    /**
     * Log4J logger.
     *
     * @param out Output.
     */
    protected final void logger(PrintWriter out) {
        // Uses the className field directly, so this call does not mark the name as used.
        out.println("private static final Logger logger = Logger.getLogger(" + className + ".class);");
    }

    /**
     * Log4J debug logging.
     *
     * @param method Method name.
     * @param out    Output.
     */
    protected final void debug(String method, PrintWriter out) {
        debug(method, null, out);
    }

    /**
     * Log4J debug logging.
     *
     * @param method Method name.
     * @param params Parameters list separated by comma ','.
     * @param out    Output.
     */
    protected final void debug(String method, String params, PrintWriter out) {
        log("debug", method, params, out);
    }

    /**
     * Log4J info logging.
     *
     * @param method Method name.
     * @param out    Output.
     */
    protected final void info(String method, PrintWriter out) {
        info(method, null, out);
    }

    /**
     * Log4J info logging.
     *
     * @param method Method name.
     * @param params Parameters list separated by comma ','.
     * @param out    Output.
     */
    protected final void info(String method, String params, PrintWriter out) {
        log("info", method, params, out);
    }

    /**
     * Log exit of the method: Log4J debug(method, "complete");
     *
     * @param method Method name.
     * @param out    Output.
     */
    protected final void exit(String method, PrintWriter out) {
        logExit("debug", method, out);
    }

    /**
     * Log4J error logging: logger.error(<method>, <ex>.getMessage());
     *
     * @param method Method name.
     * @param ex     Exception name.
     * @param out    Output.
     */
    protected final void error(String method, String ex, PrintWriter out) {
        // ex is the name of an exception variable in the generated code, so it is written
        // unquoted.
        out.println("logger.error(\"" + method + "\", " + ex + ".getMessage());");
    }

    private void logExit(String level, String method, PrintWriter out) {
        out.println("logger." + level + "(\"" + method + "\", \"complete.\");");
    }

    private void log(String level, String method, String params, PrintWriter out) {
        // Only null params take the plain branch, because split always returns at least one
        // element. "id, name" writes logger.debug("m", "parameters:\n - id = {0}\n - name =
        // {1}\n", id, name), where the \n stays escaped in the output.
        String[] paramList = params != null ? params.split(",") : null;

        if (paramList != null && paramList.length > 0) {
            out.print("logger." + level + "(\"" + method + "\", \"parameters:");

            int i = 0;
            for (String param : paramList) {
                out.print("\\n - ");
                out.print(param.trim());
                out.print(" = {");
                out.print(i++);
                out.print("}");
            }
            out.print("\\n\"");

            for (String param : paramList) {
                out.print(", ");
                out.print(param.trim());
            }

            out.println(");");
        } else {
            out.println("logger." + level + "(\"" + method + "\");");
        }
    }

    @Override
    protected final String getBaseDir() {
        // Fixes src as the base directory, so File.generate joins it with the path given to the
        // constructor.
        return "src";
    }

    @Override
    protected final void preGenerate(PrintWriter out) throws Exception {
        super.preGenerate(out);

        if (getCopyRight() != null) {
            multiLineComment(getCopyRight(), out);
        }

        generateImports(out);

        out.println("namespace " + packageName);
        out.println("{");
    }

    @Override
    protected final void postGenerate(PrintWriter out) throws Exception {
        super.postGenerate(out);

        out.println("}");

        if (!classNameUsed) {
            // Prints a diagnostic only; generation continues.
            System.out.println(">>>>> Error: class name is not used for class: " + className);
        }
    }

    private void generateImports(PrintWriter out) {
        if (imports == null) {
            return;
        }

        boolean appendLine = false;

        HashSet<String> imported = new HashSet<>();

        // An import is skipped if it is the class's own namespace or one that encloses it. A blank
        // line follows the usings only if at least one was written.
        for (String pkg : PKGS) {
            int count = 0;

            for (String importStr : imports) {
                // An import is written only if it is neither the class's namespace nor one that
                // encloses it, it matches the current group's prefix, and it has not been written
                // yet. With namespace App.Api, both App and App.Api are skipped, but App.Ap is
                // written.
                if (importStr != null && !(packageName + ".").startsWith(importStr + ".") && importStr.startsWith(pkg) && !imported.contains(importStr)) {
                    if (appendLine && count == 0) {
                        appendLine = false;
                    }

                    out.println("using " + importStr + ";");
                    imported.add(importStr);
                    appendLine = true;
                    count++;
                }
            }
        }

        if (appendLine) {
            out.println();
        }
    }

    private static String toCamelCase(String id) {
        // Only the first character is checked: "System.Linq" passes through unchanged, and a
        // lowercase id has each dot-separated segment converted by ModelElement.toCamelCase.
        if (Character.isUpperCase(id.charAt(0))) {
            return id;
        }

        if (!id.contains(".")) {
            return ModelElement.toCamelCase(id);
        }

        String[] parts = id.split("\\.");
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                buffer.append('.');
            }
            buffer.append(ModelElement.toCamelCase(parts[i]));
        }

        return buffer.toString();
    }

    protected final void generateStdConstructor(PrintWriter out) throws Exception {
        // inject("ILogger logger") yields "private readonly ILogger _logger;", a constructor
        // taking (ILogger logger) and the assignment "_logger = logger;". Fields, parameters and
        // assignments all follow injection order.
        if (injections != null && injections.size() > 0) {
            for (InjectedReference ref : injections) {
                out.print("private readonly ");
                out.print(ref.type);
                out.print(" _");
                out.print(ref.name);
                out.println(";");
            }

            out.println();

            out.print("public ");
            out.print(name());
            out.print("(");

            int i = 0;
            for (InjectedReference ref : injections) {
                if (i++ > 0) {
                    out.print(", ");
                }

                out.print(ref.type);
                out.print(" ");
                out.print(ref.name);
            }

            out.println(")");

            out.println("{");
            for (InjectedReference ref : injections) {
                out.print("    _");
                out.print(ref.name);
                out.print(" = ");
                out.print(ref.name);
                out.println(";");
            }
            out.println("}");
        } else {
            // With no injections, an empty public parameterless constructor is written. This also
            // calls name(), so the class name counts as used.
            out.print("public ");
            out.print(name());
            out.println("()");
            out.println("{");
            out.println("}");

        }
    }

    private static class InjectedReference {
        String type;
        String name;

        InjectedReference(String type, String name) {
            this.type = type;
            this.name = name;
        }
    }
}
