/*
 * Launches a second JVM that runs the game's Main with the self-test flag on the sample server
 * data, then waits for it to end by itself. The script only waits, longer than the test allows, so
 * a timely end must come from the self test. After that the test checks for a zero exit code, the
 * done line in the combined output, and two non-empty screenshots.
 */
package com.palmergames.townymap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

class SelfTestRunTest {
    /** The README's self test run in a child game; it takes about seven minutes. */
    @Test
    void selfTestRunsWritesItsScreenshotsAndShutsTheGameDown(@TempDir(cleanup = CleanupMode.ON_SUCCESS) Path dir)
            throws Exception {
        Path script = Files.write(dir.resolve("script.txt"), List.of("wait 900000"));
        Path output = dir.resolve("game.log");
        // Uses the test JVM's own Java and class path; stderr is merged into game.log so the
        // search for the done line covers both streams.
        Process game = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dtownymenu.selftest=true", "-cp", System.getProperty("java.class.path"),
                "net.minecraft.client.main.Main", "--server", "stubs/data/server.json",
                "--gameDir", dir.toString(), "--script", script.toString())
                .redirectErrorStream(true).redirectOutput(output.toFile()).start();
        try {
            // The script waits 15 minutes, so an end within 12 is the game shutting itself down.
            assertTrue(game.waitFor(12, TimeUnit.MINUTES), "the game is still running; see " + output);
        } finally {
            // Kills the child if the wait timed out or threw, so it never outlives the test run.
            game.destroyForcibly();
        }
        assertEquals(0, game.exitValue());
        assertTrue(new String(Files.readAllBytes(output), StandardCharsets.UTF_8).contains("Towny menu self test done"));
        for (String shot : List.of("townymenu-01-start.png", "townymenu-40-program-tags.png"))
            assertTrue(Files.size(dir.resolve("screenshots").resolve(shot)) > 0, shot);
    }
}
