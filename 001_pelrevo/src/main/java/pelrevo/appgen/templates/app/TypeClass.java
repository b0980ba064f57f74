/*
 * Emits a public C# class with an empty body for one model type of a module, preceded by the
 * type's description as a doc comment and followed, when the type names a base, by an inheritance
 * clause.
 */
package pelrevo.appgen.templates.app;

import pelrevo.appgen.model.App;
import pelrevo.appgen.model.Module;
import pelrevo.appgen.model.Type;
import pelrevo.generator.CSClass;
import pelrevo.generator.Folder;
import pelrevo.util.PrintWriter;

public final class TypeClass extends CSClass
{
	private final Type type;
    
	public TypeClass(Folder folder, App app, Module module, Type type)
    {
        super(folder, type.pkg(module), type.className(), type.path(module), false);

        this.type = type;
    }

    @Override
    protected void generate(PrintWriter out) throws Exception
    {	
        out.indent(4);
        csDoc(type.description(), out);
        out.unIndent(4);

        out.print("    public class ");
        out.print(name());
		// A null base ends the line right after the name; a base of Entity prints " : Entity".
		out.println(type.base() != null ? " : " + type.base() : "");
        out.println("    {");
        
        out.println("    }");
    }
}
