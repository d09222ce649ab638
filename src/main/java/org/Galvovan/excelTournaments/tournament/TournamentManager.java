/*
 * Keeps at most one tournament session in memory and handles its whole life: starting, resuming,
 * stopping, scoring and final settlement. Each change to the session is followed by a snapshot
 * save through TournamentRepository, and the boss bar is refreshed when the session changes. Every
 * public method is synchronized on the manager, so session swaps, score updates and finalization
 * never interleave. Finalization runs in a fixed order: sort the scores, take up to three winners,
 * broadcast, run top and participation rewards, record player stats, save history, then delete the
 * stored session.
 */
package org.Galvovan.excelTournaments.tournament;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.Galvovan.excelTournaments.config.LangManager;
import org.Galvovan.excelTournaments.model.PlayerScore;
import org.Galvovan.excelTournaments.model.TournamentSnapshot;
import org.Galvovan.excelTournaments.model.WinnerEntry;
import org.Galvovan.excelTournaments.reward.RewardManager;
import org.Galvovan.excelTournaments.storage.PlayerStatsRepository;
import org.Galvovan.excelTournaments.storage.TournamentRepository;
import org.Galvovan.excelTournaments.tournament.leaderboard.LeaderboardService;
import org.Galvovan.excelTournaments.ui.BossBarService;
import org.Galvovan.excelTournaments.util.DebugLogger;
import org.Galvovan.excelTournaments.util.FormatUtil;
import org.bukkit.Bukkit;

public final class TournamentManager {

    private final DebugLogger debugLogger;
    private final LangManager langManager;
    private final LeaderboardService leaderboardService;
    private final TieBreakService tieBreakService;
    private final RewardManager rewardManager;
    private final TournamentRepository tournamentRepository;
    private final PlayerStatsRepository playerStatsRepository;

    /**
     * Injected after construction through the setter and may stay null, so each use checks for
     * null first.
     */
    private BossBarService bossBarService;
    /**
     * Null means no tournament is running. It is only reassigned inside synchronized methods.
     */
    private TournamentSession activeSession;

    public TournamentManager(
            DebugLogger debugLogger,
            LangManager langManager,
            LeaderboardService leaderboardService,
            TieBreakService tieBreakService,
            RewardManager rewardManager,
            TournamentRepository tournamentRepository,
            PlayerStatsRepository playerStatsRepository
    ) {
        this.debugLogger = Objects.requireNonNull(debugLogger, "debugLogger");
        this.langManager = Objects.requireNonNull(langManager, "langManager");
        this.leaderboardService = Objects.requireNonNull(leaderboardService, "leaderboardService");
        this.tieBreakService = Objects.requireNonNull(tieBreakService, "tieBreakService");
        this.rewardManager = Objects.requireNonNull(rewardManager, "rewardManager");
        this.tournamentRepository = Objects.requireNonNull(tournamentRepository, "tournamentRepository");
        this.playerStatsRepository = Objects.requireNonNull(playerStatsRepository, "playerStatsRepository");
    }

    public synchronized void setBossBarService(BossBarService bossBarService) {
        this.bossBarService = bossBarService;
    }

    public synchronized TournamentSession getActiveSession() {
        return activeSession;
    }

    public synchronized boolean hasActiveSession() {
        return activeSession != null;
    }

    /**
     * While a session is active, stats are looked up for that session's mode. Otherwise the latest
     * stats for the player are returned, whatever their mode. A null id yields empty.
     */
    public synchronized Optional<PlayerStatsRepository.PlayerStatsSnapshot> getPlayerStats(UUID playerId) {
        if (playerId == null) {
            return Optional.empty();
        }
        if (activeSession != null) {
            return playerStatsRepository.findByPlayerId(playerId, activeSession.getMode());
        }
        return playerStatsRepository.findLatestByPlayerId(playerId);
    }

    /**
     * Passes the call on to the scheduler and returns empty when no scheduler is given.
     */
    public synchronized Optional<Instant> getNextScheduledStartAt(TournamentScheduler scheduler) {
        if (scheduler == null) {
            return Optional.empty();
        }
        return scheduler.getNextScheduledStartAt();
    }

    /**
     * Returns zero when no session exists, so callers never need a null check.
     */
    public synchronized Duration getRemainingTime(Instant now) {
        if (activeSession == null) {
            return Duration.ZERO;
        }
        return activeSession.getRemainingTime(now);
    }

    public synchronized void refreshBossBar() {
        if (bossBarService != null) {
            bossBarService.onSessionChanged();
        }
    }

