/*
 * Collects the class files of the kept classes in a temporary folder, then on write has Soot load
 * that folder as the application, with the extra libraries on its class path, and build a call
 * graph that starts from every concrete method. Soot's call edges between application methods
 * become method-graph edges, and those between two different classes also become class-graph
 * edges. Both graphs are then exported as JSON. The order of calls is addClass and addLibraries,
 * then write, then clean, which deletes the folder so that a later addClass starts a fresh one.
 */
package com.ibm.minerva.analyzer;

import com.ibm.minerva.dgi.utils.graph.AbstractGraphNode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jgrapht.Graph;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.nio.Attribute;
import org.jgrapht.nio.DefaultAttribute;
import org.jgrapht.nio.json.JSONExporter;

import soot.G;
import soot.PackManager;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.jimple.toolkits.callgraph.Edge;
import soot.options.Options;

/**
 * Builds the call graph of the collected classes with Soot and writes callGraph.json (class
 * nodes, an edge where a method of one class calls a method of another) and callGraph-methods.json
 * (method nodes and the calls between them). The classes are collected in a temporary folder.
 */
public class CallGraphBuilder {

    private final CallGraphBuilderType type;
    private final List<File> libraries = new ArrayList<>();
    /**
     * Null until the first addClass and again after clean; while it is null, write builds no
     * graph.
     */
    private Path classesDir;

    public CallGraphBuilder(CallGraphBuilderType type) {
        this.type = type;
    }

    /**
     * @param internalName the class name with slashes, e.g. com/acme/Order
     */
    public void addClass(String internalName, byte[] b) throws IOException {
        if (classesDir == null) {
            classesDir = Files.createTempDirectory("callgraph");
        }
        // The layout follows the package path, e.g. com/acme/Order becomes com/acme/Order.class
        // under the folder, which is where Soot looks in a process directory; a second class with
        // the same name overwrites the first file.
        Path file = classesDir.resolve(internalName + ".class");
        Files.createDirectories(file.getParent());
        Files.write(file, b);
    }

    public void addLibraries(File[] files) {
        libraries.addAll(Arrays.asList(files));
    }

    public void write(File outputDir) throws IOException {
        Graph<AbstractGraphNode, DefaultEdge> classGraph = new DefaultDirectedGraph<>(DefaultEdge.class);
        Graph<AbstractGraphNode, DefaultEdge> methodGraph = new DefaultDirectedGraph<>(DefaultEdge.class);
        // With no class added, both files are still written, each holding an empty graph.
        if (classesDir != null) {
            build(classGraph, methodGraph);
        }
        JSONExporter<AbstractGraphNode, DefaultEdge> exporter = new JSONExporter<>(AbstractGraphNode::getId);
        exporter.setVertexAttributeProvider(AbstractGraphNode::getAttributes);
        exporter.exportGraph(classGraph, new File(outputDir, "callGraph.json"));
        exporter.exportGraph(methodGraph, new File(outputDir, "callGraph-methods.json"));
    }

