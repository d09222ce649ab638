/*
 * Drives the scheduler with short durations to check the order of a configured rotation, the pause
 * between tournaments, skipping, the boss bar during a session and a manual start after a stop.
 */
package org.Galvovan.excelTournaments;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J2 rotation, J8 boss bar, and a manual start that the scheduler watches (J7, J9). */
class RotationTest {

    @TempDir
    Path folder;

    @Test
    void enabledModesTakeTurnsWithAnIntermissionAndSkipStartsTheNextAtOnce() {
        // Build lasts 1 second and the pause 1 second; fishing is disabled, so the rotation runs
        // build, harvest, blocks_broken.
        try (TestServer server = TestServer.start(folder, "tournament.startup-delay-seconds", 0,
                "tournament.intermission-seconds", 1, "tournament.rotation", List.of("build", "fishing", "harvest", "blocks_broken"),
                "modes.fishing.enabled", false, "modes.build.duration-seconds", 1)) {
            assertTrue(server.tick(1).contains("[broadcast] [Tournament] Build has started! Place blocks to score points."));
            // After 1.2 seconds Build has ended, but the 1-second pause is still running, so
            // nothing new has started.
            String ended = server.run("wait 1.2");
            assertTrue(ended.contains("Build has ended!"), ended);
            assertFalse(ended.contains("has started"), ended);
            assertTrue(server.run("wait 1").contains("Harvest has started!"));
            // Skip ends Harvest, and the next enabled mode starts on the following tick without
            // the pause.
            String skipped = server.run("tournament skip") + server.tick(1);
            assertTrue(skipped.contains("Harvest has ended!") && skipped.contains("Blocks Broken has started!"), skipped);
            assertFalse(skipped.contains("Fishing"), skipped);
        }
    }

    @Test
    void bossBarShowsModeTimeAndLeaderWithGrowingProgressWhileASessionRuns() {
        try (TestServer server = TestServer.start(folder, "modes.harvest.duration-seconds", 4)) {
            server.run("join Alice");
            String started = server.run("tournament start harvest", "break Alice WHEAT");
            assertTrue(started.contains("[bossbar] shown"), started);
            assertTrue(started.contains("[bossbar] Tournament | Harvest | 3s | Leader: Alice"), started);
            // A later bar reports a larger progress value than the one shown at the start.
            assertTrue(progress(server.run("wait 1.1")) > progress(started));
            assertTrue(server.run("tournament stop").contains("[bossbar] hidden"));
        }
    }

    @Test
    void manualStartAfterStopEndsByItselfAndTheRotationGoesOn() {
        try (TestServer server = TestServer.start(folder, "modes.fishing.duration-seconds", 1, "tournament.intermission-seconds", 1)) {
            // Fishing is started by hand after a stop, yet the scheduler still ends it after 1
            // second, pays its rewards and, after the 1-second pause, starts Harvest.
            server.run("join Alice", "tournament start harvest", "tournament stop", "tournament start fishing", "fish Alice CAUGHT_FISH");
            String ended = server.run("wait 1.2");
            assertTrue(ended.contains("Fishing has ended!") && ended.contains("[dispatch] give Alice minecraft:diamond 5"), ended);
            assertTrue(server.run("wait 1").contains("Harvest has started!"));
        }
    }

    /**
     * Returns the last progress value printed, or -1 when none is found; the pattern reads one
     * digit, a dot and two decimals, as in 0.25.
     */
    private static double progress(String output) {
        Matcher matcher = Pattern.compile("\\(progress (\\d\\.\\d\\d)\\)").matcher(output);
        double last = -1;
        while (matcher.find()) {
            last = Double.parseDouble(matcher.group(1));
        }
        return last;
    }
}
