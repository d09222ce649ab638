/*
 * Reads and writes per-player, per-mode statistics in player_mode_stats, and reads the last
 * finished podium from tournament_history. Each call borrows its own connection from
 * DatabaseManager. recordTournamentCompletion is the write path: in one transaction it credits a
 * win to the first winner, raises best scores and refreshes last-seen time and name for each
 * scored player. Each of those steps first makes sure the row exists through insertEmptyRow, then
 * runs an UPDATE through executeUpdate. Read methods map rows into the two nested records.
 * SQLExceptions are logged at debug level and become an empty result, a zero or a skipped write
 * instead of being thrown.
 */
package org.Galvovan.excelTournaments.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.Galvovan.excelTournaments.model.PlayerScore;
import org.Galvovan.excelTournaments.model.WinnerEntry;
import org.Galvovan.excelTournaments.tournament.TournamentMode;
import org.Galvovan.excelTournaments.util.DebugLogger;

/**
 * Retrieves tournament player statistics.
 *
 * <p>Wins, best scores, and last-seen timestamps are read from the
 * {@code player_mode_stats} table.</p>
 */
public final class PlayerStatsRepository {

    private final DatabaseManager databaseManager;
    private final DebugLogger debugLogger;

    /**
     * @param databaseManager active database manager
     * @param debugLogger debug logger
     */
    public PlayerStatsRepository(
            DatabaseManager databaseManager,
            DebugLogger debugLogger
    ) {
        this.databaseManager = databaseManager;
        this.debugLogger = debugLogger;
    }

    /**
     * Passes a completed tournament to the per-player stat updates: a win for
     * the top-ranked winner, best scores for positive scores, and last-seen
     * timestamps for every listed player.
     *
     * @param mode tournament mode
     * @param winners leaderboard winners ordered by rank ascending
     * @param sortedScores full sorted player score list for the completed mode
     * @param completedAt completion timestamp
     */
    public void recordTournamentCompletion(
            TournamentMode mode,
            List<WinnerEntry> winners,
            List<PlayerScore> sortedScores,
            Instant completedAt
    ) {
        // A null or empty winners list still lets scores and last-seen times be recorded. Only a
        // missing mode, score list or completion time skips the whole write.
        if (mode == null || sortedScores == null || completedAt == null) {
            return;
        }

        try (Connection connection = databaseManager.getConnection()) {
            // Puts all row inserts and updates in one transaction, so a failure on any player
            // rolls back the whole completion.
            connection.setAutoCommit(false);
            try {
                if (winners != null && !winners.isEmpty()) {
                // Only the entry at index 0 gets a win; lower ranks are credited only through the
                // score loop below.
                WinnerEntry winner = winners.get(0);
                upsertWin(connection, winner.getPlayerId(), winner.getPlayerName(), mode, completedAt);
                }

                for (PlayerScore score : sortedScores) {
                // A score of 0 or less never touches best_score. Example: a player with score 0
                // and no row still gets a row with best_score 0 and last_seen_at set to
                // completedAt.
                if (score.getScore() > 0) {
                    upsertBestScore(
                    connection,
                    score.getPlayerId(),
                    score.getPlayerName(),
                    mode,
                    score.getScore(),
                    score.getFirstReachedAt()
                    );
                }
                    // Runs for every listed player whatever the score, and overwrites the
                    // last_seen_at that insertEmptyRow may have set from the score timestamp.
                    updateLastSeen(connection, score.getPlayerId(), score.getPlayerName(), mode, completedAt);
                }
                connection.commit();
            } catch (SQLException ex) {
                // Undoes this completion's partial writes before rethrowing. The outer catch then
                // only logs the error, so the caller never learns the write failed.
                connection.rollback();
                throw ex;
            } finally {
                // Restores autocommit before the connection goes back to the pool, so the next
                // borrower is not left in manual-commit mode.
                connection.setAutoCommit(true);
            }
        } catch (SQLException ex) {
            debugLogger.debug("Failed to record tournament completion stats: " + ex.getMessage());
        }
    }

