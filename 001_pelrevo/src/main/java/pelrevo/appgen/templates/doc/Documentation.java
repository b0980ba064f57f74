/*
 * Writes one standalone HTML page, named after the solution, that shows the solution as a
 * collapsible tree of applications, modules, services and HTTP operations. `generate` emits the
 * stylesheet and the `toggel` script inline, then `renderSolution` walks the model. Each level is
 * drawn by `renderTreeNode`, which takes a callback that draws that node's children inside its
 * `dd`. The `id` counter is shared by every node, so each `dl` gets a distinct element id that its
 * own click handler refers to.
 */
package pelrevo.appgen.templates.doc;

import pelrevo.appgen.model.App;
import pelrevo.appgen.model.Module;
import pelrevo.appgen.model.Operation;
import pelrevo.appgen.model.Service;
import pelrevo.appgen.model.Solution;
import pelrevo.generator.File;
import pelrevo.generator.Folder;
import pelrevo.util.PrintWriter;

public final class Documentation extends File {

    /**
     * Model whose tree is drawn; its name also gives the output file name.
     */
    private final Solution solution;

    /**
     * Shared by all `renderTreeNode` calls. It starts at 1 and each node takes the next value, so
     * ids are unique within the page.
     */
    private int id = 1;

    public Documentation(Folder folder, Solution solution) {
        // The output file is `<solution name>.html`, with an empty sub-path.
        super(folder, "", solution.name() + ".html", true);
        this.solution = solution;
    }

    @Override
    protected void generate(PrintWriter out) throws Exception {

        // Styles and script are written inline, so the page needs no other files to collapse and
        // expand.
        out.println("<!DOCTYPE html>");
        out.println("<html>");
        out.println("<head>");
        out.println("<meta charset=\"UTF-8\">");
        out.print("<title>");
        out.print(solution.name());
        out.println(" specifications</title>");
        out.println("<style>");
        out.println("body {");
        out.println("  //margin: 0 20px 0 20px;");
        out.println("  min-width: 1000px;");
        out.println("}");
        out.println();
        out.println("dl, dt, dd {");
        out.println("  margin: 0px;");
        out.println("  padding: 0px;");
        out.println("  display: block;");
        out.println("}");
        out.println();
        out.println("dl {");
        out.println("  padding-left: 0;");
        out.println("}");
        out.println();
        out.println("dl dl {");
        out.println("  padding-left: 10px;");
        out.println("}");
        out.println();
        out.println("dd {");
        out.println("  margin-left: 9px;");
        out.println("  border-left: 1px solid #EEE;");
        out.println("}");
        out.println();
        out.println("dt:hover {");
        out.println("  //background-color: highlight;");
        out.println("}");
        out.println();
        out.println(".operation-container {");
        out.println("  margin: 0 0 15px;");
        out.println("  padding: 5px;");
        out.println("  border: 1px solid #000;");
        out.println("  border-radius: 4px;");
        out.println("  box-shadow: 0 0 3px rgba(0,0,0,.19);");
        out.println("}");
        out.println();
        out.println(".operation-container.get {");
        out.println("  border-color: #61affe;");
        out.println("  background: rgba(97,175,254,.1);");
        out.println("}");
        out.println();
        out.println(".operation-container.put {");
        out.println("  border-color: #fca130;");
        out.println("  background: rgba(252,161,48,.1);");
        out.println("}");
        out.println();
        out.println(".operation-container.delete {");
        out.println("  border-color: #f93e3e;");
        out.println("  background: rgba(249,62,62,.1);");
        out.println("}");
        out.println();
        out.println(".operation-container.post {");
        out.println("  border-color: #49cc90;");
        out.println("  background: rgba(73,204,144,.1);");
        out.println("}");
        out.println();
        out.println(".method {");
        out.println("  display: inline-block;");
        out.println("  font-size: 14px;");
        out.println("  font-weight: 700;");
        out.println("  min-width: 80px;");
        out.println("  padding: 6px 15px;");
        out.println("  text-align: center;");
        out.println("  border-radius: 3px;");
        out.println("  background: #000;");
        out.println("  text-shadow: 0 1px 0 rgba(0,0,0,.1);");
        out.println("  font-family: sans-serif;");
        out.println("  color: #fff;");
        out.println("}");
        out.println();
        out.println(".method.get    { background: #61affe; }");
        out.println(".method.put    { background: #fca130; }");
        out.println(".method.delete { background: #f93e3e; }");
        out.println(".method.post   { background: #49cc90; }");
        out.println();
        out.println(".uri {");
        out.println("  //font-size: 16px;");
        out.println("  align-items: center;");
        out.println("  word-break: break-word;");
        out.println("  padding: 0 10px;");
        out.println("  font-family: monospace;");
        out.println("  font-weight: 600;");
        out.println("  color: #3b4151;");
        out.println("}");
        out.println();
        out.println(".toggel {");
        out.println("  display: inline-block;");
        out.println("  width: 20px;");
        out.println("  text-align: center;");
        out.println("}");
        out.println();
        // Operation nodes have no children, so their arrow is hidden; their `dt` carries the class
        // "operation".
        out.println(".operation > .toggel { display: none; }");
        out.println();
        // Collapsing works only through CSS: a `dd` is hidden whenever its parent `dl` has the
        // class `closed`.
        out.println("          dd { display: block; }");
        out.println(".closed > dd { display: none;  }");
        out.println();
        // The `::before` glyph changes when the `dl` is closed, so the arrow shows the node's
        // state.
        out.println("          dt > .toggel::before { vertical-align: middle; content: \"\\0025BF\"; }");
        out.println(".closed > dt > .toggel::before { vertical-align: middle; content: \"\\0025B9\"; }");
        out.println();
        // Each level's name gets its own icon glyph, followed by a non-breaking space.
        out.println(".solution    > .name::before { vertical-align: middle; content: \"\\01F397\\0000A0\"; }");
        out.println(".application > .name::before { vertical-align: middle; content: \"\\01F5C3\\0000A0\"; }");
        out.println(".module      > .name::before { vertical-align: middle; content: \"\\01F4C2\\0000A0\"; }");
        out.println(".service     > .name::before { vertical-align: middle; content: \"\\01F4C3\\0000A0\"; }");
        out.println();
        out.println(".solution, .application {");
        out.println("  font-weight: bold;");
        out.println("  //background-color: #eee;");
        out.println("}");
        out.println();
        out.println("</style>");
        out.println("<script type=\"text/javascript\">");
        // `classList.toggle` returns the new state of the clicked `dl`. With Shift held, every
        // nested `dl` is forced to that same state, so the whole subtree opens or closes together.
        out.println("function toggel(id, event) {");
        out.println("    var e = document.getElementById(id);");
        out.println("    var closed = e.classList.toggle('closed');");
        out.println("    if (event.shiftKey) {");
        out.println("        var childs = e.getElementsByTagName(\"dl\")");
        out.println("        for (i = 0; i < childs.length; i++) {");
        out.println("            var child = childs[i]");
        out.println("            child.classList.toggle('closed', closed);");
        out.println("        }");
        out.println("    }");
        out.println("}");
        out.println("</script>");
        out.println("</head>");
        out.println("<body>");

        // The tree inside `body` is indented by 2; `unIndent(2)` must balance this call.
        out.indent(2);
        renderSolution(solution, out);
        out.unIndent(2);

        out.println("</body>");
        out.println("</html>");

    }

