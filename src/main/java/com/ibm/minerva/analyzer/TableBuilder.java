/*
 * Filters each parsed class by where it came from and by the package restrictions, stores the kept
 * ClassNodes by dotted name, and passes their bytes to the call graph builder. write must come
 * after every class has been processed, because the reference table lists only references to other
 * kept classes. For each class it writes a symbol entry (kind, supertypes, fields, method
 * signatures), a sorted reference list and an instrumenter entry naming its methods. The call
 * graph, when there is one, is written after the tables.
 */
package com.ibm.minerva.analyzer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

/**
 * Collects the classes that the restrictions keep and writes symTable.json, refTable.json and
 * instrumenter-config.json (none under TableBuilderConfiguration.NONE), and hands the kept
 * classes to the call graph builder when one is set.
 */
public class TableBuilder implements ApplicationProcessor {

    private final File outputDir;
    private final TableBuilderConfiguration configuration;
    private final Logger logger;
    /**
     * Keyed by dotted name, so the tables come out in name order; a name seen twice keeps the
     * later class.
     */
    private final Map<String, ClassNode> classes = new TreeMap<>();
    /**
     * Null means no restriction of that kind; the included and excluded sets are set apart and
     * both apply.
     */
    private Set<String> includedPackages;
    private Set<String> excludedPackages;
    private boolean allowAnyLegalClasses;
    private boolean agentOutputStream;
    private CallGraphBuilder callGraphBuilder;

    public TableBuilder(File outputDir, TableBuilderConfiguration configuration, Logger logger) {
        this.outputDir = outputDir;
        this.configuration = configuration;
        this.logger = logger;
    }

