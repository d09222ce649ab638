/*
 * Checks the leaderboard order, the leader placeholder and which reward commands each finisher
 * receives when a session ends.
 */
package org.Galvovan.excelTournaments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ranking behind the leaderboard and the rewards (J7, J9). */
class RankingAndRewardsTest {

    @TempDir
    Path folder;

    @Test
    void leaderboardRanksByScoreThenWhoScoredFirstThenName() {
        try (TestServer server = TestServer.start(folder)) {
            server.run("join Bob", "join Alice", "tournament start fishing", "fish Bob CAUGHT_FISH", "fish Alice CAUGHT_FISH");
            // Tied at 1, Bob ranks above Alice because he scored first, though Alice comes first
            // by name.
            assertTrue(server.run("tournament leaderboard").contains("1. Bob - 1\n2. Alice - 1\n"));
            server.run("fish Alice CAUGHT_FISH", "join Zed", "join Amy");
            String board = server.run("tournament leaderboard");
            // Amy and Zed tie at 0 with no scoring time, so Amy takes third by name and Zed,
            // fourth, is not on the board.
            assertTrue(board.contains("1. Alice - 2\n2. Bob - 1\n3. Amy - 0\n"), board);
            assertFalse(board.contains("Zed"), board);
            assertEquals("Alice", server.papi("Bob", "leader_name"));
        }
    }

    @Test
    void topThreeGetTheirPlaceCommandsAndOthersAtTheRequiredScoreGetParticipation() {
        try (TestServer server = TestServer.start(folder)) {
            server.configure("rewards.yml", "participation.required-score", 2);
            server.run("tournament reload", "tournament start fishing");
            // Ann catches 5 fish, Ben 4, Cat 3, Dan 2 and Eve 1. With the required score at 2,
            // Ann, Ben and Cat get place commands and Dan gets participation. Eve, at 1, gets
            // nothing, and Ann receives no participation reward on top of her place.
            String[] players = {"Ann", "Ben", "Cat", "Dan", "Eve"};
            for (int i = 0; i < players.length; i++) {
                server.run("join " + players[i]);
                for (int catches = 5 - i; catches > 0; catches--) {
                    server.run("fish " + players[i] + " CAUGHT_FISH");
                }
            }
            String ended = server.run("tournament skip");
            assertTrue(ended.contains("[dispatch] give Ann minecraft:diamond 5\n[dispatch] say Ann took place 1 in Fishing with 5 points"), ended);
            assertTrue(ended.contains("[dispatch] say Cat took place 3 in Fishing with 3 points"), ended);
            assertTrue(ended.contains("[dispatch] give Dan minecraft:emerald 1"), ended);
            assertFalse(ended.contains("give Eve") || ended.contains("give Ann minecraft:emerald"), ended);
        }
    }
}
