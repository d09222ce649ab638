/*
 * Builds leaderboard views by handing all ordering and leader choice to TieBreakService, so
 * ranking rules live only there.
 */
package org.Galvovan.excelTournaments.tournament.leaderboard;

import java.util.List;

import org.Galvovan.excelTournaments.model.PlayerScore;
import org.Galvovan.excelTournaments.tournament.TieBreakService;

public final class LeaderboardService {
    private final TieBreakService tieBreakService;

    public LeaderboardService(TieBreakService tieBreakService) {
        this.tieBreakService = tieBreakService;
    }

    public List<PlayerScore> getSortedLeaderboard(List<PlayerScore> scores) {
        return this.tieBreakService.sort(scores);
    }

    /**
     * Takes the first three of the sorted list, or fewer when fewer players have scores.
     */
    public List<PlayerScore> getTopThree(List<PlayerScore> scores) {
        return this.getSortedLeaderboard(scores).stream().limit(3).toList();
    }

    public PlayerScore getLeader(List<PlayerScore> scores) {
        return this.tieBreakService.resolveLeader(scores);
    }
}
