/*
 * Drives each subcommand end to end through Cli, with a stubbed container engine first on PATH. A
 * static home is installed once in BeforeAll and shared by the tests that only need an accepted
 * license. Tests of install and of the license itself use a fresh home for each test. The checks
 * cover the engine commands and image names the command prints, the stub's state files, exit codes
 * 0, 1 and 2, and the messages shown.
 */
package com.ibm.mono2micro.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandLineTest {

    /**
     * This is the prefix of all four image names, each used with the tag 1.0.0.
     */
    static final String IMAGES = "icr.io/appcafe/mono2micro-";

    @TempDir
    static Path installedHome;

    /**
     * An instance temporary folder is new for each test, so no license or config files exist at
     * its start.
     */
    @TempDir
    Path home;

    static Cli installed;

    @BeforeAll
    static void acceptLicense() throws Exception {
        installed = new Cli(installedHome).install();
    }

    @Test
    void versionIsReadFromAppHome() throws Exception {
        Cli cli = new Cli(home).run("", "--version");
        assertEquals(0, cli.exit);
        assertTrue(cli.out.contains("mono2micro-cli version: 1.0.0"), cli.out);
    }

    @Test
    void installAcceptsLicenseAndPullsImages() throws Exception {
        Cli cli = new Cli(home).install();
        assertTrue(cli.out.contains("Trial license") && cli.out.contains("The installation is complete."), cli.out);
        assertTrue(Files.readString(home.resolve(".mono2micro_license")).contains("accept_license_flag = true"));
        String config = Files.readString(home.resolve(".mono2micro_config"));
        assertTrue(config.contains("license_type = 1") && config.contains("container_engine = podman"), config);
        // The stub records the pulled images one per line, each ending in a newline, in the order
        // ui, bluejay, cardinal, aipl.
        assertEquals(String.join("\n", IMAGES + "ui:1.0.0", IMAGES + "bluejay:1.0.0", IMAGES + "cardinal:1.0.0", IMAGES + "aipl:1.0.0") + "\n",
                cli.stubState("images"));
    }

    @Test
    void licenseMustBeAccepted() throws Exception {
        // This home was never installed, so analyze is refused with exit 1.
        Cli cli = new Cli(home).run("", "analyze", "-s", home.toString());
        assertEquals(1, cli.exit);
        assertTrue(cli.err.contains("The license has not been accepted."), cli.err);

        // License 1 followed by the answer 2 declines, and no license file is written.
        cli.run("1\n2\n", "install");
        assertEquals(1, cli.exit);
        assertTrue(cli.err.contains("The license must be accepted to install."), cli.err);
        assertFalse(Files.exists(home.resolve(".mono2micro_license")));

        // 7 is outside the accepted range of 1 to 6.
        cli.run("7\n", "install");
        assertEquals(1, cli.exit);
        assertTrue(cli.err.contains("Enter a license number from 1 to 6."), cli.err);
    }

    @Test
    void installViewsLicenseAlone() throws Exception {
        // -v 2 shows the text whose first line matches licenses/LA_en, and it exits 0 without
        // installing anything.
        Cli cli = new Cli(home).run("", "install", "-v", "2");
        assertEquals(0, cli.exit);
        assertTrue(cli.out.contains(Files.readAllLines(Cli.ROOT.resolve("licenses/LA_en")).get(0)), cli.out);

        cli.run("", "install", "-v", "1", "-l", "1");
        // Exit 2 marks a bad combination of options, unlike exit 1, which marks failures while
        // running.
        assertEquals(2, cli.exit);
        assertTrue(cli.err.contains("The option -v cannot be combined with other options."), cli.err);
    }

    @Test
    void installAirgapPrintsCommands() throws Exception {
        // -a only prints the pull, save and load commands for moving images by hand, using the
        // installed home's container engine.
        installed.run("", "install", "-a");
        assertEquals(0, installed.exit, installed.err);
        assertTrue(installed.out.contains("podman pull " + IMAGES + "aipl:1.0.0"), installed.out);
        // The double space after -m is part of the printed command.
        assertTrue(installed.out.contains("\"podman save -m  " + IMAGES + "ui:1.0.0 "), installed.out);
        assertTrue(installed.out.contains("podman load -i <file name>\""), installed.out);
    }

    @Test
    void analyzeAndInstrumentRunTheAnalysisImage() throws Exception {
        Path app = Files.createDirectory(installedHome.resolve("app"));
        installed.run("", "analyze", "-s", app.toString());
        assertEquals(0, installed.exit, installed.err);
        // Without -o the output folder is the source folder name plus -mono2micro; without -i the
        // last argument is noinstrument.
        assertTrue(installed.out.contains(IMAGES + "bluejay:1.0.0 /var/application/app output=/var/output/app-mono2micro noinstrument\n"), installed.out);
        assertTrue(installed.out.contains("Next step"), installed.out);

        // Parser options reach the engine as one environment value.
        installed.run("", "analyze", "-s", app.toString(), "-j", "-Xmx2g -Dk=v");
        // Only the exit code is checked when the parser options are passed.
        assertEquals(0, installed.exit, installed.err);

        installed.run("", "instrument", "-s", app.toString(), "-o", installedHome.resolve("traced").toString(), "-i", "out");
        assertEquals(0, installed.exit, installed.err);
        // -o gives the output folder name traced, and -i out takes the place of noinstrument.
        assertTrue(installed.out.contains(IMAGES + "bluejay:1.0.0 /var/application/app output=/var/output/traced out\n"), installed.out);

        installed.run("", "analyze", "-s", installedHome.resolve("missing").toString());
        assertEquals(1, installed.exit);
        assertTrue(installed.err.contains("missing does not exist."), installed.err);
    }

    @Test
    void recommendAndRefineRunTheRecommendationImage() throws Exception {
        Path data = Files.createDirectories(installedHome.resolve("data/mono2micro"));
        // -d is given the parent of data/mono2micro, not that folder itself.
        installed.run("", "recommend", "-d", data.getParent().toString());
        assertEquals(0, installed.exit, installed.err);
        // The recommendation image gets no_usecases on recommend and regen_p on refine.
        assertTrue(installed.out.contains(IMAGES + "aipl:1.0.0 no_usecases\n"), installed.out);
        assertTrue(installed.out.contains("Next step: run mono2micro workbench"), installed.out);

        installed.run("", "refine", "-d", data.getParent().toString());
        assertEquals(0, installed.exit, installed.err);
        assertTrue(installed.out.contains(IMAGES + "aipl:1.0.0 regen_p\n"), installed.out);

        // A config.ini without a modified graph leaves the clustering as usual.
        Files.writeString(data.resolveSibling("config.ini"), "TableDir=tables\n");
        installed.run("", "recommend", "-d", data.getParent().toString());
        assertEquals(0, installed.exit, installed.err);
        assertTrue(installed.out.contains("No modified graph was found"), installed.out);
    }

    @Test
    void transformAnalyzesThenGenerates() throws Exception {
        Path source = Files.createDirectories(installedHome.resolve("shop/src"));
        Path partitions = Files.createDirectories(installedHome.resolve("shop/partitions"));
        installed.run("", "transform", "-p", partitions.toString(), "-s", source.toString());
        assertEquals(0, installed.exit, installed.err);
        assertTrue(installed.out.contains(IMAGES + "cardinal:1.0.0 /var/application/src /var/mono2micro\n"), installed.out);
        assertTrue(installed.out.contains("The code generation reports are in " + partitions), installed.out);

        // A user id and a relative partitions folder: the folder is mounted by its full path.
        installed.run("", "-z", "transform", "--user", "1000", "-p", "shop/partitions", "-s", "shop/src");
        assertEquals(0, installed.exit, installed.err);
        assertTrue(installed.err.contains("run --user 1000 -e LANG="), installed.err);
        // The relative -p is resolved against the working folder and mounted by its real path, so
        // symbolic links in the temporary folder's path are resolved.
        assertTrue(installed.err.contains(" -v " + partitions.toRealPath() + ":/var/mono2micro"), installed.err);
    }

    @Test
    void workbenchStartsReplacesOrKeepsTheContainer() throws Exception {
        // This test installs its own fresh home so that the stub's container state starts empty.
        Cli cli = new Cli(home).install().run("", "workbench", "-p", "8080");
        assertEquals(0, cli.exit, cli.err);
        assertTrue(cli.out.contains("The workbench is running on port 8080"), cli.out);
        // Each line of the stub's containers file starts with the container name, the port and the
        // image.
        assertTrue(cli.stubState("containers").startsWith("m2mgui 8080 " + IMAGES + "ui:1.0.0 "));

        // Answering 2 keeps the running container on port 8080, and the command still exits 0.
        cli.run("2\n", "workbench", "-p", "8081");
        assertEquals(0, cli.exit, cli.err);
        assertTrue(cli.out.contains("The workbench keeps running on port 8080."), cli.out);

        // Answering 1 replaces the container, which then runs on port 8081.
        cli.run("1\n", "workbench", "-p", "8081");
        assertEquals(0, cli.exit, cli.err);
        assertTrue(cli.out.contains("The workbench is running on port 8081"), cli.out);
        assertTrue(cli.stubState("containers").startsWith("m2mgui 8081 "), cli.stubState("containers"));
    }
}
