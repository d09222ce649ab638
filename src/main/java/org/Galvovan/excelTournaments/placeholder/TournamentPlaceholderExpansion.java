/*
 * Exposes tournament state to PlaceholderAPI under the "exceltournaments" identifier. onRequest
 * lowercases the key and sends it to a helper. The helpers read live data from TournamentManager
 * (mode, leader, remaining time, the player's current score), the next start from
 * TournamentScheduler, or stored results from PlayerStatsRepository (wins, best scores, latest
 * completed podium). Helpers fall back to "" or "0" when there is no session, player, mode or
 * stored record.
 */
package org.Galvovan.excelTournaments.placeholder;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.Galvovan.excelTournaments.model.PlayerScore;
import org.Galvovan.excelTournaments.model.WinnerEntry;
import org.Galvovan.excelTournaments.storage.PlayerStatsRepository;
import org.Galvovan.excelTournaments.tournament.TournamentManager;
import org.Galvovan.excelTournaments.tournament.TournamentMode;
import org.Galvovan.excelTournaments.tournament.TournamentScheduler;
import org.Galvovan.excelTournaments.tournament.TournamentSession;
import org.Galvovan.excelTournaments.util.FormatUtil;
import org.Galvovan.excelTournaments.util.TimeUtil;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

public final class TournamentPlaceholderExpansion extends PlaceholderExpansion {

    private final JavaPlugin plugin;
    private final TournamentManager tournamentManager;
    private final TournamentScheduler tournamentScheduler;
    private final PlayerStatsRepository playerStatsRepository;

    public TournamentPlaceholderExpansion(JavaPlugin plugin,
                                          TournamentManager tournamentManager,
                                          TournamentScheduler tournamentScheduler,
                                          PlayerStatsRepository playerStatsRepository) {
        // All four collaborators are required, and a null one fails here with a
        // NullPointerException naming it.
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.tournamentManager = Objects.requireNonNull(tournamentManager, "tournamentManager");
        this.tournamentScheduler = Objects.requireNonNull(tournamentScheduler, "tournamentScheduler");
        this.playerStatsRepository = Objects.requireNonNull(playerStatsRepository, "playerStatsRepository");
    }

    @Override
    public String getIdentifier() {
        return "exceltournaments";
    }

    @Override
    public String getAuthor() {
        // Uses the first author listed in the plugin description, or "Unknown" when the list is
        // empty.
        return plugin.getDescription().getAuthors().isEmpty()
                ? "Unknown"
                : plugin.getDescription().getAuthors().getFirst();
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true tells PlaceholderAPI to keep this expansion registered when it reloads
        // its expansions.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Null or blank parameters return an empty string instead of reaching the switch.
        if (params == null || params.isBlank()) {
            return "";
        }

        // Keys match regardless of case, using the ROOT locale, so "Leader_Name" resolves the same
        // as "leader_name".
        String key = params.toLowerCase(Locale.ROOT);
        // The active mode is read once for the mode-dependent keys. It is null without a session,
        // which makes wins_current_mode and best_score return "0".
        TournamentMode activeMode = getActiveMode();

        return switch (key) {
            case "mode" -> getActiveModeName();
            case "leader_name" -> getLeaderName();
            case "leader_score" -> getLeaderScore();
            // Raw second counts come from Duration.getSeconds, which drops the fraction, so 90.7
            // seconds reads as 90.
            case "time_left" -> String.valueOf(getTimeLeftSeconds());
            case "time_left_formatted" -> formatDuration(getTimeLeftDuration());
            case "next_start" -> String.valueOf(getNextStartSeconds());
            case "next_start_formatted" -> formatDuration(getNextStartDuration());
            case "player_score" -> getPlayerCurrentScore(player);
            case "player_wins" -> getTotalWins(player);
            case "wins_current_mode" -> getWinsForMode(player, activeMode);
            case "wins_harvest" -> getWinsForMode(player, TournamentMode.HARVEST);
            case "wins_fishing" -> getWinsForMode(player, TournamentMode.FISHING);
            case "wins_blocks_broken" -> getWinsForMode(player, TournamentMode.BLOCKS_BROKEN);
            case "wins_build" -> getWinsForMode(player, TournamentMode.BUILD);
            case "best_score" -> getBestScore(player, activeMode);
            case "best_score_harvest" -> getBestScore(player, TournamentMode.HARVEST);
            case "best_score_fishing" -> getBestScore(player, TournamentMode.FISHING);
            case "best_score_blocks_broken" -> getBestScore(player, TournamentMode.BLOCKS_BROKEN);
            case "best_score_build" -> getBestScore(player, TournamentMode.BUILD);
            // Podium keys read the latest completed tournament from storage, not the running
            // session, and each lookup queries the repository again.
            case "first_place_name" -> getPodiumName(1);
            case "first_place_score" -> getPodiumScore(1);
            case "second_place_name" -> getPodiumName(2);
            case "second_place_score" -> getPodiumScore(2);
            case "third_place_name" -> getPodiumName(3);
            case "third_place_score" -> getPodiumScore(3);
            // Combined keys render as "name - score", for example a name followed by " - 42".
            case "first_place" -> getPodiumCombined(1);
            case "second_place" -> getPodiumCombined(2);
            case "third_place" -> getPodiumCombined(3);
            default -> "";
        };
    }

    private String getActiveModeName() {
        TournamentMode mode = getActiveMode();
        return mode == null ? "" : mode.getDisplayName();
    }

