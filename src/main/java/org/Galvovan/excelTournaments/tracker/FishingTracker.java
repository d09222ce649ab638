/*
 * Decides whether a fishing event earns a point in a FISHING tournament and awards it.
 * shouldCountCatch checks the event state, the fishing switch, creative mode, and the active
 * session and its mode, then accepts only a caught fish. awardFishingScore repeats the session and
 * mode checks and adds one point. No state is kept between calls.
 */
package org.Galvovan.excelTournaments.tracker;

import java.time.Instant;

import org.Galvovan.excelTournaments.config.ConfigManager;
import org.Galvovan.excelTournaments.tournament.TournamentManager;
import org.Galvovan.excelTournaments.tournament.TournamentMode;
import org.Galvovan.excelTournaments.util.DebugLogger;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerFishEvent;

public final class FishingTracker implements TournamentTracker {

    private final TournamentManager tournamentManager;
    private final DebugLogger debugLogger;
    private final ConfigManager configManager;

    public FishingTracker(
            TournamentManager tournamentManager,
            DebugLogger debugLogger,
            ConfigManager configManager) {
        this.tournamentManager = tournamentManager;
        this.debugLogger = debugLogger;
        this.configManager = configManager;
    }

    public synchronized boolean shouldCountCatch(PlayerFishEvent event) {
        if (event == null || event.isCancelled()) {
            return false;
        }

        if (!configManager.isFishingEnabled()) {
            return false;
        }

        Player player = event.getPlayer();
        if (player == null) {
            return false;
        }

        if (!configManager.isFishingCreativeAllowed()
                && player.getGameMode() == GameMode.CREATIVE) {
            debugLogger.debug(
                    "Rejected fishing score attempt from creative-mode player " + player.getName() + ".");
            return false;
        }

        if (tournamentManager.getActiveSession() == null) {
            return false;
        }

        if (tournamentManager.getActiveSession().getMode() != TournamentMode.FISHING) {
            return false;
        }

        // Only the CAUGHT_FISH state passes; any other state of the event is rejected even when
        // every earlier check succeeds.
        return event.getState() == PlayerFishEvent.State.CAUGHT_FISH;
    }

    /**
     * state is used only in the log message; each accepted call is worth one point.
     */
    public synchronized void awardFishingScore(Player player, PlayerFishEvent.State state) {
        if (player == null || state == null) {
            return;
        }

        if (tournamentManager.getActiveSession() == null) {
            return;
        }

        if (tournamentManager.getActiveSession().getMode() != TournamentMode.FISHING) {
            return;
        }

        tournamentManager.addScore(player.getUniqueId(), player.getName(), 1, Instant.now());
        debugLogger.debug("Fishing score awarded to " + player.getName() + " for catch state " + state + ".");
    }

    /**
     * No per-player state is kept, so join does nothing.
     */
    @Override
    public void onPlayerJoin(Player player) {
        // no-op
    }

    @Override
    public void onPlayerQuit(Player player) {
        // no-op
    }
}