    /**
     * The nested lambdas run inside each parent's `dd`, which produces the nesting. Solution and
     * application nodes start open, and module nodes start closed.
     */
    private void renderSolution(Solution solution, PrintWriter out) {
        renderTreeNode(solution.docName(), "solution", "", out, () -> {
            for (App app : solution.getApplications()) {
                renderTreeNode(app.docName(), "application", "", out, () -> {
                    for (Module module : app.getModules()) {
                        // A module with a null id gets no node of its own; its services are placed
                        // directly under the application.
                        if(module.id() == null) {
                            renderServices(module, out);
                            continue;
                        }

                        renderTreeNode(module.docName(), "module", "closed", out, () -> {
                            renderServices(module, out);
                        });
                    }
                });
            }
        });
    }

    /**
     * Services start collapsed, and operations are leaves drawn with an empty renderer. The mode
     * combines the lower-cased HTTP method with fixed classes, e.g. "get operation-container
     * closed", which selects the matching coloured box in the CSS.
     */
    private void renderServices(Module module, PrintWriter out) {
        for (Service service : module.getServices()) {
            renderTreeNode(service.docName(), "service", "closed", out, () -> {
                for (Operation operation : service.getOperations()) {
                    renderTreeNode(operationName(operation), "operation", operation.httpMethodName().toLowerCase() + " operation-container closed", out, () -> {});
                }
            });
        }
    }

    /**
     * Callback that draws a node's children; `renderTreeNode` calls it once, between the `dd`
     * tags.
     */
    interface Renderer {
        void render();
    }

    /**
     * Emits a `dl` with the current id and the `mode` classes, then a `dt` carrying `clazz` and a
     * click handler, then the children. The name is written as-is, so it can carry markup such as
     * the spans built by `operationName`.
     */
    private void renderTreeNode(String name, String clazz, String mode, PrintWriter out, Renderer renderer) {
        out.print("<dl id=\"");
        // The id is printed here without changing it, and `id++` in the handler prints the same
        // value before advancing. Children therefore get larger ids: the solution is 1 and its
        // first application is 2.
        out.print(id);
        out.print("\" class=\"");
        out.print(mode);
        out.println("\">");
        out.print("  <dt class=\"");
        out.print(clazz);
        out.print("\" onClick=\"toggel('");
        out.print(id++);
        out.print("', event)\"><span class='toggel'></span><span class=\"name\">");
        out.print(name);
        out.println("</span></dt>");
        out.println("  <dd>");
        // Children are indented 4 more than their `dl`; the matching `unIndent(4)` restores the
        // level for the closing tags.
        out.indent(4);
        renderer.render();
        out.unIndent(4);
        out.println("  </dd>");
        out.println("</dl>");
    }

    /**
     * For method "Get" and uri "/orders", this returns a span with class 'method get' and text
     * GET, then a non-breaking space, then a span with class 'uri' holding "/orders".
     */
    private String operationName(Operation operation) {
        String method = operation.httpMethodName();
        return "<span class='method " + method.toLowerCase() + "'>" + method.toUpperCase() + "</span>&nbsp;<span class='uri'>" + operation.uri() + "</span>";
    }

    private String toggle(int id) {
        return "<span class='toggel' onClick=\"toggel('" + id + "', event)\"></span>";
    }
}
