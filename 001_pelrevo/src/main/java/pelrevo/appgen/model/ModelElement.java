/*
 * Base class of the model tree: parse maps each XML tag to a model class, and every element
 * derives C# names from its kebab-case id. Names come from toCamelCase, which lowercases the id,
 * splits on hyphens and capitalizes the parts, upper-casing any part listed in the static
 * abbreviation table set by init. Package names join the enclosing App's package attribute with
 * camel-cased segments, so getApp must find an app element above any element asking for one.
 * getType and getTypeImport read the same type notation (trailing ?, [], (), {}, generic <...>
 * arguments and dotted namespaces) into a C# type name and the namespaces it needs.
 */
package pelrevo.appgen.model;

import pelrevo.util.XMLElement;

import java.io.File;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Represents Model Element.
 */
public class ModelElement extends XMLElement implements Constants {
  protected static final String A_ID = "id";

  private static final String A_NAME = "name";

  protected ModelElement(Factory factory, Element element) {
    super(factory, element);
  }

  // #region Parsing

  public static ModelElement parse(File metaModel) throws Exception {
    // Unlisted tags, including groups such as modules, become plain ModelElement; every product of
    // the factory is a ModelElement, which allows the cast of the root.
    return (ModelElement) XMLElement.parseFile(metaModel, new Factory() {
      protected XMLElement create(Element element) {
        String type = element.getTagName();
        if ("solution".equals(type)) {
          return new Solution(this, element);
        }
        if (App.TAG.equals(type)) {
          return new App(this, element);
        }
        if (Library.TAG.equals(type)) {
          return new Library(this, element);
        }
        if ("module".equals(type)) {
          return new Module(this, element);
        }
        if ("service".equals(type)) {
          return new Service(this, element);
        }

        if ("repository".equals(type)) {
          return new Repository(this, element);
        }

        if ("operation".equals(type)) {
          return new Operation(this, element);
        }
        if ("param".equals(type)) {
          return new Parameter(this, element);
        }
        if ("type".equals(type)) {
          return new Type(this, element);
        }
        if (Enum.TAG.equals(type)) {
          return new Enum(this, element);
        }

        if (ModelException.TAG.equals(type)) {
          return new ModelException(this, element);
        }

        if (Field.TAG.equals(type)) {
          return new Field(this, element);
        }
        return new ModelElement(this, element);
      }
    });
  }

  // #endregion

  // #region Identification (Name, Path, ...)

  public String id() {
    return getAttribute(A_ID);
  }

  /**
   * Gets the model element name.
   * 
   * @return The model element name.
   */
  public String name() {
    // Falls back to the id, so the result is null only when both attributes are missing.
    String name = getAttribute(A_NAME);
    return name != null ? name : id();
  }

  public String docName() {
    String id = id();
    // Title-style words: id order-item gives Order Item, and a missing id gives an empty string;
    // displayName computes the same.
    return id != null ? toCamelCase(id, false, true) : "";
  }

  public String description() {
    String comment = getComment();
    // Only an XML comment starting with '-' counts as a description; e.g. "- first line\n
    // second" becomes "first line\nsecond".
    return comment != null && comment.charAt(0) == '-' ? desc(comment.substring(1)) : "";
  }

  private final static String NEW_LINE = "(\r\n|\r|\n)";

  private static String desc(String desc) {
    // Normalizes CR/LF variants to \n, drops the spaces that start each following line, and
    // removes a backslash right after a newline.
    return desc != null
        ? desc.trim().replaceAll(NEW_LINE, "\n").replaceAll("\n[ ]*", "\n").replace("\n\\", "\n")
        : null;
  }

  public String className() {
    return className(id());
  }

  public String displayName() {
    String id = id();
    return id != null ? toCamelCase(id, false, true) : "";
  }

  /**
   * Gets the method name.
   */
  public String methodName() {
    return methodName(id());
  }

  /**
   * Gets the member name.
   */
  public String memberName() {
    return memberName(id());
  }

  /**
   * Gets the file name.
   */
  public String fileName() {
    return fileName(id());
  }

