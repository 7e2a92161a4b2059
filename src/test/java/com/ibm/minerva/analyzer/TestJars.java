/*
 * Builds the archives the analyzer tests read, entirely in memory. compile writes each source into
 * a new temporary source tree and runs the system Java compiler on every file there. It returns
 * the class files keyed by slash-separated entry names with the prefix put in front. zip packs
 * such a map into zip bytes, so its output can feed zip again to nest one archive inside another.
 */
package com.ibm.minerva.analyzer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

/**
 * Makes the archives that the analyzer tests read.
 */
public class TestJars {

    /**
     * Compiles the sources, given by class name with slashes, and returns the class files by
     * entry name, each under the prefix.
     */
    public static Map<String, byte[]> compile(Path dir, String prefix, Map<String, String> sources) throws IOException {
        // Each call makes fresh temporary folders under dir, so repeated calls with the same dir
        // never see each other's sources or classes.
        Path src = Files.createTempDirectory(dir, "src");
        Path classes = Files.createTempDirectory(dir, "classes");
        for (Map.Entry<String, String> source : sources.entrySet()) {
            // A key such as com/shop/model/Item becomes src/com/shop/model/Item.java, matching the
            // package folder the compiler expects.
            Path file = src.resolve(source.getKey() + ".java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, source.getValue());
        }
        List<String> args;
        try (Stream<Path> files = Files.walk(src)) {
            args = files.filter(Files::isRegularFile).map(Path::toString).collect(Collectors.toList());
        }
        // The options go in front of the file names: the code is compiled for release 11, and -d
        // writes a class tree that mirrors the packages.
        args.addAll(0, List.of("--release", "11", "-d", classes.toString()));
        // Null streams make the compiler use the process's own streams, so diagnostics appear on
        // standard error; a nonzero result means at least one source failed.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IOException("the test sources do not compile");
        }
        // A TreeMap keeps the entries sorted by name, so zip writes them in a stable order.
        Map<String, byte[]> entries = new TreeMap<>();
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Every regular file is taken, including nested class files, and backslashes
                // become slashes so entry names are the same on every platform.
                entries.put(prefix + classes.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
            }
        }
        return entries;
    }

    /**
     * Entries are written in the map's iteration order; closing the stream finishes the archive
     * before the bytes are taken, and an empty map still gives a valid empty archive.
     */
    public static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
            }
        }
        return bytes.toByteArray();
    }
}
