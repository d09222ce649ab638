/*
 * Immutable outcome of a finalized tournament: session id, mode and ranked winners. The
 * constructor rejects null arguments and stores an unmodifiable copy of the winner list, so later
 * changes to the caller's list do not show through. List.copyOf also rejects null entries.
 */
package org.Galvovan.excelTournaments.tournament;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.Galvovan.excelTournaments.model.WinnerEntry;

public final class TournamentResult {

    private final UUID sessionId;
    private final TournamentMode mode;
    private final List<WinnerEntry> winners;

    public TournamentResult(UUID sessionId, TournamentMode mode, List<WinnerEntry> winners) {
        this.sessionId = Objects.requireNonNull(sessionId, "sessionId");
        this.mode = Objects.requireNonNull(mode, "mode");
        this.winners = List.copyOf(Objects.requireNonNull(winners, "winners"));
    }

    public UUID getSessionId() {
        return sessionId;
    }

    public TournamentMode getMode() {
        return mode;
    }

    public List<WinnerEntry> getWinners() {
        return winners;
    }
}