    @Override
    public void process(ClassProcessor cp, byte[] b) {
        String name = cp.getClassName();
        // Example: with included {"app"} and excluded {"app.test"}, app.Order is kept, while
        // app.test.OrderTest and org.Foo are dropped. A library class is dropped before any
        // package test unless allowAnyLegalClasses is set.
        if ((cp.isLibraryClass() && !allowAnyLegalClasses)
                || (includedPackages != null && !isInPackages(name, includedPackages))
                || (excludedPackages != null && isInPackages(name, excludedPackages))) {
            return;
        }
        classes.put(name, cp.getClassNode());
        if (callGraphBuilder != null) {
            try {
                // The builder takes the slashed internal name for its file path. process declares
                // no checked exception, so a write failure is rethrown unchecked.
                callGraphBuilder.addClass(cp.getClassNode().name, b);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private static boolean isInPackages(String className, Set<String> packages) {
        // Appending the dot makes the match run on whole segments: "app" matches app.Order and
        // app.x.Y but not application.Z.
        return packages.stream().anyMatch(p -> className.startsWith(p + "."));
    }

    @Override
    public void processExtraLibs(File[] extraLibs) {
        // The libraries serve only the call graph, so without a builder they are not used.
        if (callGraphBuilder != null) {
            callGraphBuilder.addLibraries(extraLibs);
        }
    }

    @Override
    public void setCallGraphBuilder(CallGraphBuilder callGraphBuilder) {
        this.callGraphBuilder = callGraphBuilder;
    }

    /**
     * An included set keeps only its packages, an excluded set leaves its packages out; a class
     * must pass both when both are set.
     */
    @Override
    public void setPackageRestrictions(Set<String> packages, boolean onlyRestrictTheseClasses) {
        // A second call of the same kind replaces the set from the earlier call.
        if (onlyRestrictTheseClasses) {
            includedPackages = packages;
        } else {
            excludedPackages = packages;
        }
    }

    @Override
    public void setAllowAnyLegalClasses(boolean allowAnyLegalClasses) {
        this.allowAnyLegalClasses = allowAnyLegalClasses;
    }

    @Override
    public void setAgentOutputStream(boolean agentOutputStream) {
        this.agentOutputStream = agentOutputStream;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void write() throws IOException {
        logger.fine("Kept " + classes.size() + " classes");
        // NONE skips the three tables but not the call graph below.
        if (configuration != TableBuilderConfiguration.NONE) {
            JSONObject symTable = new JSONObject();
            JSONObject refTable = new JSONObject();
            JSONArray instrumentedClasses = new JSONArray();
            for (Map.Entry<String, ClassNode> entry : classes.entrySet()) {
                String name = entry.getKey();
                ClassNode c = entry.getValue();
                symTable.put(name, symbols(name, c));
                refTable.put(name, references(name, c));
                JSONObject instrumented = new JSONObject();
                instrumented.put("name", name);
                JSONArray methods = new JSONArray();
                for (MethodNode m : c.methods) {
                    // Name plus descriptor tells overloads apart, e.g. area taking a Shape and
                    // returning double gives area(Lapp/Shape;)D.
                    methods.add(m.name + m.desc);
                }
                instrumented.put("methods", methods);
                instrumentedClasses.add(instrumented);
            }
            JSONObject instrumenterConfig = new JSONObject();
            // out stands for standard output and err for standard error, as chosen with
            // setAgentOutputStream.
            instrumenterConfig.put("outputStream", agentOutputStream ? "out" : "err");
            instrumenterConfig.put("classes", instrumentedClasses);
            writeJson("symTable.json", symTable);
            writeJson("refTable.json", refTable);
            writeJson("instrumenter-config.json", instrumenterConfig);
        }
        if (callGraphBuilder != null) {
            callGraphBuilder.write(outputDir);
            logger.fine("Wrote the call graph into " + outputDir);
        }
    }

    @Override
    public void clean() {
        if (callGraphBuilder != null) {
            callGraphBuilder.clean();
        }
    }

    private void writeJson(String fileName, JSONStreamAware json) throws IOException {
        File file = new File(outputDir, fileName);
        // The default options create the file or truncate an existing one, and the text is written
        // as UTF-8.
        try (Writer w = Files.newBufferedWriter(file.toPath())) {
            json.writeJSONString(w);
        }
        logger.fine("Wrote " + file);
    }

    @SuppressWarnings("unchecked")
    private static JSONObject symbols(String name, ClassNode c) {
        JSONObject symbols = new JSONObject();
        symbols.put("name", name);
        // The interface flag is tested first, so an annotation type, which also carries that flag,
        // is reported as an interface.
        symbols.put("kind", (c.access & Opcodes.ACC_INTERFACE) != 0 ? "interface" : (c.access & Opcodes.ACC_ENUM) != 0 ? "enum" : "class");
        // In a class file only java.lang.Object has no superclass. Names go from slashed internal
        // form to dotted form.
        symbols.put("superclass", c.superName == null ? null : Type.getObjectType(c.superName).getClassName());
        JSONArray interfaces = new JSONArray();
        for (String i : c.interfaces) {
            interfaces.add(Type.getObjectType(i).getClassName());
        }
        symbols.put("interfaces", interfaces);
        JSONArray fields = new JSONArray();
        for (FieldNode f : c.fields) {
            JSONObject field = new JSONObject();
            field.put("name", f.name);
            field.put("type", Type.getType(f.desc).getClassName());
            fields.add(field);
        }
        symbols.put("fields", fields);
        JSONArray methods = new JSONArray();
        for (MethodNode m : c.methods) {
            JSONObject method = new JSONObject();
            method.put("name", m.name);
            JSONArray parameters = new JSONArray();
            for (Type t : Type.getArgumentTypes(m.desc)) {
                parameters.add(t.getClassName());
            }
            method.put("parameters", parameters);
            method.put("returnType", Type.getReturnType(m.desc).getClassName());
            // The mask keeps only real method modifiers. Class file flags that reuse their bits,
            // such as varargs on 0x80, the bit of TRANSIENT, would otherwise print as wrong words.
            method.put("modifiers", Modifier.toString(m.access & Modifier.methodModifiers()));
            methods.add(method);
        }
        symbols.put("methods", methods);
        return symbols;
    }

    /**
     * The other kept classes that the class names as supertypes, in field and method signatures
     * and in the instructions of its methods.
     */
    @SuppressWarnings("unchecked")
    private JSONArray references(String name, ClassNode c) {
        // The TreeSet keeps the list sorted and without duplicates.
        Set<String> references = new TreeSet<>();
        if (c.superName != null) {
            addType(references, Type.getObjectType(c.superName));
        }
        c.interfaces.forEach(i -> addType(references, Type.getObjectType(i)));
        c.fields.forEach(f -> addType(references, Type.getType(f.desc)));
        for (MethodNode m : c.methods) {
            addType(references, Type.getReturnType(m.desc));
            for (Type t : Type.getArgumentTypes(m.desc)) {
                addType(references, t);
            }
            // The owners of called methods and of used fields count as references, and so do the
            // types of new, checkcast, instanceof and anewarray.
            for (AbstractInsnNode insn : m.instructions) {
                if (insn instanceof MethodInsnNode) {
                    addType(references, Type.getObjectType(((MethodInsnNode) insn).owner));
                } else if (insn instanceof FieldInsnNode) {
                    addType(references, Type.getObjectType(((FieldInsnNode) insn).owner));
                } else if (insn instanceof TypeInsnNode) {
                    addType(references, Type.getObjectType(((TypeInsnNode) insn).desc));
                }
            }
        }
        // JDK and library types drop out here, and the class's own name is then removed, so no
        // class lists itself.
        references.retainAll(classes.keySet());
        references.remove(name);
        JSONArray result = new JSONArray();
        result.addAll(references);
        return result;
    }

    private static void addType(Set<String> references, Type type) {
        // An array counts as its element type, e.g. [[Lapp/Shape; adds app.Shape; primitive types,
        // and arrays of them, add nothing.
        if (type.getSort() == Type.ARRAY) {
            type = type.getElementType();
        }
        if (type.getSort() == Type.OBJECT) {
            references.add(type.getClassName());
        }
    }
}
