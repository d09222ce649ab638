/*
 * Decides whether a block placement earns points in a BUILD tournament and awards them.
 * shouldCountPlacement checks the event state, the build switch, creative mode, the active session
 * and its mode, and the placed material, in that order. awardBuildScore repeats the session and
 * mode checks itself and adds the configured points per placement. Unlike the block-break tracker,
 * it keeps no state between calls.
 */
package org.Galvovan.excelTournaments.tracker;

import java.time.Instant;

import org.Galvovan.excelTournaments.config.ConfigManager;
import org.Galvovan.excelTournaments.tournament.TournamentManager;
import org.Galvovan.excelTournaments.tournament.TournamentMode;
import org.Galvovan.excelTournaments.util.DebugLogger;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;

public final class BuildTracker implements TournamentTracker {

    private final TournamentManager tournamentManager;
    private final DebugLogger debugLogger;
    private final ConfigManager configManager;

    public BuildTracker(
            TournamentManager tournamentManager,
            DebugLogger debugLogger,
            ConfigManager configManager) {
        this.tournamentManager = tournamentManager;
        this.debugLogger = debugLogger;
        this.configManager = configManager;
    }

    /**
     * Returns false at the first failed check; only the creative-mode rejection is logged.
     */
    public synchronized boolean shouldCountPlacement(BlockPlaceEvent event) {
        if (event == null || event.isCancelled()) {
            return false;
        }

        if (!configManager.isBuildEnabled()) {
            return false;
        }

        Player player = event.getPlayer();
        if (player == null) {
            return false;
        }

        if (!configManager.isBuildCreativeAllowed()
                && player.getGameMode() == GameMode.CREATIVE) {
            debugLogger.debug("Rejected build score attempt from creative-mode player " + player.getName() + ".");
            return false;
        }

        if (tournamentManager.getActiveSession() == null) {
            return false;
        }

        if (tournamentManager.getActiveSession().getMode() != TournamentMode.BUILD) {
            return false;
        }

        Material placedMaterial = event.getBlockPlaced().getType();
        if (!isCountedMaterial(placedMaterial)) {
            return false;
        }

        return true;
    }

    public synchronized void awardBuildScore(Player player, Material material) {
        if (player == null || material == null) {
            return;
        }

        if (tournamentManager.getActiveSession() == null) {
            return;
        }

        if (tournamentManager.getActiveSession().getMode() != TournamentMode.BUILD) {
            return;
        }

        // Points per placement are at least one; a configured 0 or a negative value gives 1, and a
        // configured 5 gives 5.
        int score = Math.max(1, configManager.getBuildScorePerPlace());
        tournamentManager.addScore(player.getUniqueId(), player.getName(), score, Instant.now());
        debugLogger.debug("Build score awarded to " + player.getName()
                + " for placing " + material.name()
                + " (" + score + ").");
    }

    private boolean isCountedMaterial(Material material) {
        if (material == null) {
            return false;
        }

        // An empty configured list counts every material; otherwise the match is by Material name.
        if (configManager.getBuildCountedMaterials().isEmpty()) {
            return true;
        }
        return configManager.getBuildCountedMaterials().contains(material.name());
    }

    /**
     * No per-player state is kept, so join and quit do nothing.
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
