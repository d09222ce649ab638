/*
 * Starts and stops the plugin in one temporary folder to check what survives a restart: saved
 * resources, the active session, edited lang text and the debug switch. Each start reuses the
 * files left by the previous one, because configure edits an existing file in place.
 */
package org.Galvovan.excelTournaments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J1 enable and disable, J12 resume after a restart, J15 debug logging. */
class PluginLifecycleTest {

    @TempDir
    Path folder;

    @Test
    void enableSavesResourcesOnceAndRegistersItsPartsAndDisableSavesTheSession() {
        String disabled;
        try (TestServer server = TestServer.start(folder, "debug", true)) {
            // The database file exists after enable because SQLite is the default backend.
            for (String file : List.of("config.yml", "lang.yml", "rewards.yml", "papi_placeholders.yml", "tournaments.db")) {
                assertTrue(Files.exists(server.dataFolder().resolve(file)), file);
            }
            assertTrue(server.enableOutput().contains("[DEBUG] Database schema verified successfully."));
            assertTrue(server.enableOutput().contains("[DEBUG] Tournament placeholders registered successfully."));
            assertTrue(server.run("join Alice").contains("[bossbar] added Alice"));
            server.run("tournament start harvest", "break Alice WHEAT");
            assertEquals("1", server.papi("Alice", "player_score"));
            // Edited on disk while the server runs; the new header shows only after the next start
            // reloads lang.yml.
            server.configure("lang.yml", "lang.command.help-header", "Edited header");
            disabled = server.run("stop");
        }
        assertTrue(disabled.contains("[DEBUG] Active tournament session persisted during shutdown."), disabled);
        assertTrue(disabled.contains("ExcelTournaments-SQLite - Shutdown completed."), disabled);
        try (TestServer server = TestServer.start(folder)) {
            assertTrue(server.run("tournament").contains("Edited header"));
        }
    }

    @Test
    void debugLinesAppearOnlyWhenDebugIsOn() {
        try (TestServer server = TestServer.start(folder)) {
            assertFalse(server.enableOutput().contains("[DEBUG]"));
            assertFalse(server.run("tournament start harvest").contains("[DEBUG]"));
            // Switched on in the file and picked up by tournament reload without a restart.
            server.configure("config.yml", "debug", true);
            assertTrue(server.run("tournament reload", "tournament stop")
                    .contains("[DEBUG] Manual tournament stop executed by CONSOLE."));
        }
    }

    @Test
    void unexpiredSessionResumesWithItsScores() {
        try (TestServer server = TestServer.start(folder)) {
            // The server closes with the session still running, so the next start resumes it with
            // Alice at 2.
            server.run("join Alice", "tournament start fishing", "fish Alice CAUGHT_FISH", "fish Alice CAUGHT_FISH");
        }
        try (TestServer server = TestServer.start(folder)) {
            assertTrue(server.enableOutput().contains("[broadcast] [Tournament] Fishing has resumed!"));
            assertTrue(server.run("tournament leaderboard").contains("1. Alice - 2"));
        }
    }

    @Test
    void expiredSessionIsDroppedAndAFreshRotationStartsAtOnce() throws InterruptedException {
        try (TestServer server = TestServer.start(folder, "modes.fishing.duration-seconds", 1)) {
            server.run("join Alice", "tournament start fishing", "fish Alice CAUGHT_FISH");
        }
        // Sleeping just past the 1-second fishing duration leaves the saved session expired by the
        // next start.
        Thread.sleep(1100L);
        long started = System.nanoTime();
        // With no startup delay, the fresh rotation's first mode, Harvest, starts on the first
        // tick; the five-second bound checks that no wait was added.
        try (TestServer server = TestServer.start(folder, "tournament.startup-delay-seconds", 0)) {
            String output = server.enableOutput() + server.tick(1);
            assertFalse(output.contains("has resumed"), output);
            assertTrue(output.contains("[broadcast] [Tournament] Harvest has started!"), output);
            assertTrue(System.nanoTime() - started < 5_000_000_000L);
        }
    }

    @Test
    void resumeOffClearsTheSavedSession() {
        try (TestServer server = TestServer.start(folder)) {
            server.run("tournament start fishing");
        }
        // Starting with resume off must also drop the saved session, since the third start, with
        // resume on again, finds nothing to resume.
        try (TestServer server = TestServer.start(folder, "tournament.resume-active-tournament", false)) {
            assertFalse(server.enableOutput().contains("has resumed"));
        }
        try (TestServer server = TestServer.start(folder, "tournament.resume-active-tournament", true)) {
            assertFalse(server.enableOutput().contains("has resumed"));
        }
    }
}
