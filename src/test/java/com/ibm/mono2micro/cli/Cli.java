/*
 * Runs the command-line main class in a new JVM for each run call and stores the exit code,
 * standard output and standard error in public fields. Each run overwrites those fields, so a test
 * reads them before its next call. run and install return this, so calls can chain.
 */
package com.ibm.mono2micro.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the command line as a user does: a new java process with app.home at the project root,
 * its own home folder (user.home, HOME and the working folder), stubs/ first on PATH and the
 * answers on standard input.
 */
public class Cli {

    /**
     * This is the test JVM's working folder, taken as the project root; classes and libraries are
     * loaded from target/ below it.
     */
    public static final Path ROOT = Paths.get("").toAbsolutePath();

    public final Path home;
    public int exit;
    public String out;
    public String err;

    public Cli(Path home) {
        this.home = home;
    }

    public Cli run(String input, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dapp.home=" + ROOT, "-Duser.home=" + home,
                "-cp", ROOT.resolve("target/classes") + File.pathSeparator + ROOT.resolve("target/lib/*"),
                "com.ibm.mono2micro.cli.Mono2MicroCommand"));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(home.toFile());
        // HOME and user.home both point at the temporary home, so files the command writes to the
        // user's home land there.
        builder.environment().put("HOME", home.toString());
        // Putting stubs first makes any command found there shadow the one installed on the
        // machine.
        builder.environment().put("PATH", ROOT.resolve("stubs") + File.pathSeparator + System.getenv("PATH"));
        // Output goes to files rather than pipes, so the child cannot block on a full pipe while
        // the parent waits.
        Path outFile = Files.createTempFile("out", ".txt");
        Path errFile = Files.createTempFile("err", ".txt");
        Process process = builder.redirectOutput(outFile.toFile()).redirectError(errFile.toFile()).start();
        // Closing stdin after the answers gives end of input, so a prompt that reads further sees
        // end of stream instead of waiting.
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write(input.getBytes(StandardCharsets.UTF_8));
        }
        // If the child runs past two minutes the assertion fails.
        assertTrue(process.waitFor(2, TimeUnit.MINUTES), "the command did not end");
        exit = process.exitValue();
        out = Files.readString(outFile);
        err = Files.readString(errFile);
        Files.delete(outFile);
        Files.delete(errFile);
        return this;
    }

    /**
     * Accepts the trial license through install, as a user answers it.
     */
    public Cli install() throws IOException, InterruptedException {
        // The two answers are license number 1 and then 1 to accept; the license tests show that 2
        // as the second answer refuses.
        run("1\n1\n", "install");
        assertEquals(0, exit, err);
        return this;
    }

    /**
     * This reads a state file that the stubbed container engine keeps under .container-engine-stub
     * in home.
     */
    public String stubState(String file) throws IOException {
        return Files.readString(home.resolve(".container-engine-stub").resolve(file));
    }
}