    private void build(Graph<AbstractGraphNode, DefaultEdge> classGraph, Graph<AbstractGraphNode, DefaultEdge> methodGraph) {
        // Soot keeps its options and scene in global singletons, so resetting them first keeps the
        // classes and options of an earlier build out of this one.
        G.reset();
        Options options = Options.v();
        options.set_whole_program(true);
        // Phantom references let classes load even when they name types found neither in the
        // folder nor in the libraries, instead of failing the whole build.
        options.set_allow_phantom_refs(true);
        options.set_prepend_classpath(true);
        options.set_output_format(Options.output_format_none);
        options.set_output_dir(classesDir.toString());
        options.set_exclude(Arrays.asList("java.*", "javax.*", "sun.*", "jdk.*"));
        options.set_no_bodies_for_excluded(true);
        options.set_process_dir(Collections.singletonList(classesDir.toString()));
        options.set_soot_classpath(libraries.stream().map(File::getPath).collect(Collectors.joining(File.pathSeparator)));
        // all-reachable treats every application method as reachable, so code that nothing calls
        // still gets its outgoing edges.
        options.setPhaseOption("cg", "all-reachable:true");
        options.setPhaseOption("cg.spark", "on");
        if (type == CallGraphBuilderType.RTA) {
            options.setPhaseOption("cg.spark", "rta:true");
            options.setPhaseOption("cg.spark", "on-fly-cg:false");
        } else if (type == CallGraphBuilderType.ZERO_CFA) {
            options.setPhaseOption("cg.spark", "types-for-sites:true");
        }
        Scene.v().loadNecessaryClasses();
        List<SootMethod> entryPoints = new ArrayList<>();
        // Class nodes and method nodes share one map, since a class name such as app.Geometry can
        // never equal a signature, which begins with "<". computeIfAbsent creates each node once,
        // so an edge below finds the same object that was added as a vertex.
        Map<String, AbstractGraphNode> nodes = new HashMap<>();
        for (SootClass c : Scene.v().getApplicationClasses()) {
            classGraph.addVertex(nodes.computeIfAbsent(c.getName(), ClassGraphNode::new));
            for (SootMethod m : c.getMethods()) {
                methodGraph.addVertex(nodes.computeIfAbsent(m.getSignature(), s -> new MethodGraphNode(m)));
                // Every method gets a vertex, but only methods with a body, not abstract or native
                // ones, can be entry points.
                if (m.isConcrete()) {
                    entryPoints.add(m);
                }
            }
        }
        Scene.v().setEntryPoints(entryPoints);
        PackManager.v().getPack("cg").apply();
        for (Edge edge : Scene.v().getCallGraph()) {
            SootMethod source = edge.src();
            SootMethod target = edge.tgt();
            // Calls that leave the application, into libraries, the JDK or phantom classes, have
            // no vertex and are skipped.
            if (source == null || target == null || !source.getDeclaringClass().isApplicationClass()
                    || !target.getDeclaringClass().isApplicationClass()) {
                continue;
            }
            // This directed graph keeps at most one edge per ordered pair, so several calls from
            // one method to another give a single edge, and a recursive call gives a loop.
            methodGraph.addEdge(nodes.get(source.getSignature()), nodes.get(target.getSignature()));
            // Calls inside one class are kept out of the class graph, so no class has an edge to
            // itself.
            if (source.getDeclaringClass() != target.getDeclaringClass()) {
                classGraph.addEdge(nodes.get(source.getDeclaringClass().getName()), nodes.get(target.getDeclaringClass().getName()));
            }
        }
    }

    public void clean() {
        if (classesDir != null) {
            try (Stream<Path> files = Files.walk(classesDir)) {
                // Reverse order puts each path after the paths inside it, so files are deleted
                // before their folders, which delete only when empty; a failed delete is ignored.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            } catch (IOException e) {
                // What could not be deleted stays in the temporary folder of the system.
            }
            // Cleared so that a write after clean builds nothing and the next addClass makes a new
            // folder.
            classesDir = null;
        }
    }

    static class ClassGraphNode extends AbstractGraphNode {

        private static final long serialVersionUID = 1L;
        private final String name;

        ClassGraphNode(String name) {
            this.name = name;
        }

        @Override
        public String getId() {
            return name;
        }

        @Override
        public Map<String, Attribute> getAttributes() {
            return Collections.emptyMap();
        }
    }

    /**
     * The id is the full Soot signature; the attributes split it into the declaring class and the
     * sub-signature, e.g. app.Geometry and double area(app.Shape).
     */
    static class MethodGraphNode extends AbstractGraphNode {

        private static final long serialVersionUID = 1L;
        private final String signature;
        private final Map<String, Attribute> attributes = new HashMap<>();

        MethodGraphNode(SootMethod method) {
            signature = method.getSignature();
            attributes.put("class", DefaultAttribute.createAttribute(method.getDeclaringClass().getName()));
            attributes.put("signature", DefaultAttribute.createAttribute(method.getSubSignature()));
        }

        @Override
        public String getId() {
            return signature;
        }

        @Override
        public Map<String, Attribute> getAttributes() {
            return attributes;
        }
    }
}
