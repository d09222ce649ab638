/*
 * Holds one podium position: a place of at least 1, an optional player id, a name defaulting to
 * "Unknown" and a score clamped at zero.
 */
package org.Galvovan.excelTournaments.model;

import java.util.Objects;
import java.util.UUID;

public final class WinnerEntry {

    private final int place;
    private final UUID playerId;
    private final String playerName;
    private final int score;

    public WinnerEntry(int place, UUID playerId, String playerName, int score) {
        // A place of zero or below is rejected with IllegalArgumentException rather than clamped
        // like the score.
        if (place < 1) {
            throw new IllegalArgumentException("place must be at least 1");
        }

        this.place = place;
        this.playerId = playerId;
        this.playerName = Objects.requireNonNullElse(playerName, "Unknown");
        this.score = Math.max(0, score);
    }

    public int getPlace() {
        return place;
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
}
