/*
 * Generates a TypeScript test script named after the app id that walks the app's modules, services
 * and operations and emits nested module, service and operation calls to helpers imported from
 * './util'. Each operation that is not a command becomes one operation call with its URI; when it
 * has parameters, one argument object holds the route values, a _query object and an empty _body
 * placeholder. The Parameters class sorts parameters into those groups, and parameter renders each
 * one with a placeholder value, wrapping optional ones in block comments. Operation names are
 * numbered per service when they repeat.
 */
package pelrevo.appgen.templates.test;

import pelrevo.appgen.model.App;
import pelrevo.appgen.model.Module;
import pelrevo.appgen.model.Operation;
import pelrevo.appgen.model.Parameter;
import pelrevo.appgen.model.Service;
import pelrevo.generator.File;
import pelrevo.generator.Folder;
import pelrevo.util.PrintWriter;

import java.util.ArrayList;
import java.util.HashMap;

public final class Test extends File {
    private final App app;

    public Test(Folder parent, App app) {
        // Not read-only, and placed under src relative to the parent folder, since File's default
        // base directory is empty.
        super(parent, "src", app.id() + ".test.ts", false);
        this.app = app;
    }

    @Override
    protected void generate(PrintWriter out) throws Exception {
        out.println("/*");
        out.println(" * Copyright (c) 2020-present ExampleCo. All Rights Reserved.");
        out.println(" *");
        out.println(" * Licensed Material - Property of ExampleCo.");
        out.println(" */");
        out.println();
        out.println("import { app, module, service, operation } from './util'");
        out.println();
        out.print("app('");
        out.print(app.id());
        out.println("', async ctx => {");

        for (Module module : app.getModules()) {
            out.println();
            out.print("  module(ctx, '");
            out.print(module.name());
            out.println("', ctx => {");

            for (Service service : module.getServices()) {
                // Created fresh for each service, so names are numbered only within one service;
                // the same name in two services keeps its plain form in both.
                HashMap<String, Integer> operationNames = new HashMap<>();

                out.println();
                out.print("    service(ctx, '");
                out.print(service.name());
                out.println("', ctx => {");

                for (Operation op : service.getOperations()) {
                    // Each indent is paired with an unIndent of the same amount, so the nesting
                    // level returns to the service level before the closing "})" line.
                    out.indent(6);

                    // The name is taken before generateTest drops command operations, so a skipped
                    // command still counts and a later query with the same name gets a numbered
                    // suffix.
                    generateTest(op, getOpName(operationNames, op.name()), out);

                    out.unIndent(6);
                }

                out.println("    })");
            }

            out.println("  })");
        }

        out.println("})");
    }

    private void generateTest(Operation op, String opName, PrintWriter out) throws Exception {
        // Command operations produce no output at all; the type comparison ignores case.
        if ("command".equalsIgnoreCase(op.type())) {
            return;
        }

        if (op.getParameters().size() > 0) {
            Parameters params = new Parameters(op);

            // i counts the entries written at the current object level and decides whether a
            // separator is needed. It is reset to 0 inside _query, so after that block it holds
            // the query count, which is at least 1 and forces the comma before _body.
            int i = 0;
            out.print("operation(ctx, '");
            out.print(opName);
            out.print("', '/");
            out.print(op.uri());
            out.println("', [");
            out.print("  { ");

            for (Parameter p : params.routeParams) {
                out.print(parameter(p, i++ > 0));
            }

            if (params.queryParams.size() > 0) {
                if (i++ > 0) {
                    out.print(", ");
                }
                i = 0;
                out.print("_query: { ");

                for (Parameter p : params.queryParams) {
                    out.print(parameter(p, i++ > 0));
                }

                if (i > 0) {
                    out.print(" ");
                }
                out.print("} ");
            }

            // Body content is never rendered; the argument always gets an empty object as a
            // placeholder.
            if (params.bodyParam != null) {
                if (i++ > 0) {
                    out.print(", ");
                }
                out.print("_body: {} ");
            }

            if (i > 0) {
                out.print(" ");
            }

            out.println("}");
            out.println("])");
        } else {
            out.print("operation(ctx, '");
            out.print(opName);
            out.print("', '/");
            out.print(op.uri());
            out.println("')");
        }
    }