  /**
   * Gets the package name.
   */
  protected String packageName(String id) {
    // e.g. app package My.App with id api gives My.App.Api.
    String appPkg = getApp().pkg();
    return appPkg + "." + toCamelCase(id);
  }

  protected final String packageName(String id, String prefix) {
    String appPkg = getApp().pkg();
    // e.g. prefix services and id order-item give My.App.Services.OrderItem; a null id stops at
    // My.App.Services.
    return appPkg + "." + toCamelCase(prefix) + (id != null ? "." + toCamelCase(id) : "");
  }

  protected final static String packagePath(String id, String prefix) {
    // Same segments joined by '/' without the app package, e.g. Services/OrderItem.
    return toCamelCase(prefix) + (id != null ? "/" + toCamelCase(id) : "");
  }

  protected static String className(String id) {
    return toCamelCase(id);
  }

  protected static String methodName(String id) {
    return toCamelCase(id);
  }

  public static String memberName(String id) {
    // Lower camel case: order-item gives orderItem.
    return toLowerCamelCase(id);
  }

  protected static String fileName(String id) {
    // Returned unchanged, keeping the kebab-case id.
    return id;
  }

  // #endregion

  // #region Tree Navigation

  public App getApp() {
    // An App answers itself; any other element looks up the enclosing app element by tag, which
    // packageName depends on.
    return (App) (this instanceof App ? this : getParent(App.TAG));
  }

  protected ModelElement findById(String tag, String id) {
    return findById(null, tag, id);
  }

