/*
 * Requests every placeholder key at once, first before any tournament and again after a skipped
 * Harvest session and a new one, covering session, scheduler, stat and podium values. assertAll
 * sends one papi line for Alice and matches the reply field by field.
 */
package org.Galvovan.excelTournaments;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J11: every %exceltournaments_...% key, without and with a session. */
class PlaceholderTest {

    /**
     * Each expected string below holds one semicolon-separated field per key, in this order.
     */
    private static final String KEYS = "mode leader_name leader_score time_left time_left_formatted next_start "
            + "next_start_formatted player_score player_wins wins_current_mode wins_harvest wins_fishing "
            + "wins_blocks_broken wins_build best_score best_score_harvest best_score_fishing "
            + "best_score_blocks_broken best_score_build first_place_name first_place_score second_place_name "
            + "second_place_score third_place_name third_place_score first_place second_place third_place";

    @TempDir
    Path folder;

    @Test
    void everyPlaceholderAnswersFromSessionSchedulerStatsAndPodium() {
        try (TestServer server = TestServer.start(folder)) {
            server.run("join Alice", "join Bob");
            // With no session running, the mode and leader are blank, time left is 0 and 0s, and
            // every score, win and podium field is 0 or blank.
            assertAll(server, ";;0;0;0s;\\d+;[\\dms ]+;0;0;0;0;0;0;0;0;0;0;0;0;;0;;0;;0;;;");
            server.run("tournament start harvest", "break Alice WHEAT", "break Alice WHEAT", "break Bob WHEAT",
                    "tournament skip");
            server.tick(1);
            server.run("break Bob WHEAT");
            // Alice won the skipped session 2 to 1, giving her one Harvest win, best score 2 and
            // the podium Alice - 2, Bob - 1. In the new Harvest session, Bob's one break makes him
            // leader and Alice's score is 0.
            assertAll(server, "Harvest;Bob;1;\\d+;[\\dms ]+;0;0s;0;1;1;1;0;0;0;2;2;0;0;0;Alice;2;Bob;1;;0;Alice - 2;Bob - 1;");
        }
    }

    private static void assertAll(TestServer server, String expected) {
        String request = Arrays.stream(KEYS.split(" ")).map(key -> "%exceltournaments_" + key + "%")
                .collect(Collectors.joining(";"));
        String answer = server.run("papi Alice " + request);
        assertTrue(answer.matches("(?s).*\\[papi] " + expected + "\n"), answer);
    }
}