    /**
     * The end is derived from the duration. For example, a start instant plus 30 minutes gives an
     * endsAt 30 minutes later. A zero or negative duration is rejected before any state changes.
     */
    public synchronized void startNextTournament(TournamentMode mode, Duration duration, Instant startedAt) {
        validateMode(mode);
        validateInstant(startedAt, "startedAt");

        if (duration == null || duration.isZero() || duration.isNegative()) {
            throw new IllegalArgumentException("duration must be positive");
        }

        // Drops any previous session from memory without finalizing or saving it, so that
        // session's rewards are not paid.
        clearCurrentSession();

        Instant endsAt = startedAt.plus(duration);
        // Each start gets a fresh random session id, which later keys the history record and the
        // stored-session deletion.
        this.activeSession = new TournamentSession(UUID.randomUUID(), mode, startedAt, endsAt);

        tournamentRepository.deleteAllActiveSessionData();
        tournamentRepository.saveActiveSession(this.activeSession.toSnapshot());

        broadcastTournamentMessage("lang.tournament.start", mode);

        debugLogger.debug(
                "Started tournament session " + activeSession.getSessionId()
                        + " for mode " + mode.getKey() + "."
        );
        refreshBossBar();
    }

    /**
     * Same sequence as startNextTournament, but the caller supplies the end instant. Equal start
     * and end instants are rejected because endsAt must be strictly after startedAt.
     */
    public synchronized void startFresh(TournamentMode mode, Instant startedAt, Instant endsAt) {
        validateMode(mode);
        validateInstant(startedAt, "startedAt");
        validateInstant(endsAt, "endsAt");

        if (!endsAt.isAfter(startedAt)) {
            throw new IllegalArgumentException("endsAt must be after startedAt");
        }

        clearCurrentSession();

        this.activeSession = new TournamentSession(UUID.randomUUID(), mode, startedAt, endsAt);

        tournamentRepository.deleteAllActiveSessionData();
        tournamentRepository.saveActiveSession(this.activeSession.toSnapshot());

        broadcastTournamentMessage("lang.tournament.start", mode);

        debugLogger.debug(
                "Started fresh tournament session " + activeSession.getSessionId()
                        + " for mode " + mode.getKey() + "."
        );
        refreshBossBar();
    }

    /**
     * Rebuilds the session from a stored snapshot and neither wipes nor re-saves stored data. It
     * broadcasts the resumed message instead of the start message.
     */
    public synchronized void resume(TournamentSnapshot snapshot) {
        if (snapshot == null) {
            throw new IllegalArgumentException("snapshot must not be null");
        }

        clearCurrentSession();
        this.activeSession = new TournamentSession(snapshot);

        debugLogger.debug(
                "Resumed tournament session " + activeSession.getSessionId()
                        + " for mode " + activeSession.getMode().getKey() + "."
        );

        broadcastTournamentMessage("lang.tournament.resumed", activeSession.getMode());
        refreshBossBar();
    }

    /**
     * Saves the snapshot before clearing, because clearing drops the only in-memory copy. No
     * winners, rewards, stats or history are produced. Does nothing when no session is active.
     */
    public synchronized void stop() {
        if (activeSession == null) {
            return;
        }

        debugLogger.debug(
                "Stopping active tournament session " + activeSession.getSessionId()
                        + " without finalizing rewards."
        );

        tournamentRepository.saveActiveSession(activeSession.toSnapshot());
        clearCurrentSession();
    }

    /**
     * Returns null when no session is active. Otherwise it settles the session and returns its id,
     * mode and winners.
     */
    public synchronized TournamentResult endActiveTournament() {
        if (activeSession == null) {
            return null;
        }

        TournamentSession session = activeSession;
        TournamentMode mode = session.getMode();

        // The leaderboard service is given a new list rather than the session's own collection, so
        // sorting cannot touch the session's scores.
        List<PlayerScore> sortedScores = leaderboardService.getSortedLeaderboard(new ArrayList<>(session.getScores()));
        List<WinnerEntry> winners = buildWinnerEntries(sortedScores);
        // Taken once, so the stats record uses one completion instant for every player.
        Instant completedAt = Instant.now();

        broadcastTournamentEnd(mode, winners);

        // Top rewards are skipped only when nobody has a score entry.
        if (!winners.isEmpty()) {
            rewardManager.executeTopRewards(mode, winners);
        }

        // Participation rewards go to players outside the top three who scored at least 1, in
        // leaderboard order.
        List<PlayerScore> participationRecipients = buildParticipationRecipients(sortedScores, winners);
        for (PlayerScore playerScore : participationRecipients) {
            rewardManager.executeParticipationReward(mode, playerScore.getPlayerName(), playerScore.getScore());
        }

        // History is saved before the session record is deleted, so the finished session is
        // written to storage before its active entry is removed.
        playerStatsRepository.recordTournamentCompletion(mode, winners, sortedScores, completedAt);
        tournamentRepository.saveTournamentHistory(session.toSnapshot(), winners);
        tournamentRepository.deleteSession(session.getSessionId());

        // Cleared directly rather than through clearCurrentSession, which would only repeat the
        // refresh and the debug line.
        activeSession = null;
        refreshBossBar();

        debugLogger.debug(
                "Tournament session " + session.getSessionId() + " finalized successfully."
        );

        // Built from the local reference, because activeSession is already null at this point.
        return new TournamentResult(session.getSessionId(), mode, winners);
    }