  protected ModelElement findById(String parent, String tag, String id) {
    try {
      // With a parent tag the search starts at that ancestor, otherwise at this element; the
      // trimmed id is matched against the id attribute of any descendant with the tag, and a null
      // id or missing root gives null.
      ModelElement root = parent != null ? (ModelElement) getParent(parent) : this;
      return id != null && root != null
          ? (ModelElement) root.findElement(".//" + tag + "[@" + A_ID + "='" + id.trim() + "']")
          : null;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  // #endregion

  // #region Supporting Functions.

  private static String[] ABBR = new String[] {};

  protected static void init(String[] abbreviations) {
    // Static, so the new table applies to all later name building for every element.
    ABBR = abbreviations;
  }

  public static String toCamelCase(String id) {
    return toCamelCase(id, false);
  }

  private static String toLowerCamelCase(String id) {
    return toCamelCase(id, true);
  }

  private static String toCamelCase(String id, boolean lowerFirst) {
    return toCamelCase(id, lowerFirst, false);
  }

  private static String toCamelCase(String id, boolean lowerFirst, boolean separateWords) {
    if (id == null)
      return "";

    // Lowercasing first means input case never matters, and abbreviation entries match only if
    // written in lowercase.
    id = id.toLowerCase();
    if (!id.contains("-")) {
      return lowerFirst ? id : capitalize(id);
    }

    String[] parts = id.split("-");
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < parts.length; i++) {
      if (i == 0) {
        // With lowerFirst the first part is left as is, so with abbreviation api, api-key gives
        // apiKey as a member name but APIKey as a class name.
        buffer.append(lowerFirst ? parts[i] : capitalize(parts[i]));
      } else {
        buffer.append(separateWords ? " " : "");
        buffer.append(capitalize(parts[i]));
      }
    }

    return buffer.toString();
  }

  private static String capitalize(String value) {
    for (String abr : ABBR)
      if (value.equals(abr)) {
        return abr.toUpperCase();
      }

    // Upper-cases only the first letter; the rest is already lowercase from the earlier
    // toLowerCase.
    return value.substring(0, 1).toUpperCase() + value.substring(1);
  }

  private final static String[] PRIMITIVE_TYPES = { "bool", "byte", "sbyte", "char", "decimal", "double", "float", "int",
      "uint", "long", "ulong", "object", "short", "ushort", "string", "void", };

  private static boolean isPrimitive(String type) {
    // Strips one [] only, so int[] counts as primitive; getType removes ?, () and {} before
    // calling this.
    type = type.endsWith("[]") ? type.substring(0, type.length() - 2) : type;
    for (String t : PRIMITIVE_TYPES)
      if (t.equals(type)) {
        return true;
      }

    return false;
  }

  /**
   * Maps a model type to its C# type name.
   */
  protected String getType(String type) {
    // A bare file type maps to FileData before any suffix handling; file inside an array, list or
    // generic is caught by the check further down.
    if ("file".equalsIgnoreCase(type)) {
      return "FileData";
    }

    // The outer ? is stripped first, so in order-item()? it makes the whole List<OrderItem>
    // nullable.
    boolean isOptional = type.endsWith("?");
    type = isOptional ? type.substring(0, type.length() - 1) : type;
    boolean isArray = type.endsWith("[]");
    boolean isList = type.endsWith("()");
    boolean isEnumerable = type.endsWith("{}");
    // All three collection suffixes are two characters long, hence the shared substring.
    type = !isArray && !isList && !isEnumerable ? type : type.substring(0, type.length() - 2);
    String generic = null;
    if (type.endsWith(">")) {
      // Arguments are split on commas and each is mapped recursively, then rejoined with ", ".
      String[] genericTypes = type.substring(type.indexOf('<') + 1, type.length() - 1).split(",");
      type = type.substring(0, type.indexOf('<'));
      generic = "<";
      int i = 0;
      for (String t : genericTypes) {
        if (i++ != 0)
          generic += ", ";
        generic += getType(t.trim());
      }

      generic += ">";
    }

    // A ? before the collection suffix belongs to the element: int?[] gives int?[].
    boolean isBaseOptional = type.endsWith("?");
    type = isBaseOptional ? type.substring(0, type.length() - 1) : type;
    int index = type.lastIndexOf('.');
    // Only the last dotted segment is kept; the namespace is supplied by getTypeImport instead.
    type = index != -1 ? type.substring(index + 1) : type;

    // Primitives keep their C# keyword, file becomes FileData only when unqualified, and anything
    // else is camel-cased, e.g. order-item to OrderItem.
    type = isPrimitive(type) ? type : "file".equalsIgnoreCase(type) && index == -1 ? "FileData" : toCamelCase(type);

    // The generic arguments belong to the element, e.g. "dictionary<string,int>()" gives
    // "List<Dictionary<string, int>>".
    type = generic != null ? type + generic : type;
    type = isBaseOptional ? type + "?" : type;
    type = isArray ? type + "[]"
        : isList ? "List<" + type + ">"
            : isEnumerable ? "IEnumerable<" + type + ">"
                : type;

    type = isOptional ? type + "?" : type;

    return type;
  }

  /**
   * Collects the namespaces needed by a model type.
   */
  protected void getTypeImport(String type, Set<String> imports) {
    type = type.endsWith("?") ? type.substring(0, type.length() - 1) : type;

    // Collections from () and {} need System.Collections.Generic; arrays need no import.
    if (type.endsWith("()") || type.endsWith("{}"))
      imports.add("System.Collections.Generic");

    type = !type.endsWith("[]") && !type.endsWith("()") && !type.endsWith("{}") ? type
        : type.substring(0, type.length() - 2);
    if (type.endsWith(">")) {
      String[] genericTypes = type.substring(type.indexOf('<') + 1, type.length() - 1).split(",");
      type = type.substring(0, type.indexOf('<'));
      for (String t : genericTypes) {
        // Generic arguments add their own imports recursively into the same set.
        getTypeImport(t.trim(), imports);
      }
    }

    type = type.endsWith("?") ? type.substring(0, type.length() - 1) : type;
    if ("file".equalsIgnoreCase(type)) {
      // FileData is generated in the services layer (see AppGen), so file types import the
      // services namespace.
      imports.add(getApp().pkg(Layer.SERVICES));
    }

    int index = type.lastIndexOf('.');
    // A dotted type imports its prefix unchanged, e.g. my.ns.item() adds
    // System.Collections.Generic and my.ns; the set discards duplicates.
    if (index != -1)
      imports.add(type.substring(0, index));
  }

  // #endregion

}