    /**
     * @param playerId target player UUID
     * @param mode requested game mode
     * @return best-score and win statistics for a player in one mode
     */
    public Optional<PlayerStatsSnapshot> findByPlayerId(UUID playerId, TournamentMode mode) {
        if (playerId == null || mode == null) {
            return Optional.empty();
        }

        // The (player_uuid, mode_key) primary key allows at most one matching row.
        String sql = """
                SELECT player_uuid, mode_key, player_name, wins, best_score, best_score_achieved_at, last_seen_at
                FROM player_mode_stats
                WHERE player_uuid = ? AND mode_key = ?
                """;

        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerId.toString());
            statement.setString(2, mode.getKey());
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    return Optional.of(mapSnapshot(resultSet));
                }
            }
        } catch (SQLException ex) {
            debugLogger.debug("Failed to load player stats: " + ex.getMessage());
        }

        return Optional.empty();
    }

    /**
     * Finds the most recently seen player stats row across all modes.
     *
     * @param playerId target player UUID
     * @return latest player statistics snapshot, if available
     */
    public Optional<PlayerStatsSnapshot> findLatestByPlayerId(UUID playerId) {
        if (playerId == null) {
            return Optional.empty();
        }

        // The player's row with the latest last_seen_at wins. When rows share that value, the
        // query does not fix which one is returned.
        String sql = """
                SELECT player_uuid, mode_key, player_name, wins, best_score, best_score_achieved_at, last_seen_at
                FROM player_mode_stats
                WHERE player_uuid = ?
                ORDER BY last_seen_at DESC
                LIMIT 1
                """;

        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerId.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    return Optional.of(mapSnapshot(resultSet));
                }
            }
        } catch (SQLException ex) {
            debugLogger.debug("Failed to load latest player stats: " + ex.getMessage());
        }

        return Optional.empty();
    }

    /**
     * @param playerId target player UUID
     * @return total wins across all modes
     */
    public int getTotalWins(UUID playerId) {
        if (playerId == null) {
            return 0;
        }

        // COALESCE turns the SUM of zero rows into 0, so the query yields one row even for an
        // unknown player.
        String sql = """
                SELECT COALESCE(SUM(wins), 0) AS total_wins
                FROM player_mode_stats
                WHERE player_uuid = ?
                """;

        try (Connection connection = databaseManager.getConnection()) {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, playerId.toString());
                try (ResultSet resultSet = statement.executeQuery()) {
                    if (resultSet.next()) {
                        return resultSet.getInt("total_wins");
                    }
                }
            }
        } catch (SQLException ex) {
            debugLogger.debug("Failed to load total wins: " + ex.getMessage());
        }

        return 0;
    }

    /**
     * @param playerId target player UUID
     * @param mode target game mode
     * @return total wins in one mode
     */
    public int getWinsByMode(UUID playerId, TournamentMode mode) {
        if (playerId == null || mode == null) {
            return 0;
        }

        // A missing row or a failed lookup both give 0, because findByPlayerId returns empty in
        // either case.
        return findByPlayerId(playerId, mode)
                .map(PlayerStatsSnapshot::wins)
                .orElse(0);
    }

    /**
     * Returns the most recently completed podium.
     *
     * @return latest podium snapshot, if available
     */
    public Optional<LatestPodiumSnapshot> findLatestCompletedPodium() {
        // Takes the session of the history row with the highest id, then all rows of that session
        // by rank. Example: if the last history row inserted belongs to session S, every S row is
        // read, ordered rank 1, 2, 3.
        String sql = """
                SELECT mode_key, winner_rank, player_name, score, ended_at
                FROM tournament_history
                WHERE session_id = (SELECT session_id FROM tournament_history ORDER BY id DESC LIMIT 1)
                ORDER BY winner_rank
                """;

        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet resultSet = statement.executeQuery()) {
            String modeKey = null;
            // Ranks 1 to 3 fill indices 0 to 2; other ranks are dropped. A missing rank leaves a
            // null name and a score of 0.
            String[] names = new String[3];
            int[] scores = new int[3];
            Instant completedAt = null;
            while (resultSet.next()) {
                int index = resultSet.getInt("winner_rank") - 1;
                if (index >= 0 && index < 3) {
                    names[index] = resultSet.getString("player_name");
                    scores[index] = resultSet.getInt("score");
                }
                // Mode and end time come from whichever row is read last.
                modeKey = resultSet.getString("mode_key");
                completedAt = getNullableInstant(resultSet, "ended_at");
            }

            // ended_at is NOT NULL, so a null here means the history table returned no rows.
            if (completedAt == null) {
                return Optional.empty();
            }

            return Optional.of(new LatestPodiumSnapshot(
                    modeKey,
                    names[0],
                    scores[0],
                    names[1],
                    scores[1],
                    names[2],
                    scores[2],
                    completedAt
            ));
        } catch (SQLException ex) {
            debugLogger.debug("Failed to load latest completed podium: " + ex.getMessage());
            return Optional.empty();
        }
    }

    private void upsertWin(Connection connection, UUID playerId, String playerName, TournamentMode mode, Instant completedAt)
            throws SQLException {
        // Makes sure the row exists so the increment has a row to act on. A new row starts at 0
        // wins and ends with 1.
        insertEmptyRow(connection, playerId, playerName, mode, completedAt);
        executeUpdate(connection, """
                UPDATE player_mode_stats SET wins = wins + 1
                WHERE player_uuid = ? AND mode_key = ?
                """, playerId.toString(), mode.getKey());
    }

    private void upsertBestScore(
            Connection connection,
            UUID playerId,
            String playerName,
            TournamentMode mode,
            int score,
            Instant achievedAt
    ) throws SQLException {
        // A row created here gets last_seen_at from achievedAt, or from the current time when
        // achievedAt is null.
        insertEmptyRow(connection, playerId, playerName, mode, achievedAt);
        // The best_score < ? guard writes only a strictly higher score. Example: stored 40, new 40
        // leaves the row and its earlier timestamp unchanged; new 55 stores 55 with the new
        // timestamp. A fresh row holds 0, so any positive score is written.
        executeUpdate(connection, """
                UPDATE player_mode_stats SET best_score = ?, best_score_achieved_at = ?
                WHERE player_uuid = ? AND mode_key = ? AND best_score < ?
                """, score, achievedAt == null ? null : achievedAt.toEpochMilli(), playerId.toString(), mode.getKey(), score);
    }

    private void updateLastSeen(
            Connection connection,
            UUID playerId,
            String playerName,
            TournamentMode mode,
            Instant timestamp
    ) throws SQLException {
        insertEmptyRow(connection, playerId, playerName, mode, timestamp);
        // Also refreshes player_name, so the row shows the name from the latest completion.
        executeUpdate(connection, """
                UPDATE player_mode_stats SET last_seen_at = ?, player_name = ?
                WHERE player_uuid = ? AND mode_key = ?
                """, timestamp.toEpochMilli(), playerName, playerId.toString(), mode.getKey());
    }

    /**
     * Inserts a zeroed row only when none exists for the player and mode; an existing row is left
     * as it is. A null timestamp falls back to the current time.
     */
    private void insertEmptyRow(Connection connection, UUID playerId, String playerName, TournamentMode mode, Instant timestamp)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT 1 FROM player_mode_stats WHERE player_uuid = ? AND mode_key = ?")) {
            statement.setString(1, playerId.toString());
            statement.setString(2, mode.getKey());
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    return;
                }
            }
        }
        executeUpdate(connection, """
                INSERT INTO player_mode_stats (player_uuid, mode_key, player_name, wins, best_score, best_score_achieved_at, last_seen_at)
                VALUES (?, ?, ?, 0, 0, NULL, ?)
                """, playerId.toString(), mode.getKey(), playerName, (timestamp == null ? Instant.now() : timestamp).toEpochMilli());
    }

    private void executeUpdate(Connection connection, String sql, Object... parameters) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                // Binds the parameters in order to the 1-based placeholders, so their order must
                // match the placeholders in the SQL.
                statement.setObject(i + 1, parameters[i]);
            }
            statement.executeUpdate();
        }
    }

    private PlayerStatsSnapshot mapSnapshot(ResultSet resultSet) throws SQLException {
        // Needs a result set with all seven stats columns. best_score_achieved_at stays epoch
        // milliseconds as a Long, while last_seen_at becomes an Instant.
        return new PlayerStatsSnapshot(
                UUID.fromString(resultSet.getString("player_uuid")),
                resultSet.getString("mode_key"),
                resultSet.getString("player_name"),
                resultSet.getInt("wins"),
                resultSet.getInt("best_score"),
                getNullableLong(resultSet, "best_score_achieved_at"),
                getNullableInstant(resultSet, "last_seen_at")
        );
    }

    private Long getNullableLong(ResultSet resultSet, String column) throws SQLException {
        // getLong returns 0 for SQL NULL, so wasNull is needed to tell NULL apart from a real 0.
        long value = resultSet.getLong(column);
        return resultSet.wasNull() ? null : value;
    }

    private Instant getNullableInstant(ResultSet resultSet, String column) throws SQLException {
        long value = resultSet.getLong(column);
        return resultSet.wasNull() ? null : Instant.ofEpochMilli(value);
    }

    /**
     * Immutable persistent player statistics row.
     *
     * @param playerId player UUID
     * @param modeKey mode key
     * @param playerName player name
     * @param wins wins in this mode
     * @param bestScore best score
     * @param bestScoreAchievedAt best score timestamp
     * @param lastSeenAt last activity timestamp
     */
    public record PlayerStatsSnapshot(
            UUID playerId,
            String modeKey,
            String playerName,
            int wins,
            int bestScore,
            Long bestScoreAchievedAt,
            Instant lastSeenAt
    ) {
        /**
         * Returns the same value as wins(), the count for this row's mode only, not the sum across
         * all modes that getTotalWins computes.
         */
        public int totalWins() {
            return wins;
        }

        /**
         * Returns this row's mode key unchanged.
         */
        public String bestScoreModeKey() {
            return modeKey;
        }

    }

    /**
     * Immutable podium snapshot for the latest completed tournament.
     */
    public record LatestPodiumSnapshot(
            String modeKey,
            String firstPlayerName,
            int firstPlayerScore,
            String secondPlayerName,
            int secondPlayerScore,
            String thirdPlayerName,
            int thirdPlayerScore,
            Instant completedAt
    ) {
    }
}
