/*
 * Join and quit callbacks shared by every score tracker.
 */
package org.Galvovan.excelTournaments.tracker;

import org.bukkit.entity.Player;

public interface TournamentTracker {

    void onPlayerJoin(Player player);

    void onPlayerQuit(Player player);
}
