/*
 * Forwards player join and quit events to the tournament manager, then the boss bar service, then
 * each tracker in list order. The manager receives only the UUID, plus the name on join, while the
 * bar and trackers get the Player object.
 */
package org.Galvovan.excelTournaments.listener;

import java.util.List;

import org.Galvovan.excelTournaments.tournament.TournamentManager;
import org.Galvovan.excelTournaments.tracker.TournamentTracker;
import org.Galvovan.excelTournaments.ui.BossBarService;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class PlayerConnectionListener implements Listener {

    private final TournamentManager tournamentManager;
    private final BossBarService bossBarService;
    /**
     * Stored as given without a copy; forEach walks it on every event, so the list's order is the
     * order in which trackers are called.
     */
    private final List<TournamentTracker> trackers;

    public PlayerConnectionListener(
            TournamentManager tournamentManager,
            BossBarService bossBarService,
            List<TournamentTracker> trackers) {
        this.tournamentManager = tournamentManager;
        this.bossBarService = bossBarService;
        this.trackers = trackers;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        tournamentManager.onPlayerJoin(player.getUniqueId(), player.getName());
        bossBarService.onPlayerJoin(player);
        trackers.forEach(tracker -> tracker.onPlayerJoin(player));
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        tournamentManager.onPlayerQuit(player.getUniqueId());
        bossBarService.onPlayerQuit(player);
        trackers.forEach(tracker -> tracker.onPlayerQuit(player));
    }
}