    /**
     * Returns null when no session is active, which callers treat as having no mode.
     */
    private TournamentMode getActiveMode() {
        return tournamentManager.getActiveSession() != null
                ? tournamentManager.getActiveSession().getMode()
                : null;
    }

    private String getLeaderName() {
        PlayerScore leader = tournamentManager.getLeader();
        return leader == null ? "" : leader.getPlayerName();
    }

    private String getLeaderScore() {
        PlayerScore leader = tournamentManager.getLeader();
        // With no leader the name placeholder is empty, but the score reads "0" to match the other
        // numeric fallbacks.
        return leader == null ? "0" : String.valueOf(leader.getScore());
    }

    private long getTimeLeftSeconds() {
        return getTimeLeftDuration().getSeconds();
    }

    private Duration getTimeLeftDuration() {
        // Remaining time is computed against the current instant on every request, so each
        // placeholder parse sees a fresh value.
        return tournamentManager.getRemainingTime(Instant.now());
    }

    private long getNextStartSeconds() {
        return getNextStartDuration().getSeconds();
    }

    private Duration getNextStartDuration() {
        return tournamentScheduler.getTimeUntilNextStart(Instant.now());
    }

    private String getPlayerCurrentScore(OfflinePlayer player) {
        // A request without a player, or with a player lacking a UUID, reads as a score of 0.
        if (player == null || player.getUniqueId() == null) {
            return "0";
        }

        TournamentSession session = tournamentManager.getActiveSession();
        if (session == null) {
            return "0";
        }

        // A player with no entry in the active session gets "0" rather than an empty string.
        return session.getScore(player.getUniqueId())
                .map(score -> String.valueOf(score.getScore()))
                .orElse("0");
    }

    private String getTotalWins(OfflinePlayer player) {
        if (player == null || player.getUniqueId() == null) {
            return "0";
        }

        return String.valueOf(playerStatsRepository.getTotalWins(player.getUniqueId()));
    }

    private String getWinsForMode(OfflinePlayer player, TournamentMode mode) {
        // A null mode arrives from wins_current_mode when no session is active.
        if (player == null || player.getUniqueId() == null || mode == null) {
            return "0";
        }

        return String.valueOf(playerStatsRepository.getWinsByMode(player.getUniqueId(), mode));
    }

    private String getBestScore(OfflinePlayer player, TournamentMode mode) {
        if (player == null || player.getUniqueId() == null || mode == null) {
            return "0";
        }

        // The best score comes from the stored stats for this player and mode, and a missing
        // record yields "0".
        Optional<PlayerStatsRepository.PlayerStatsSnapshot> snapshot =
                playerStatsRepository.findByPlayerId(player.getUniqueId(), mode);

        return snapshot.map(stats -> String.valueOf(stats.bestScore()))
                .orElse("0");
    }

    /**
     * Takes the first entry whose place matches, and an unfilled place gives an empty name.
     */
    private String getPodiumName(int place) {
        return getLatestPodium().stream()
                .filter(entry -> entry.getPlace() == place)
                .map(WinnerEntry::getPlayerName)
                .findFirst()
                .orElse("");
    }

    /**
     * An unfilled place reads "0". The name and score lookups each fetch the podium separately.
     */
    private String getPodiumScore(int place) {
        return getLatestPodium().stream()
                .filter(entry -> entry.getPlace() == place)
                .map(entry -> String.valueOf(entry.getScore()))
                .findFirst()
                .orElse("0");
    }

    private String getPodiumCombined(int place) {
        String name = getPodiumName(place);
        String score = getPodiumScore(place);

        // A blank name marks an unfilled place, so the combined form returns "" instead of " - 0".
        if (name.isBlank()) {
            return "";
        }

        return name + " - " + score;
    }

    private List<WinnerEntry> getLatestPodium() {
        Optional<PlayerStatsRepository.LatestPodiumSnapshot> snapshotOptional =
                playerStatsRepository.findLatestCompletedPodium();

        // With no completed tournament on record the podium is empty, so every podium placeholder
        // falls back to "" or "0".
        if (snapshotOptional.isEmpty()) {
            return List.of();
        }

        // Each place becomes a WinnerEntry only when its stored name is non-null, always with a
        // null player id. A place keeps its number even when an earlier one is missing, so an
        // empty second place with a filled third still yields place 3.
        PlayerStatsRepository.LatestPodiumSnapshot snapshot = snapshotOptional.get();

        // Empty podium places are null and filtered out
        return Stream.of(
                snapshot.firstPlayerName() == null ? null : new WinnerEntry(
                        1,
                        null,
                        snapshot.firstPlayerName(),
                        snapshot.firstPlayerScore()
                ),
                snapshot.secondPlayerName() == null ? null : new WinnerEntry(
                        2,
                        null,
                        snapshot.secondPlayerName(),
                        snapshot.secondPlayerScore()
                ),
                snapshot.thirdPlayerName() == null ? null : new WinnerEntry(
                        3,
                        null,
                        snapshot.thirdPlayerName(),
                        snapshot.thirdPlayerScore()
                ))
                .filter(Objects::nonNull)
                .toList();
    }

    private String formatDuration(Duration duration) {
        // The text from TimeUtil.formatDuration is passed through FormatUtil.colorize before being
        // returned.
        return FormatUtil.colorize(TimeUtil.formatDuration(duration));
    }
}