    private static String parameter(Parameter p, boolean prefix) {
        String defaultVal = p.defaultVal();
        boolean optional = defaultVal != null || p.type().endsWith("?");

        StringBuilder sb = new StringBuilder();

        if (prefix) {
            sb.append(" ");
        }

        if (optional) {
            sb.append(prefix ? "/*" : "/* ");
        }
        if (prefix) {
            sb.append(", ");
        }

        sb.append(p.name());
        sb.append(": ");

        if (defaultVal != null) {
            sb.append(defaultVal);
        } else {
            // Without a default, a type-based placeholder is used; an unlisted type is written as
            // its own name in quotes, for example type Guid gives 'Guid'.
            switch (p.type()) {
                case "string":
                    sb.append("'0'");
                    break;
                case "string[]":
                    sb.append("['0']");
                    break;
                case "int":
                    sb.append("0");
                    break;
                case "int?":
                    sb.append("0");
                    break;
                case "int[]":
                    sb.append("[0]");
                    break;
                case "decimal":
                    sb.append("0.0");
                    break;
                case "bool":
                    sb.append("false");
                    break;
                default:
                    sb.append("'" + p.type() + "'");
                    break;
            }
        }

        if (optional) {
            sb.append(" */");
        }

        return sb.toString();
    }

    private static String parameterValue(Parameter p) {
        String defaultVal = p.defaultVal();
        if (defaultVal != null) {
            return defaultVal + " /* default " + p.type() + " */";
        }

        switch (p.type()) {
            case "string":
                return "''";
            case "string[]":
                return "['']";
            case "int":
                return "0";
            case "int?":
                return "0 /* optional */";
            case "int[]":
                return "[0]";
            case "decimal":
                return "0.0";
            case "bool":
                return "false";
            default:
                return "'' /* " + p.type() + " */";
        }
    }

    /**
     * The first occurrence keeps its name and stores count 1; each repeat increments the count,
     * appends it and prints a warning to stderr. For example, get, get, get become get, get2,
     * get3.
     */
    private String getOpName(HashMap<String, Integer> operationNames, String name) {
        Integer count = operationNames.get(name);
        if (count == null) {
            operationNames.put(name, 1);
            return name;
        }

        System.err.println(">>> Duplicate operation name: " + name);
        operationNames.put(name, ++count);
        return name + count;
    }

    /**
     * Splits an operation's parameters into route, query and body groups, keeping their declared
     * order within each list.
     */
    private static class Parameters {
        ArrayList<Parameter> queryParams = new ArrayList<>();
        ArrayList<Parameter> routeParams = new ArrayList<>();
        Parameter bodyParam = null;

        Parameters(Operation op) {
            String uri = op.uri();
            boolean hasRouteParams = uri.indexOf('{') != -1;

            for (Parameter p : op.getParameters()) {
                // An explicit binding source wins. Otherwise a parameter whose name appears as a
                // {name} placeholder in the URI is a route value and any other is a query value;
                // for example, with "orders/{id}", id goes to the route and filter to the query.
                // If several parameters are FromBody, the last one is kept.
                if ("FromBody".equals(p.from())) {
                    bodyParam = p;
                } else if ("FromRoute".equals(p.from())) {
                    routeParams.add(p);
                } else if ("FromQuery".equals(p.from())) {
                    queryParams.add(p);
                } else if (hasRouteParams && uri.indexOf("{" + p.name() + "}") != -1) {
                    routeParams.add(p);
                } else {
                    queryParams.add(p);
                }
            }
        }
    }
}
