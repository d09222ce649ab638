/*
 * Persists tournament state through connections from the DatabaseManager: the running session as
 * one session row plus one score row per player, and the finished result as ranked winner rows in
 * a history table. Each public method opens its own connection and turns any SQLException into an
 * IllegalStateException, so callers only see unchecked failures. Multi-statement writes turn
 * auto-commit off, commit on success, roll back on SQLException and turn auto-commit back on in a
 * finally block, so the connection goes back in its default mode. Times are stored as epoch
 * milliseconds and UUIDs as strings.
 */
package org.Galvovan.excelTournaments.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.Galvovan.excelTournaments.model.PlayerScore;
import org.Galvovan.excelTournaments.model.TournamentSnapshot;
import org.Galvovan.excelTournaments.model.WinnerEntry;
import org.Galvovan.excelTournaments.tournament.TournamentMode;
import org.Galvovan.excelTournaments.util.DebugLogger;

public final class TournamentRepository {
    private final DatabaseManager databaseManager;
    private final DebugLogger debugLogger;

    public TournamentRepository(DatabaseManager databaseManager, DebugLogger debugLogger) {
        this.databaseManager = databaseManager;
        this.debugLogger = debugLogger;
    }

    /**
     * Replaces the stored state of one session in a single transaction: the session row is deleted
     * and reinserted, then every score row of that session is deleted and the snapshot's scores
     * inserted, so a player missing from the snapshot also disappears from the table. If any step
     * fails, all of them are rolled back and the previously saved state stays in place.
     */
    public void saveActiveSession(TournamentSnapshot snapshot) {
        // A null snapshot is rejected up front instead of failing part-way through the
        // transaction.
        if (snapshot == null) {
            throw new IllegalArgumentException("snapshot must not be null");
        }

        try (Connection connection = databaseManager.getConnection()) {
            connection.setAutoCommit(false);
            try {
                upsertSession(connection, snapshot);
                deleteScores(connection, snapshot.getSessionId());
                insertScores(connection, snapshot);
                connection.commit();
                debugLogger.debug("Saved active tournament session " + snapshot.getSessionId() + ".");
            } catch (SQLException ex) {
                // Roll back before rethrowing so no partial rows stay behind; the outer catch then
                // wraps the same exception.
                connection.rollback();
                throw ex;
            } finally {
                connection.setAutoCommit(true);
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to save active tournament session.", ex);
        }
    }

    /**
     * Treats the row with the newest started_at as the active session; older rows are neither read
     * nor removed here. Returns empty when the table has no rows, or when the stored mode key no
     * longer maps to a TournamentMode, in which case that session and its scores are deleted so a
     * later call falls through to the next-newest session.
     */
    public Optional<TournamentSnapshot> loadLatestActiveSession() {
        final String sessionSql = """
                SELECT session_id, mode_key, started_at, ends_at
                FROM tournament_sessions
                ORDER BY started_at DESC
                LIMIT 1
                """;

        // Rows come back already ranked: highest score first, then the earliest time the score was
        // reached, then player name.
        final String scoresSql = """
                SELECT player_uuid, player_name, score, first_reached_at
                FROM tournament_scores
                WHERE session_id = ?
                ORDER BY score DESC, first_reached_at ASC, player_name ASC
                """;

        try (Connection connection = databaseManager.getConnection();
             PreparedStatement sessionStatement = connection.prepareStatement(sessionSql);
             ResultSet sessionResult = sessionStatement.executeQuery()) {
            if (!sessionResult.next()) {
                return Optional.empty();
            }

            UUID sessionId = UUID.fromString(sessionResult.getString("session_id"));
            String modeKey = sessionResult.getString("mode_key");
            TournamentMode mode = TournamentMode.fromKey(modeKey).orElse(null);
            if (mode == null) {
                debugLogger.debug("Ignoring saved session " + sessionId + " because mode key is invalid: " + modeKey);
                // Runs on this same connection and commits its own transaction before the empty
                // result is returned.
                deleteSession(connection, sessionId);
                return Optional.empty();
            }

            Instant startedAt = Instant.ofEpochMilli(sessionResult.getLong("started_at"));
            Instant endsAt = Instant.ofEpochMilli(sessionResult.getLong("ends_at"));

            List<PlayerScore> scores = new ArrayList<>();
            try (PreparedStatement scoresStatement = connection.prepareStatement(scoresSql)) {
                scoresStatement.setString(1, sessionId.toString());
                try (ResultSet scoresResult = scoresStatement.executeQuery()) {
                    while (scoresResult.next()) {
                        UUID playerId = UUID.fromString(scoresResult.getString("player_uuid"));
                        String playerName = scoresResult.getString("player_name");
                        int score = scoresResult.getInt("score");
                        // first_reached_at is nullable and getLong returns 0 for SQL NULL, so
                        // wasNull is what tells a missing time apart from epoch zero and keeps it
                        // null.
                        Instant firstReachedAt = null;
                        long rawFirstReachedAt = scoresResult.getLong("first_reached_at");
                        if (!scoresResult.wasNull()) {
                            firstReachedAt = Instant.ofEpochMilli(rawFirstReachedAt);
                        }
                        scores.add(new PlayerScore(playerId, playerName, score, firstReachedAt));
                    }
                }
            }

            return Optional.of(new TournamentSnapshot(sessionId, mode, startedAt, endsAt, scores));
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to load active tournament session.", ex);
        }
    }

    /**
     * A null id is ignored without error; otherwise the connection-level overload deletes scores
     * and session together in one transaction.
     */
    public void deleteSession(UUID sessionId) {
        if (sessionId == null) {
            return;
        }

        try (Connection connection = databaseManager.getConnection()) {
            deleteSession(connection, sessionId);
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to delete tournament session " + sessionId + ".", ex);
        }
    }

    /**
     * Deletes the score rows before the session row and commits both together. Because it commits
     * on the connection it is given, each call is its own transaction, even when a caller reuses
     * one connection for several sessions.
     */
    private void deleteSession(Connection connection, UUID sessionId) throws SQLException {
        final String deleteScoresSql = "DELETE FROM tournament_scores WHERE session_id = ?";
        final String deleteSessionSql = "DELETE FROM tournament_sessions WHERE session_id = ?";

        connection.setAutoCommit(false);
        try (PreparedStatement deleteScores = connection.prepareStatement(deleteScoresSql);
             PreparedStatement deleteSession = connection.prepareStatement(deleteSessionSql)) {
            deleteScores.setString(1, sessionId.toString());
            deleteScores.executeUpdate();

            deleteSession.setString(1, sessionId.toString());
            deleteSession.executeUpdate();
            connection.commit();
            debugLogger.debug("Deleted tournament session " + sessionId + " and associated scores.");
        } catch (SQLException ex) {
            connection.rollback();
            throw ex;
        } finally {
            connection.setAutoCommit(true);
        }
    }

    /**
     * Empties both active-session tables in one transaction, scores before sessions; the history
     * table is left untouched.
     */
    public void deleteAllActiveSessionData() {
        final String deleteScoresSql = "DELETE FROM tournament_scores";
        final String deleteSessionsSql = "DELETE FROM tournament_sessions";

        try (Connection connection = databaseManager.getConnection()) {
            connection.setAutoCommit(false);
            try (PreparedStatement deleteScores = connection.prepareStatement(deleteScoresSql);
                 PreparedStatement deleteSessions = connection.prepareStatement(deleteSessionsSql)) {
                deleteScores.executeUpdate();
                deleteSessions.executeUpdate();
                connection.commit();
                debugLogger.debug("Deleted all active session data from tournament session tables.");
            } catch (SQLException ex) {
                connection.rollback();
                throw ex;
            } finally {
                connection.setAutoCommit(true);
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to delete all active session data.", ex);
        }
    }

    /**
     * Writes one history row per winner in a single batched transaction, and does nothing for a
     * null snapshot, null winners or an empty winner list. Rank, id, name and score come from the
     * WinnerEntry; only first_reached_at is looked up among the snapshot's scores by player id,
     * and it is written as NULL when there is no matching score or it has no time.
     */
    public void saveTournamentHistory(TournamentSnapshot snapshot, List<WinnerEntry> winners) {
        if (snapshot == null || winners == null || winners.isEmpty()) {
            return;
        }

        final String sql = """
                INSERT INTO tournament_history (
                    session_id, mode_key, started_at, ended_at, winner_rank,
                    player_uuid, player_name, score, first_reached_at
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                """;

        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            connection.setAutoCommit(false);
            try {
                // The session's scheduled end time is what gets recorded as ended_at.
                Instant endedAt = snapshot.getEndsAt();
                List<PlayerScore> sessionScores = new ArrayList<>(snapshot.getScores());
                for (WinnerEntry winner : winners) {
                    // Linear search for each winner: 3 winners over 50 scores is up to 150
                    // comparisons, and if an id appeared twice the first match would be used.
                    PlayerScore score = sessionScores.stream()
                            .filter(candidate -> candidate.getPlayerId().equals(winner.getPlayerId()))
                            .findFirst()
                            .orElse(null);

                    statement.setString(1, snapshot.getSessionId().toString());
                    statement.setString(2, snapshot.getMode().getKey());
                    statement.setLong(3, snapshot.getStartedAt().toEpochMilli());
                    statement.setLong(4, endedAt.toEpochMilli());
                    statement.setInt(5, winner.getPlace());
                    statement.setString(6, winner.getPlayerId().toString());
                    statement.setString(7, winner.getPlayerName());
                    statement.setInt(8, winner.getScore());
                    if (score != null && score.getFirstReachedAt() != null) {
                        statement.setLong(9, score.getFirstReachedAt().toEpochMilli());
                    } else {
                        statement.setNull(9, java.sql.Types.BIGINT);
                    }
                    statement.addBatch();
                }
                // All rows are sent as one batch and become visible with one commit; a failure
                // rolls back every row.
                statement.executeBatch();
                connection.commit();
                debugLogger.debug("Saved tournament history for session " + snapshot.getSessionId() + ".");
            } catch (SQLException ex) {
                connection.rollback();
                throw ex;
            } finally {
                connection.setAutoCommit(true);
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to save tournament history.", ex);
        }
    }

    /**
     * Removes each session whose ends_at is at or before the cutoff, together with its scores:
     * with a cutoff of 1000 ms, a session ending at 1000 is purged and one ending at 1001 is kept.
     * A null cutoff is a no-op.
     */
    public void deleteExpiredSessions(Instant cutoff) {
        if (cutoff == null) {
            return;
        }

        final String findExpiredSql = """
                SELECT session_id
                FROM tournament_sessions
                WHERE ends_at <= ?
                """;

        try (Connection connection = databaseManager.getConnection();
             PreparedStatement findExpired = connection.prepareStatement(findExpiredSql)) {
            findExpired.setLong(1, cutoff.toEpochMilli());

            // Ids are collected first and the result set is closed before any delete runs on the
            // same connection.
            List<UUID> expired = new ArrayList<>();
            try (ResultSet rs = findExpired.executeQuery()) {
                while (rs.next()) {
                    expired.add(UUID.fromString(rs.getString("session_id")));
                }
            }

            // Each session is deleted in its own committed transaction, so a failure part-way
            // leaves the sessions handled before it already removed.
            for (UUID sessionId : expired) {
                deleteSession(connection, sessionId);
            }

            if (!expired.isEmpty()) {
                debugLogger.debug("Purged " + expired.size() + " expired tournament session(s).");
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to delete expired tournament sessions.", ex);
        }
    }

    /**
     * Replaces the session row by deleting any row with the same id and inserting fresh values. It
     * does not commit, so both statements commit or roll back with the rest of saveActiveSession.
     */
    private void upsertSession(Connection connection, TournamentSnapshot snapshot) throws SQLException {
        final String deleteSessionSql = "DELETE FROM tournament_sessions WHERE session_id = ?";
        final String insertSessionSql = """
                INSERT INTO tournament_sessions (session_id, mode_key, started_at, ends_at)
                VALUES (?, ?, ?, ?)
                """;

        try (PreparedStatement delete = connection.prepareStatement(deleteSessionSql);
             PreparedStatement insert = connection.prepareStatement(insertSessionSql)) {
            delete.setString(1, snapshot.getSessionId().toString());
            delete.executeUpdate();

            insert.setString(1, snapshot.getSessionId().toString());
            insert.setString(2, snapshot.getMode().getKey());
            insert.setLong(3, snapshot.getStartedAt().toEpochMilli());
            insert.setLong(4, snapshot.getEndsAt().toEpochMilli());
            insert.executeUpdate();
        }
    }

    /**
     * Clears every score row of the session so that insertScores writes the snapshot's list from
     * scratch, with no stale rows left over.
     */
    private void deleteScores(Connection connection, UUID sessionId) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "DELETE FROM tournament_scores WHERE session_id = ?"
        )) {
            statement.setString(1, sessionId.toString());
            statement.executeUpdate();
        }
    }

    /**
     * Adds one insert per score to a batch and sends them all at once; with an empty score list
     * the session ends up with no score rows.
     */
    private void insertScores(Connection connection, TournamentSnapshot snapshot) throws SQLException {
        final String insertSql = """
                INSERT INTO tournament_scores (
                    session_id, player_uuid, player_name, score, first_reached_at
                ) VALUES (?, ?, ?, ?, ?)
                """;

        try (PreparedStatement statement = connection.prepareStatement(insertSql)) {
            for (PlayerScore score : snapshot.getScores()) {
                statement.setString(1, snapshot.getSessionId().toString());
                statement.setString(2, score.getPlayerId().toString());
                statement.setString(3, score.getPlayerName());
                statement.setInt(4, score.getScore());
                // A missing first-reached time is written as SQL NULL of type BIGINT, matching the
                // millisecond column, and the loader reads it back as null through wasNull.
                if (score.getFirstReachedAt() != null) {
                    statement.setLong(5, score.getFirstReachedAt().toEpochMilli());
                } else {
                    statement.setNull(5, java.sql.Types.BIGINT);
                }
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }
}
