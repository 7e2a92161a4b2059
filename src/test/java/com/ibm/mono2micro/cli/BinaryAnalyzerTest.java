/*
 * Runs the analyze command on compiled archives in a child process and checks the tables and
 * config files it writes. Setup installs once and compiles four classes into app.jar in the shared
 * home: two in com.shop.model, one in com.shop.service and one in org.util. Every test reads that
 * archive and writes to its own output folder, so the tests do not depend on each other's results.
 * The checks cover the symbol and reference tables, package filters, the war layout, errors for
 * unreadable archives and the refusal to overwrite.
 */
package com.ibm.mono2micro.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.minerva.analyzer.TestJars;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BinaryAnalyzerTest {

    /**
     * A static temporary folder is created before the BeforeAll method and shared by all tests in
     * the class.
     */
    @TempDir
    static Path home;

    static Cli cli;

    static Map<String, byte[]> classes;

    @BeforeAll
    static void installAndCompile() throws Exception {
        cli = new Cli(home).install();
        // The empty prefix puts the classes at the archive root, for example
        // com/shop/model/Item.class.
        classes = TestJars.compile(home, "", Map.of(
                "com/shop/model/Priced", "package com.shop.model; public interface Priced { int price(); }",
                "com/shop/model/Item", "package com.shop.model; public class Item implements Priced { int price; public int price() { return price; } }",
                "com/shop/service/Cart", "package com.shop.service; import com.shop.model.*;"
                        + " public class Cart { Item[] items = {}; int total(Priced p) { return p.price() + org.util.Util.one(); } }",
                "org/util/Util", "package org.util; public class Util { public static int one() { return 1; } }"));
        Files.write(home.resolve("app.jar"), TestJars.zip(classes));
    }

    static JSONObject read(Path file) throws Exception {
        return (JSONObject) new JSONParser().parse(Files.readString(file));
    }

    @Test
    void analyzeWritesTheTables() throws Exception {
        // The relative paths resolve against home, because Cli makes home the child's working
        // folder.
        cli.run("", "analyze", "-a", "app.jar", "-o", "out");
        assertEquals(0, cli.exit, cli.err);
        assertTrue(cli.out.contains("Next step"), cli.out);

        JSONObject symbols = read(home.resolve("out/symTable.json"));
        // The symbol table holds only the three com.shop classes; org.util.Util is left out even
        // though no -e option is given.
        assertEquals(Set.of("com.shop.model.Priced", "com.shop.model.Item", "com.shop.service.Cart"), symbols.keySet());
        JSONObject item = (JSONObject) symbols.get("com.shop.model.Item");
        assertEquals("class", item.get("kind"));
        assertEquals(List.of("com.shop.model.Priced"), item.get("interfaces"));
        assertEquals("interface", ((JSONObject) symbols.get("com.shop.model.Priced")).get("kind"));
        // The check relies on total being the second entry in Cart's methods list.
        JSONObject total = (JSONObject) ((JSONArray) ((JSONObject) symbols.get("com.shop.service.Cart")).get("methods")).get(1);
        assertEquals(List.of("total", List.of("com.shop.model.Priced"), "int"), List.of(total.get("name"), total.get("parameters"), total.get("returnType")));

        JSONObject references = read(home.resolve("out/refTable.json"));
        // Cart's references list only Item, through its array field, and Priced, through the
        // parameter, in sorted order; the call to org.util.Util does not appear.
        assertEquals(List.of("com.shop.model.Item", "com.shop.model.Priced"), references.get("com.shop.service.Cart"));
        assertEquals(List.of("com.shop.model.Priced"), references.get("com.shop.model.Item"));
        // Without -i the instrumenter config sets outputStream to err.
        assertEquals("err", read(home.resolve("out/instrumenter-config.json")).get("outputStream"));

        Properties config = new Properties();
        config.load(Files.newBufferedReader(home.resolve("out/recommender-config.properties")));
        // The archive path is stored in full, although it was given relative to the working
        // folder.
        assertEquals(home.resolve("app.jar").toString(), config.getProperty("archive-binary-path"));
        assertEquals("", config.getProperty("included-packages"));
        // Without -e the excluded list still contains org, which matches Util being absent from
        // the tables.
        assertTrue(List.of(config.getProperty("excluded-packages").split(",")).contains("org"));
    }

    @Test
    void includedPackagesAndOutputStream() throws Exception {
        // -n limits the tables to com.shop.model, and -i out sets the instrumenter's outputStream.
        cli.run("", "analyze", "-a", "app.jar", "-o", "model", "-n", "com.shop.model", "-i", "out");
        assertEquals(0, cli.exit, cli.err);
        assertEquals(Set.of("com.shop.model.Priced", "com.shop.model.Item"), read(home.resolve("model/symTable.json")).keySet());
        JSONObject instrumenter = read(home.resolve("model/instrumenter-config.json"));
        assertEquals("out", instrumenter.get("outputStream"));
        // Two classes are listed, one for each class in the included package.
        assertEquals(2, ((JSONArray) instrumenter.get("classes")).size());
    }

    @Test
    void warLeavesLibraryClassesOut() throws Exception {
        Map<String, byte[]> war = new TreeMap<>();
        // The application classes go under WEB-INF/classes/, as in a web archive.
        classes.forEach((name, bytes) -> war.put("WEB-INF/classes/" + name, bytes));
        // The nested jar under WEB-INF/lib holds Helper, which must not show up in the symbol
        // table.
        war.put("WEB-INF/lib/helper.jar", TestJars.zip(TestJars.compile(home, "", Map.of(
                "com/shop/lib/Helper", "package com.shop.lib; public class Helper {}"))));
        Files.write(home.resolve("app.war"), TestJars.zip(war));

        cli.run("", "analyze", "-a", "app.war", "-o", "war", "-e", "org.util");
        assertEquals(0, cli.exit, cli.err);
        assertEquals(Set.of("com.shop.model.Priced", "com.shop.model.Item", "com.shop.service.Cart"), read(home.resolve("war/symTable.json")).keySet());
    }

    @Test
    void unreadableArchivesFail() throws Exception {
        // No -o is given here; the missing archive alone is enough to give exit 1.
        cli.run("", "analyze", "-a", "missing.jar");
        assertEquals(1, cli.exit);
        assertTrue(cli.err.contains("missing.jar does not exist."), cli.err);

        // The file exists but is not a zip, so the error is one of reading rather than of
        // existence.
        Files.writeString(home.resolve("text.jar"), "not a zip");
        cli.run("", "analyze", "-a", "text.jar", "-o", "text");
        assertEquals(1, cli.exit);
        assertTrue(cli.err.contains("text.jar cannot be read as a zip file"), cli.err);
    }

    @Test
    void existingTablesAreKeptUnlessConfirmed() throws Exception {
        Path kept = Files.createDirectory(home.resolve("kept"));
        Files.writeString(kept.resolve("symTable.json"), "{}");
        // Answering 2 at the overwrite prompt keeps the existing files, and the command then ends
        // with exit 1.
        cli.run("2\n", "analyze", "-a", "app.jar", "-o", "kept");
        assertEquals(1, cli.exit);
        assertTrue(cli.out.contains("No files were overwritten"), cli.out);
        assertEquals("{}", Files.readString(kept.resolve("symTable.json")));
    }
}
