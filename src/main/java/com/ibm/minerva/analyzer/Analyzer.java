package com.ibm.minerva.analyzer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Reads the classes of a binary archive (.jar, .war or .ear) and hands them to a table builder,
 * which writes the symbol, reference and instrumenter tables and, when a call graph builder is set,
 * the call graph of the kept classes. The settings may be made in any order before run().
 */
public class Analyzer {

    private static final Logger logger = Logger.getLogger(Analyzer.class.getPackage().getName());

    static {
        ConsoleHandler handler = new ConsoleHandler();
        handler.setLevel(Level.ALL);
        logger.addHandler(handler);
        logger.setUseParentHandlers(false);
    }

    private final File archive;
    private final ApplicationProcessor processor;
    private File[] extraLibraries;

    public Analyzer(File archive, File outputDir) {
        this(archive, outputDir, TableBuilderConfiguration.DEFAULT);
    }

    /**
     * Creates outputDir when it is missing, so that other files can be written into it before run().
     */
    public Analyzer(File archive, File outputDir, TableBuilderConfiguration configuration) {
        this.archive = archive;
        outputDir.mkdirs();
        this.processor = new TableBuilder(outputDir, configuration, logger);
    }

    public static void setLoggingLevel(Level level) {
        logger.setLevel(level);
    }

    /**
     * @param agentOutputStream true when the tracing agent writes to standard output, false for
     *                          standard error
     */
    public void setAgentOutputStream(boolean agentOutputStream) {
        processor.setAgentOutputStream(agentOutputStream);
    }

    /**
     * With onlyRestrictTheseClasses false, the classes in these packages and below them are left
     * out; with true, only those are kept. Packages match by whole name segments, so "org" leaves
     * out org.x.Y but not organic.Z. Both kinds may be set, and then both apply.
     */
    public void setPackageRestrictions(Set<String> packages, boolean onlyRestrictTheseClasses) {
        processor.setPackageRestrictions(packages, onlyRestrictTheseClasses);
    }

    /**
     * False, the default, keeps the application's own classes only and leaves out those inside the
     * library archives nested in it (a war's WEB-INF/lib, an ear's lib/). True keeps every class that
     * parses, library archives included, so that calls through them reach the call graph.
     */
    public void setAllowAnyLegalClasses(boolean allowAnyLegalClasses) {
        processor.setAllowAnyLegalClasses(allowAnyLegalClasses);
    }

    /**
     * Libraries (jars or folders) that the call graph resolves calls against.
     */
    public void addExtraLibraries(File[] extraLibraries) {
        this.extraLibraries = extraLibraries;
    }

    /**
     * True builds the call graph with the default algorithm, RTA; false builds none.
     */
    public void setCallGraphBuilder(boolean callGraph) {
        processor.setCallGraphBuilder(callGraph ? new CallGraphBuilder(CallGraphBuilderType.RTA) : null);
    }

    public void setCallGraphBuilder(CallGraphBuilderType type) {
        processor.setCallGraphBuilder(new CallGraphBuilder(type));
    }

    public void run() throws IOException {
        try (ZipFile zip = new ZipFile(archive)) {
            logger.fine("Reading " + archive + " with " + zip.size() + " entries");
        } catch (IOException e) {
            throw new IOException("The archive " + archive + " cannot be read as a zip file: " + e.getMessage(), e);
        }
        try (InputStream in = new FileInputStream(archive)) {
            read(in, false);
            if (extraLibraries != null) {
                processor.processExtraLibs(extraLibraries);
            }
            processor.write();
        } finally {
            processor.clean();
        }
    }

    /**
     * Reads class files at any depth of the archive, WEB-INF/classes/ included, and the archives
     * nested in it; those under WEB-INF/lib/ or lib/ hold library classes.
     */
    private void read(InputStream in, boolean library) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
            String name = entry.getName();
            if (name.endsWith(".class") && !name.startsWith("META-INF/") && !name.endsWith("module-info.class")) {
                byte[] b = zip.readAllBytes();
                ClassProcessor cp;
                try {
                    cp = new ClassProcessor(b, library);
                } catch (RuntimeException e) {
                    logger.warning("Skipping " + name + ", which does not parse: " + e);
                    continue;
                }
                logger.finest("Read " + cp.getClassName() + " from " + name);
                processor.process(cp, b);
            } else if (name.endsWith(".jar") || name.endsWith(".war")) {
                logger.fine("Reading the nested archive " + name);
                read(zip, library || name.startsWith("WEB-INF/lib/") || name.startsWith("lib/"));
            }
        }
    }
}
