/*
 * Checks, for each of the four modes, which actions add points and how creative mode and config
 * changes applied by tournament reload affect them. It also checks that starting another mode
 * begins a fresh count.
 */
package org.Galvovan.excelTournaments;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J3 to J6: what each tracker counts. */
class ScoringTest {

    @TempDir
    Path folder;

    @Test
    void harvestScoresGrownCropsAndPumpkinsTheBreakerDidNotPlace() {
        try (TestServer server = TestServer.start(folder)) {
            // Alice scores only the first wheat: stone does not count, the pumpkin she placed is
            // ignored and her creative break adds nothing. Bob scores Alice's pumpkin and the
            // melon, for 2.
            server.run("join Alice", "join Bob", "tournament start harvest",
                    "break Alice WHEAT", "break Alice CARROTS 0 64 0 6", "break Alice STONE",
                    "place Alice PUMPKIN 1 64 1", "break Alice PUMPKIN 1 64 1",
                    "break Bob PUMPKIN 1 64 1", "break Bob MELON 2 64 2",
                    "gamemode Alice creative", "break Alice WHEAT");
            assertEquals("1", server.papi("Alice", "player_score"));
            assertEquals("2", server.papi("Bob", "player_score"));
            server.configure("config.yml", "modes.harvest.include-pumpkins-and-melons", false);
            // With pumpkins and melons excluded, Bob's new melon adds nothing.
            server.run("tournament reload", "break Bob MELON 3 64 3");
            assertEquals("2", server.papi("Bob", "player_score"));
            // The new blocks_broken session starts Bob from 0, and his wheat break counts there as
            // 1.
            server.run("tournament start blocks_broken", "break Bob WHEAT 4 64 4 7");
            assertEquals("1", server.papi("Bob", "player_score"));
        }
    }

    @Test
    void fishingScoresCaughtFishAndCreativeOnlyWhenAllowed() {
        try (TestServer server = TestServer.start(folder)) {
            // Only CAUGHT_FISH counts; BITE, CAUGHT_ENTITY and the creative catch do not, leaving
            // 1.
            server.run("join Alice", "tournament start fishing", "fish Alice CAUGHT_FISH", "fish Alice BITE",
                    "fish Alice CAUGHT_ENTITY", "gamemode Alice creative", "fish Alice CAUGHT_FISH");
            assertEquals("1", server.papi("Alice", "player_score"));
            server.configure("config.yml", "modes.fishing.allow-creative", true);
            server.run("tournament reload", "fish Alice CAUGHT_FISH");
            assertEquals("2", server.papi("Alice", "player_score"));
            // In a build session a catch scores nothing, and scores start again at 0.
            server.run("tournament start build", "fish Alice CAUGHT_FISH");
            assertEquals("0", server.papi("Alice", "player_score"));
        }
    }

    @Test
    void blocksBrokenScoresCountedMaterialsButNotRecentlyPlacedBlocks() {
        try (TestServer server = TestServer.start(folder)) {
            // Stone and the untouched dirt count; the dirt Alice placed and her creative break do
            // not, for 2.
            server.run("join Alice", "tournament start blocks_broken", "break Alice STONE", "break Alice DIRT 1 64 1",
                    "place Alice DIRT 2 64 2", "break Alice DIRT 2 64 2", "gamemode Alice creative", "break Alice STONE");
            assertEquals("2", server.papi("Alice", "player_score"));
            server.configure("config.yml", "modes.blocks_broken.counted-materials", List.of("coal_ore"),
                    "modes.blocks_broken.ignore-player-placed-blocks", false, "modes.blocks_broken.allow-creative", true);
            // The lower-case coal_ore becomes COAL_ORE, so stone stops counting while coal ore at
            // her earlier placement spot counts, for 3.
            server.run("tournament reload", "break Alice STONE", "break Alice COAL_ORE 2 64 2");
            assertEquals("3", server.papi("Alice", "player_score"));
        }
    }

    @Test
    void buildScoresPointsPerPlacedCountedBlock() {
        try (TestServer server = TestServer.start(folder,
                "modes.build.score-per-place", 3, "modes.build.counted-materials", List.of("BRICKS"))) {
            // The bricks give 3 points; dirt is not a counted material and the creative placement
            // is not allowed.
            server.run("join Alice", "tournament start build", "place Alice BRICKS", "place Alice DIRT",
                    "gamemode Alice creative", "place Alice BRICKS");
            assertEquals("3", server.papi("Alice", "player_score"));
            server.configure("config.yml", "modes.build.score-per-place", 0, "modes.build.allow-creative", true);
            // With score-per-place 0, the creative brick still adds 1, as the expected 4 shows.
            server.run("tournament reload", "place Alice BRICKS");
            assertEquals("4", server.papi("Alice", "player_score"));
        }
    }
}
