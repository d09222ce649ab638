/*
 * Checks that join and quit update the boss bar, the leaderboard and the harvest placement memory.
 */
package org.Galvovan.excelTournaments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J14: players joining and leaving. */
class PlayerConnectionTest {

    @TempDir
    Path folder;

    @Test
    void joinListsThePlayerOnTheBarAndLeavingDropsThemAndTheirHarvestPlacements() {
        try (TestServer server = TestServer.start(folder)) {
            server.run("join Alice", "tournament start harvest");
            assertTrue(server.run("join Bob").contains("[bossbar] added Bob"));
            // A player who joins mid-session is listed at 0 before scoring.
            assertTrue(server.run("tournament leaderboard").contains("1. Bob - 0"));
            server.run("place Alice PUMPKIN 1 64 1");
            assertTrue(server.run("quit Alice").contains("[bossbar] removed Alice"));
            // The pumpkin Alice placed counts when she breaks it after rejoining, so quitting
            // dropped her placement record.
            server.run("join Alice", "break Alice PUMPKIN 1 64 1");
            assertEquals("1", server.papi("Alice", "player_score"));
        }
    }
}
