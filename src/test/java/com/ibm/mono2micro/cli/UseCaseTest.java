/*
 * Drives the usecase command through standard input and reads back the JSON array it writes to the
 * -o file. Per the first test's input, an empty line at the label prompt prints an error, a label
 * followed by an empty line records one use case, and exit ends the session. Each recorded entry
 * has a label and millisecond start and end times, new entries are appended after existing ones,
 * and a malformed file makes the command fail without changing it.
 */
package com.ibm.mono2micro.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UseCaseTest {

    @TempDir
    static Path home;

    static Cli cli;

    @BeforeAll
    static void install() throws Exception {
        cli = new Cli(home).install();
    }

    static JSONArray useCases(Path file) throws Exception {
        return (JSONArray) new JSONParser().parse(Files.readString(file));
    }

    @Test
    void recordsUseCasesInOrder() throws Exception {
        Path file = home.resolve("cases.json");
        // The time is taken before the run, so the first start must not be earlier than it.
        long before = System.currentTimeMillis();
        cli.run("\nLogin\n\nCheckout\n\nexit\n", "usecase", "-o", file.toString());
        assertEquals(0, cli.exit, cli.err);
        assertTrue(cli.out.contains("The label cannot be empty."), cli.out);
        assertTrue(cli.out.contains("Next step"), cli.out);

        JSONArray cases = useCases(file);
        assertEquals(2, cases.size());
        long previousEnd = before;
        for (int i = 0; i < 2; i++) {
            JSONObject useCase = (JSONObject) cases.get(i);
            assertEquals(List.of("Login", "Checkout").get(i), useCase.get("label"));
            // Each start is at or after the previous end and at or before its own end, so the
            // cases are ordered in time.
            assertTrue(previousEnd <= (long) useCase.get("start") && (long) useCase.get("start") <= (long) useCase.get("end"), useCase.toString());
            previousEnd = (long) useCase.get("end");
        }
    }

    @Test
    void appendsToAnExistingFile() throws Exception {
        Path file = home.resolve("existing.json");
        // The existing entry must stay first, with the new one after it.
        Files.writeString(file, "[{\"label\":\"Browse\",\"start\":1,\"end\":2}]");
        cli.run("Search\n\n", "usecase", "-o", file.toString());
        assertEquals(0, cli.exit, cli.err);
        JSONArray cases = useCases(file);
        assertEquals(List.of("Browse", "Search"), List.of(((JSONObject) cases.get(0)).get("label"), ((JSONObject) cases.get(1)).get("label")));
    }

    @Test
    void malformedFileFails() throws Exception {
        Path file = home.resolve("malformed.json");
        Files.writeString(file, "[{\"label\":");
        // A file that cannot be parsed gives exit 1 and a generic error, and its content is left
        // as it was.
        cli.run("Login\n\nexit\n", "usecase", "-o", file.toString());
        assertEquals(1, cli.exit);
        assertTrue(cli.err.contains("An unexpected error occurred."), cli.err);
        assertEquals("[{\"label\":", Files.readString(file));
    }
}
