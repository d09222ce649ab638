/*
 * Immutable view of one tournament session: its id, mode, start and end instants and the player
 * scores, all required to be non-null. The score list is copied into an unmodifiable list, so
 * later changes to the caller's list do not show here. The PlayerScore objects inside are still
 * the caller's own mutable instances.
 */
package org.Galvovan.excelTournaments.model;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.Galvovan.excelTournaments.tournament.TournamentMode;

public final class TournamentSnapshot {

    private final UUID sessionId;
    private final TournamentMode mode;
    private final Instant startedAt;
    private final Instant endsAt;
    private final List<PlayerScore> scores;

    public TournamentSnapshot(UUID sessionId,
                              TournamentMode mode,
                              Instant startedAt,
                              Instant endsAt,
                              List<PlayerScore> scores) {
        this.sessionId = Objects.requireNonNull(sessionId, "sessionId");
        this.mode = Objects.requireNonNull(mode, "mode");
        this.startedAt = Objects.requireNonNull(startedAt, "startedAt");
        this.endsAt = Objects.requireNonNull(endsAt, "endsAt");
        this.scores = Collections.unmodifiableList(new ArrayList<>(Objects.requireNonNull(scores, "scores")));
    }

    public UUID getSessionId() {
        return sessionId;
    }

    public TournamentMode getMode() {
        return mode;
    }

    public Instant getStartedAt() {
        return startedAt;
    }

    public Instant getEndsAt() {
        return endsAt;
    }

    public List<PlayerScore> getScores() {
        return scores;
    }

    public boolean isExpired(Instant now) {
        // Expiry includes the end instant itself. With endsAt at 12:00, a now of 12:00 returns
        // true and 11:59 returns false. A null now returns false.
        return now != null && !endsAt.isAfter(now);
    }
}
