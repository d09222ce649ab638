/*
 * Runs the same end-of-session checks against SQLite and against a MySQL server on localhost, and
 * checks the fallback from an unreachable MySQL. assertTournamentsRecorded plays two fishing
 * sessions, then reads back rewards, stats, per-mode bests and the podium.
 */
package org.Galvovan.excelTournaments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J9 ending and rewards, J10 player stats, J11 podium and J13 storage backends. The MariaDB test needs the
 * server that .ci/run starts: database exceltournaments, user and password tournaments, on localhost.
 */
class StorageTest {

    @TempDir
    Path folder;

    @Test
    void sqliteKeepsRewardsStatsAndPodium() {
        try (TestServer server = TestServer.start(folder)) {
            assertTournamentsRecorded(server);
        }
    }

    @Test
    void mariaDbKeepsRewardsStatsAndPodium() throws SQLException {
        try (Connection connection = DriverManager.getConnection(
                "jdbc:mysql://localhost:3306/exceltournaments", "tournaments", "tournaments");
             Statement statement = connection.createStatement()) {
            // Drops the plugin's tables so each run starts from an empty database.
            statement.execute("DROP TABLE IF EXISTS tournament_sessions, tournament_scores, tournament_history, player_mode_stats");
        }
        try (TestServer server = TestServer.start(folder, "database.type", "mysql",
                "database.mysql.username", "tournaments", "database.mysql.password", "tournaments")) {
            assertTrue(server.enableOutput().contains("ExcelTournaments-MySQL - Start completed."), server.enableOutput());
            assertTournamentsRecorded(server);
        }
    }

    @Test
    void unreachableMySqlFallsBackToSqliteOnlyWhenAllowed() {
        // Port 1 leaves MySQL unreachable; with fallback on by default, the plugin starts on
        // SQLite and commands still work.
        try (TestServer server = TestServer.start(folder, "database.type", "mysql", "database.mysql.port", 1)) {
            assertTrue(server.enableOutput().contains("ExcelTournaments-SQLite - Start completed."));
            assertTrue(server.run("tournament start harvest").contains("Started a Harvest tournament."));
        }
        // The config.yml from the first start is edited in place, so type mysql and port 1 still
        // hold. With fallback off, the enable fails and the tournament command is unknown.
        try (TestServer server = TestServer.start(folder, "database.sqlite-fallback", false)) {
            String output = server.enableOutput();
            assertTrue(output.contains("Error occurred while enabling ExcelTournaments"), output);
            assertTrue(output.contains("MySQL initialization failed and SQLite fallback is disabled."), output);
            assertTrue(server.run("tournament").contains("Unknown command."));
        }
    }

    private static void assertTournamentsRecorded(TestServer server) {
        server.run("join Alice", "join Bob", "join Carol", "join Dave", "tournament start fishing");
        fish(server, "Alice", 5);
        fish(server, "Bob", 3);
        fish(server, "Carol", 1);
        fish(server, "Dave", 1);
        // Scores are 5, 3, 1 and 1: places 1 to 3 get 5, 3 and 1 diamonds, with Carol, who scored
        // first, third. Dave, tied but fourth, gets the participation emerald.
        String ended = server.run("tournament skip");
        assertTrue(ended.contains("[broadcast] [Tournament] Winner: Alice with 5 points!"), ended);
        for (String reward : List.of("give Alice minecraft:diamond 5", "give Bob minecraft:diamond 3",
                "give Carol minecraft:diamond 1", "give Dave minecraft:emerald 1")) {
            assertTrue(ended.contains("[dispatch] " + reward), reward);
        }

        // Stats are read after Alice quits, so last seen carries a date.
        String stats = server.run("quit Alice", "tournament stats Alice");
        assertTrue(stats.contains("Wins: 1") && stats.contains("Best score: 5") && stats.contains("Mode: Fishing"), stats);
        assertTrue(stats.matches("(?s).*Last seen: \\d{4}-\\d\\d-\\d\\d .*"), stats);
        assertEquals("Alice - 5", server.papi("Alice", "first_place"));
        assertEquals("Bob - 3", server.papi("Alice", "second_place"));
        assertEquals("Carol - 1", server.papi("Alice", "third_place"));

        // Bob wins the second session 2 to 1. Alice's best fishing score stays 5, Bob gains a
        // fishing win, and the podium shows only this latest session.
        server.run("join Alice", "tournament start fishing");
        fish(server, "Alice", 1);
        fish(server, "Bob", 2);
        server.run("tournament skip");
        assertEquals("5", server.papi("Alice", "best_score_fishing"));
        assertEquals("1", server.papi("Bob", "wins_fishing"));
        assertEquals("Bob - 2", server.papi("Alice", "first_place"));
    }

    private static void fish(TestServer server, String player, int catches) {
        for (int i = 0; i < catches; i++) {
            server.run("fish " + player + " CAUGHT_FISH");
        }
    }
}
