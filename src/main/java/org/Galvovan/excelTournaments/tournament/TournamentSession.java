/*
 * Holds the live state of one tournament: its id, mode, start and end times, and one score entry
 * per player. Scores are created on a player's first award and then grown through
 * PlayerScore.addScore. The snapshot constructor rebuilds the session from saved data by copying
 * each score, and toSnapshot goes the other way. getScores and toSnapshot return new lists, so
 * callers cannot change the map, but the PlayerScore objects inside those lists are the same live
 * objects the session updates.
 */
package org.Galvovan.excelTournaments.tournament;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.Galvovan.excelTournaments.model.PlayerScore;
import org.Galvovan.excelTournaments.model.TournamentSnapshot;

public final class TournamentSession {
    private final UUID sessionId;
    private final TournamentMode mode;
    private final Instant startedAt;
    private Instant endsAt;

    /**
     * Keyed by player UUID, so each player has one entry; insertion order means getScores lists
     * players in the order they first scored.
     */
    private final Map<UUID, PlayerScore> scores;

    public TournamentSession(
            UUID sessionId,
            TournamentMode mode,
            Instant startedAt,
            Instant endsAt
    ) {
        this.scores = new LinkedHashMap<>();
        this.sessionId = Objects.requireNonNull(sessionId, "sessionId");
        this.mode = Objects.requireNonNull(mode, "mode");
        this.startedAt = Objects.requireNonNull(startedAt, "startedAt");
        this.endsAt = Objects.requireNonNull(endsAt, "endsAt");
    }

    public TournamentSession(TournamentSnapshot snapshot) {
        this(
                snapshot.getSessionId(),
                snapshot.getMode(),
                snapshot.getStartedAt(),
                snapshot.getEndsAt()
        );

        // Each saved score is copied into a new PlayerScore, so the session never shares score
        // objects with the snapshot; if two saved scores share a player id, the later one replaces
        // the earlier.
        for (PlayerScore score : snapshot.getScores()) {
            this.scores.put(
                    score.getPlayerId(),
                    new PlayerScore(
                            score.getPlayerId(),
                            score.getPlayerName(),
                            score.getScore(),
                            score.getFirstReachedAt()
                    )
            );
        }
    }

    public UUID getSessionId() {
        return this.sessionId;
    }

    public TournamentMode getMode() {
        return this.mode;
    }

    public Instant getStartedAt() {
        return this.startedAt;
    }

    public Instant getEndsAt() {
        return this.endsAt;
    }

    /**
     * endsAt is the only field that can change after construction; moving it changes
     * getRemainingTime and later snapshots.
     */
    public void setEndsAt(Instant endsAt) {
        this.endsAt = Objects.requireNonNull(endsAt, "endsAt");
    }

    /**
     * With endsAt at 12:00:30, a now of 12:00:00 gives 30 seconds, and any now past 12:00:30 gives
     * a negative span that is clamped to zero.
     */
    public Duration getRemainingTime(Instant now) {
        Duration remaining = Duration.between(now, this.endsAt);

        if (remaining.isNegative()) {
            return Duration.ZERO;
        }

        return remaining;
    }

    public PlayerScore addOrIncrementScore(
            UUID playerId,
            String playerName,
            int amount,
            Instant reachedAt
    ) {
        // playerName is only read when the entry is first created, so a later call with a
        // different name keeps the first name.
        PlayerScore playerScore = this.scores.computeIfAbsent(
                playerId,
                uuid -> new PlayerScore(uuid, playerName)
        );

        playerScore.addScore(amount, reachedAt);

        return playerScore;
    }

    /**
     * Empty when the player has not scored in this session.
     */
    public Optional<PlayerScore> getScore(UUID playerId) {
        return Optional.ofNullable(this.scores.get(playerId));
    }

    public Collection<PlayerScore> getScores() {
        return new ArrayList<>(this.scores.values());
    }

    public TournamentSnapshot toSnapshot() {
        return new TournamentSnapshot(
                this.sessionId,
                this.mode,
                this.startedAt,
                this.endsAt,
                new ArrayList<>(this.scores.values())
        );
    }
}
