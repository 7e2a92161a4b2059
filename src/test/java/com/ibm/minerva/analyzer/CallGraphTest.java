/*
 * Compiles a small application into a jar once, runs the analyzer on it with each call graph
 * algorithm and checks the edges in the exported JSON. It also checks the lookup of algorithm
 * names, and that the command line rejects utility discovery on Java versions other than 8 and 11.
 */
package com.ibm.minerva.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.ibm.mono2micro.cli.Cli;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class CallGraphTest {

    /**
     * These are Soot method signatures, the same strings CallGraphBuilder uses as method vertex
     * ids.
     */
    static final String MEASURE = "<app.Geometry: double measure()>";

    static final String AREA = "<app.Geometry: double area(app.Shape)>";

    /**
     * Static, so that the jar made in makeJar is shared by every test.
     */
    @TempDir
    static Path dir;

    static File jar;

    @BeforeAll
    static void makeJar() throws Exception {
        jar = dir.resolve("app.jar").toFile();
        // measure creates a Circle but only stores it in a field, and it passes a Square to area,
        // whose s.area() call is virtual; that split is what the last assertion below relies on.
        Files.write(jar.toPath(), TestJars.zip(TestJars.compile(dir, "", Map.of(
                "app/Shape", "package app; public interface Shape { double area(); }",
                "app/Square", "package app; public class Square implements Shape { public double area() { return 4; } }",
                "app/Circle", "package app; public class Circle implements Shape { public double area() { return 3; } }",
                "app/MathUtil", "package app; public class MathUtil { public static double twice(double x) { return 2 * x; } }",
                "app/Geometry", "package app; public class Geometry { static Object kept;"
                        + " static double measure() { kept = new Circle(); return MathUtil.twice(area(new Square())); }"
                        + " static double area(Shape s) { return s.area(); } }"))));
    }

    static Set<String> edges(Path file) throws Exception {
        Set<String> edges = new HashSet<>();
        // Each exported edge holds the ids of its source and target vertices, collected here as
        // "source -> target" strings.
        for (Object edge : (Iterable<?>) ((JSONObject) new JSONParser().parse(Files.readString(file))).get("edges")) {
            edges.add(((JSONObject) edge).get("source") + " -> " + ((JSONObject) edge).get("target"));
        }
        return edges;
    }

    @ParameterizedTest
    @EnumSource(CallGraphBuilderType.class)
    void eachAlgorithmBuildsTheGraph(CallGraphBuilderType type) throws Exception {
        // Each algorithm writes to its own folder, so the parameterized runs never read each
        // other's files.
        Path out = dir.resolve(type.name());
        Analyzer analyzer = new Analyzer(jar, out.toFile(), TableBuilderConfiguration.NONE);
        analyzer.setPackageRestrictions(Set.of("app"), true);
        analyzer.setCallGraphBuilder(type);
        analyzer.setAllowAnyLegalClasses(true);
        analyzer.run();

        assertFalse(Files.exists(out.resolve("symTable.json")));
        Set<String> classEdges = edges(out.resolve("callGraph.json"));
        // The Circle edge comes from new Circle() in measure, which is a call to a constructor.
        assertTrue(classEdges.containsAll(Set.of("app.Geometry -> app.MathUtil", "app.Geometry -> app.Square", "app.Geometry -> app.Circle")), classEdges.toString());
        Set<String> methodEdges = edges(out.resolve("callGraph-methods.json"));
        assertTrue(methodEdges.contains(MEASURE + " -> <app.MathUtil: double twice(double)>"), methodEdges.toString());
        assertTrue(methodEdges.contains(MEASURE + " -> " + AREA), methodEdges.toString());
        assertTrue(methodEdges.contains(AREA + " -> <app.Square: double area()>"), methodEdges.toString());
        // RTA resolves s.area() against every class instantiated in reachable code, Circle
        // included. The points-to algorithms see only the Square that reaches s, so only RTA has
        // the Circle edge.
        assertEquals(type == CallGraphBuilderType.RTA, methodEdges.contains(AREA + " -> <app.Circle: double area()>"), methodEdges.toString());
    }

    @Test
    void findMatchesTheAlgorithmNames() {
        assertEquals(Optional.of(CallGraphBuilderType.ZERO_ONE_CFA), CallGraphBuilderType.find("Zero_One_CFA"));
        assertEquals(Optional.of(CallGraphBuilderType.RTA), CallGraphBuilderType.find("rta"));
        // cha is not the name of any constant, and null matches none, since equalsIgnoreCase(null)
        // is false.
        assertEquals(Optional.empty(), CallGraphBuilderType.find("cha"));
        assertEquals(Optional.empty(), CallGraphBuilderType.find(null));
    }

    @Test
    void commandLineNeedsJava8Or11() throws Exception {
        String version = System.getProperty("java.version");
        // The test is skipped on Java 8 and 11, whose version strings begin with 1.8 and 11.
        assumeFalse(version.startsWith("1.8") || version.startsWith("11"));
        Cli cli = new Cli(dir).install().run("", "analyze", "-a", jar.toString(), "-o", "cli", "--utility-discovery-wala-algorithm", "rta");
        assertEquals(1, cli.exit);
        assertTrue(cli.err.contains("Utility discovery needs Java 8 or Java 11."), cli.err);
    }
}
