/*
 * Mutable per-player score within a tournament, keyed by a required UUID, with the name defaulting
 * to "Unknown". The score cannot drop below zero through either constructor or setScore.
 * firstReachedAt records when addScore first moved the player off zero.
 */
package org.Galvovan.excelTournaments.model;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

public final class PlayerScore {

    private final UUID playerId;
    private final String playerName;

    private int score;
    private Instant firstReachedAt;

    public PlayerScore(UUID playerId, String playerName) {
        this(playerId, playerName, 0, null);
    }

    public PlayerScore(UUID playerId, String playerName, int score, Instant firstReachedAt) {
        this.playerId = Objects.requireNonNull(playerId, "playerId");
        this.playerName = Objects.requireNonNullElse(playerName, "Unknown");
        this.score = Math.max(0, score);
        this.firstReachedAt = firstReachedAt;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public String getPlayerName() {
        return playerName;
    }

    public int getScore() {
        return score;
    }

    public Instant getFirstReachedAt() {
        return firstReachedAt;
    }

    public void addScore(int amount, Instant reachedAt) {
        // Zero or negative amounts are ignored, so addScore can only raise the score.
        if (amount <= 0) {
            return;
        }

        // The timestamp is set only on the move away from zero. For example, adding 5 at t1 and
        // then 3 at t2 gives a score of 8 with firstReachedAt t1. A null reachedAt leaves the
        // timestamp as it was.
        if (score == 0 && reachedAt != null) {
            this.firstReachedAt = reachedAt;
        }
        this.score += amount;
    }

    public void setScore(int score) {
        this.score = Math.max(0, score);
    }

    public void setFirstReachedAt(Instant firstReachedAt) {
        this.firstReachedAt = firstReachedAt;
    }
}