    public synchronized void persistCurrentSession() {
        if (activeSession == null) {
            return;
        }

        tournamentRepository.saveActiveSession(activeSession.toSnapshot());
        debugLogger.debug(
                "Persisted active tournament session " + activeSession.getSessionId() + "."
        );
    }

    /**
     * Clears memory only and leaves any stored snapshot in place. The boss bar is refreshed even
     * when no session was active.
     */
    public synchronized void clearCurrentSession() {
        if (activeSession != null) {
            debugLogger.debug(
                    "Clearing active tournament session " + activeSession.getSessionId() + "."
            );
        }
        this.activeSession = null;
        refreshBossBar();
    }

    /**
     * Touches storage only. A session held in memory keeps running until it is next saved.
     */
    public synchronized void cleanupStaleSessionData() {
        tournamentRepository.deleteAllActiveSessionData();
        debugLogger.debug("Cleaned up stale tournament session data.");
    }

    /**
     * Calls without a session or with a missing id or blank name are ignored silently. The amount
     * is passed on unchecked, and the whole snapshot is saved after every increment.
     */
    public synchronized void addScore(UUID playerId, String playerName, int amount, Instant reachedAt) {
        if (activeSession == null) {
            return;
        }

        if (playerId == null || playerName == null || playerName.isBlank()) {
            return;
        }

        PlayerScore updatedScore = activeSession.addOrIncrementScore(playerId, playerName, amount, reachedAt);
        tournamentRepository.saveActiveSession(activeSession.toSnapshot());

        debugLogger.debug(
                "Score updated for " + updatedScore.getPlayerName()
                        + " to " + updatedScore.getScore()
                        + " in mode " + activeSession.getMode().getKey() + "."
        );

        // Signals a score change rather than a session change, so the boss bar can update its
        // ranking text only.
        if (bossBarService != null) {
            bossBarService.onScoreChanged();
        }
    }

    /**
     * Works on a copy of the scores and returns an empty list when no session is active.
     */
    public synchronized List<PlayerScore> getTopThree() {
        if (activeSession == null) {
            return List.of();
        }

        return leaderboardService.getTopThree(new ArrayList<>(activeSession.getScores()));
    }

    /**
     * Returns null when no session is active, otherwise the service's pick from a copy of the
     * scores.
     */
    public synchronized PlayerScore getLeader() {
        if (activeSession == null) {
            return null;
        }

        return leaderboardService.getLeader(new ArrayList<>(activeSession.getScores()));
    }

    /**
     * Registers a joining player with a zero score and a null reach time so they appear on the
     * leaderboard. Players who already have an entry are left unchanged, including their stored
     * name.
     */
    public synchronized void onPlayerJoin(UUID playerId, String playerName) {
        if (activeSession == null) {
            return;
        }

        if (playerId == null || playerName == null || playerName.isBlank()) {
            return;
        }

        // The supplier runs only when no entry exists, so a save happens only for newly added
        // players.
        activeSession.getScore(playerId).orElseGet(() -> {
            PlayerScore score = activeSession.addOrIncrementScore(playerId, playerName, 0, null);
            tournamentRepository.saveActiveSession(activeSession.toSnapshot());
            return score;
        });
    }

    /**
     * Saves the whole session snapshot on quit. The id is only checked for null and is not
     * otherwise used.
     */
    public synchronized void onPlayerQuit(UUID playerId) {
        if (activeSession == null || playerId == null) {
            return;
        }

        tournamentRepository.saveActiveSession(activeSession.toSnapshot());
    }

    /**
     * Places follow list position, so tied scores still get separate places in whatever order the
     * sort produced. With five players the entries are places 1, 2 and 3. With two players they
     * are places 1 and 2 only.
     */
    private List<WinnerEntry> buildWinnerEntries(List<PlayerScore> sorted) {
        List<WinnerEntry> winners = new ArrayList<>();

        for (int i = 0; i < Math.min(3, sorted.size()); i++) {
            PlayerScore score = sorted.get(i);
            winners.add(new WinnerEntry(
                    i + 1,
                    score.getPlayerId(),
                    score.getPlayerName(),
                    score.getScore()
            ));
        }

        return winners;
    }

