/*
 * Drives the /tournament command through TestServer console lines and checks each reply by
 * substring. One test walks the console through help, start, leaderboard, stop, skip, reload and
 * debug. One checks the refusal and usage messages, and one checks tab completion of subcommands
 * and modes. Each test opens its own TestServer on the JUnit temporary folder inside
 * try-with-resources, so close() runs when the test ends.
 */
package org.Galvovan.excelTournaments;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J7: /tournament from the console and from players. */
class TournamentCommandTest {

    /**
     * JUnit gives each test method its own new instance, so every test starts its TestServer on a
     * fresh temporary directory.
     */
    @TempDir
    Path folder;

    @Test
    void consoleShowsHelpStartsListsStopsSkipsAndReloads() {
        try (TestServer server = TestServer.start(folder)) {
            assertAnswer(server, "tournament", "/tournament stats <player> - show a player's stats");
            assertAnswer(server, "tournament start harvest", "Started a Harvest tournament.");
            // Alice joins and breaks one wheat block, which the next assertion expects to show as
            // a leaderboard score of 1; the output of this line is not checked.
            server.run("join Alice", "break Alice WHEAT");
            assertAnswer(server, "tournament leaderboard", "--- Tournament leaderboard ---\n1. Alice - 1\n");
            assertAnswer(server, "tournament stop", "The tournament was stopped without rewards.");
            // A new tournament is started so that skip has one to end; its own reply is not
            // asserted.
            server.run("tournament start fishing");
            assertAnswer(server, "tournament skip", "The tournament was ended; the next one starts now.");
            assertAnswer(server, "tournament reload", "Configuration reloaded.");
            assertAnswer(server, "tournament debug", "Debug logging is set by 'debug' in config.yml");
        }
    }

    @Test
    void checksAnswerWithTheirOwnMessages() {
        try (TestServer server = TestServer.start(folder, "modes.build.enabled", false)) {
            server.run("join Alice");
            // The "as Alice" prefix sends the command as the player, who is expected to be
            // refused, while the plain console lines below are expected to pass the permission
            // check.
            assertAnswer(server, "as Alice tournament start harvest", "[to Alice] You do not have permission to do that.");
            assertAnswer(server, "tournament start", "Usage: /tournament start <harvest|fishing|blocks_broken|build>");
            assertAnswer(server, "tournament start nonsense", "Unknown tournament mode: nonsense");
            assertAnswer(server, "tournament start build", "That tournament mode is disabled in config.yml.");
            assertAnswer(server, "tournament nonsense", "Unknown subcommand. Use /tournament for help.");
            assertAnswer(server, "tournament leaderboard", "No tournament is running.");
            assertAnswer(server, "tournament stop", "No tournament is running.");
            assertAnswer(server, "tournament skip", "No tournament is running to skip.");
            assertAnswer(server, "tournament stats", "Usage: /tournament stats <player>");
            // Nobody has never joined, while Alice has joined but has no recorded stats, so the
            // two names expect different replies.
            assertAnswer(server, "tournament stats Nobody", "That player is not online and has never joined.");
            assertAnswer(server, "tournament stats Alice", "No tournament stats for Alice.");
            server.run("tournament start harvest");
            // Only while a tournament runs does an empty board give its own message instead of "No
            // tournament is running."
            assertAnswer(server, "tournament leaderboard", "No scores recorded yet.");
        }
    }

    @Test
    void tabCompletionOffersSubcommandsAndEnabledModes() {
        try (TestServer server = TestServer.start(folder, "modes.build.enabled", false)) {
            // The trailing space leaves an empty word to complete, so all seven subcommands are
            // expected, in alphabetical order.
            assertAnswer(server, "tab tournament ", "[tab] debug leaderboard reload skip start stats stop\n");
            assertAnswer(server, "tab tournament st", "[tab] start stats stop\n");
            // build is not offered because this server was started with modes.build.enabled set to
            // false.
            assertAnswer(server, "tab tournament start ", "[tab] blocks_broken fishing harvest\n");
        }
    }

    /**
     * Passes when the reply contains the expected text anywhere; otherwise the whole reply becomes
     * the failure message.
     */
    private static void assertAnswer(TestServer server, String line, String expected) {
        String answer = server.run(line);
        assertTrue(answer.contains(expected), answer);
    }
}
