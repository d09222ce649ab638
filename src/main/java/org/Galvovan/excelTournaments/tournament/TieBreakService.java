/*
 * Ranks player scores by higher score first, then the earlier first-reached time, with a missing
 * time placed after any known one, then player name ignoring case. sort returns a new unmodifiable
 * list in that order, and resolveLeader takes its first entry, giving null for null or empty
 * input.
 */
package org.Galvovan.excelTournaments.tournament;

import java.time.Instant;
import java.util.Comparator;
import java.util.List;

import org.Galvovan.excelTournaments.model.PlayerScore;

public final class TieBreakService {

    public Comparator<PlayerScore> comparator() {
        return Comparator.comparingInt(PlayerScore::getScore)
                .reversed()
                .thenComparing(PlayerScore::getFirstReachedAt, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(PlayerScore::getPlayerName, String.CASE_INSENSITIVE_ORDER);
    }

    public List<PlayerScore> sort(List<PlayerScore> scores) {
        if (scores == null || scores.isEmpty()) {
            return List.of();
        }
        return scores.stream()
                .sorted(comparator())
                .toList();
    }

    public PlayerScore resolveLeader(List<PlayerScore> scores) {
        return sort(scores).stream().findFirst().orElse(null);
    }

    public Instant getFirstReachedAt(PlayerScore score) {
        return score == null ? null : score.getFirstReachedAt();
    }
}