    /**
     * Example: sorted scores A 10, B 8, C 5, D 3, E 0 give winners A, B and C. D is a recipient,
     * and E is skipped with a debug line because 0 is below 1.
     */
    private List<PlayerScore> buildParticipationRecipients(List<PlayerScore> sortedScores, List<WinnerEntry> winners) {
        if (sortedScores.isEmpty()) {
            return List.of();
        }

        // Used only for membership checks; its order plays no part.
        Set<UUID> topThreeIds = new LinkedHashSet<>();
        for (WinnerEntry winner : winners) {
            topThreeIds.add(winner.getPlayerId());
        }

        List<PlayerScore> recipients = new ArrayList<>();
        for (PlayerScore score : sortedScores) {
            if (topThreeIds.contains(score.getPlayerId())) {
                continue;
            }

            if (score.getScore() < 1) {
                debugLogger.debug(
                        "Skipping participation reward for " + score.getPlayerName()
                                + " because score " + score.getScore()
                                + " is below required threshold 1."
                );
                continue;
            }

            recipients.add(score);
        }

        return recipients;
    }

    /**
     * A missing or blank template means nothing is sent. Otherwise {mode} and {description} are
     * substituted before colour codes are translated.
     */
    private void broadcastTournamentMessage(String path, TournamentMode mode) {
        String template = langManager.getString(path, "");
        if (template.isBlank()) {
            return;
        }

        Map<String, String> replacements = new HashMap<>();
        replacements.put("{mode}", mode.getDisplayName());
        replacements.put("{description}", getModeDescription(mode));

        String message = FormatUtil.replacePlaceholders(template, replacements);
        Bukkit.broadcastMessage(FormatUtil.colorize(message));
    }

    /**
     * Looks up the text for the mode's key first, then falls back to the default key, then to the
     * built-in default text when that key is missing too.
     */
    private String getModeDescription(TournamentMode mode) {
        if (mode == null) {
            return langManager.getString("lang.tournament.descriptions.default", "&7No description available.");
        }

        String description = langManager.getString(
                "lang.tournament.descriptions." + mode.getKey(),
                ""
        );

        if (description.isBlank()) {
            return langManager.getString("lang.tournament.descriptions.default", "&7No description available.");
        }

        return description;
    }

    /**
     * The ended message is sent even when there are no winners. The winner line and the top-three
     * line each need at least one winner and a non-blank template, and each is skipped on its own.
     */
    private void broadcastTournamentEnd(TournamentMode mode, List<WinnerEntry> winners) {
        broadcastTournamentMessage("lang.tournament.ended", mode);

        if (winners.isEmpty()) {
            return;
        }

        WinnerEntry winner = winners.get(0);
        String winnerTemplate = langManager.getString("lang.tournament.rotation-winner", "");
        if (!winnerTemplate.isBlank()) {
            Map<String, String> replacements = new HashMap<>();
            replacements.put("{player}", winner.getPlayerName());
            replacements.put("{score}", Integer.toString(winner.getScore()));
            Bukkit.broadcastMessage(FormatUtil.colorize(FormatUtil.replacePlaceholders(winnerTemplate, replacements)));
        }

        String topTemplate = langManager.getString("lang.tournament.rotation-top", "");
        if (topTemplate.isBlank()) {
            return;
        }

        Map<String, String> replacements = new HashMap<>();
        replacements.put("{mode}", mode.getDisplayName());

        // Empty places are filled with N/A and 0. With two winners, for example, the third place
        // shows N/A with score 0.
        WinnerEntry first = getWinnerByPlace(winners, 1);
        WinnerEntry second = getWinnerByPlace(winners, 2);
        WinnerEntry third = getWinnerByPlace(winners, 3);

        replacements.put("{first_place_name}", first != null ? first.getPlayerName() : "N/A");
        replacements.put("{first_place_score}", first != null ? Integer.toString(first.getScore()) : "0");
        replacements.put("{second_place_name}", second != null ? second.getPlayerName() : "N/A");
        replacements.put("{second_place_score}", second != null ? Integer.toString(second.getScore()) : "0");
        replacements.put("{third_place_name}", third != null ? third.getPlayerName() : "N/A");
        replacements.put("{third_place_score}", third != null ? Integer.toString(third.getScore()) : "0");

        Bukkit.broadcastMessage(FormatUtil.colorize(FormatUtil.replacePlaceholders(topTemplate, replacements)));
    }

    /**
     * Matches on the place field rather than on list index, so the list order does not matter.
     */
    private WinnerEntry getWinnerByPlace(List<WinnerEntry> winners, int place) {
        if (winners == null || winners.isEmpty()) {
            return null;
        }
        for (WinnerEntry winner : winners) {
            if (winner != null && winner.getPlace() == place) {
                return winner;
            }
        }
        return null;
    }

    /**
     * Throws IllegalArgumentException, matching the other argument checks in this class, rather
     * than a NullPointerException.
     */
    private void validateMode(TournamentMode mode) {
        if (mode == null) {
            throw new IllegalArgumentException("mode must not be null");
        }
    }

    private void validateInstant(Instant instant, String name) {
        if (instant == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }
}
