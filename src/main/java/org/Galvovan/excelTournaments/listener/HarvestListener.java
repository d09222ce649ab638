/*
 * Scores crop harvesting during HARVEST tournaments and records placements for HarvestTracker. A
 * break is ignored for creative-mode players or when no active session runs in HARVEST mode.
 * Otherwise the tracker validates the material and coordinates for that player, and the block must
 * also be mature before score is awarded. Every uncancelled placement is recorded with the player
 * id, material and coordinates, in any mode.
 */
package org.Galvovan.excelTournaments.listener;

import org.Galvovan.excelTournaments.tournament.TournamentManager;
import org.Galvovan.excelTournaments.tournament.TournamentMode;
import org.Galvovan.excelTournaments.tracker.HarvestTracker;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;

public final class HarvestListener implements Listener {

    private final TournamentManager tournamentManager;
    private final HarvestTracker harvestTracker;

    public HarvestListener(TournamentManager tournamentManager, HarvestTracker harvestTracker) {
        this.tournamentManager = tournamentManager;
        this.harvestTracker = harvestTracker;
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        // Creative players are excluded so instantly broken or spawned crops cannot earn points.
        if (player == null || player.getGameMode() == GameMode.CREATIVE) {
            return;
        }

        // hasActiveSession is tested first, so getActiveSession is only dereferenced when a
        // session exists.
        if (!tournamentManager.hasActiveSession()
                || tournamentManager.getActiveSession().getMode() != TournamentMode.HARVEST) {
            return;
        }

        Block block = event.getBlock();
        Material material = block.getType();

        if (!harvestTracker.isValidHarvest(material, player.getUniqueId(), block.getX(), block.getY(), block.getZ())) {
            return;
        }

        // Maturity is checked only after the tracker accepts the harvest. For example, wheat below
        // its maximum age fails here and earns nothing.
        if (!isMatureHarvestBlock(block)) {
            return;
        }

        harvestTracker.awardHarvestScore(player, material);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Block block = event.getBlockPlaced();
        // Placements are recorded without any mode or game-mode check, so data builds up before
        // and between harvest tournaments as well.
        harvestTracker.recordPlacement(event.getPlayer().getUniqueId(), block.getType(), block.getX(), block.getY(), block.getZ());
    }

    private boolean isMatureHarvestBlock(Block block) {
        Material type = block.getType();
        // Pumpkin and melon blocks carry no age, so any broken one counts as mature.
        if (type == Material.PUMPKIN || type == Material.MELON) {
            return true;
        }

        // For ageable crops only full growth passes: with a maximum age of 7, age 7 returns true
        // and age 6 returns false. Any other kind of block data returns false.
        if (block.getBlockData() instanceof Ageable ageable) {
            return ageable.getAge() >= ageable.getMaximumAge();
        }

        return false;
    }
}
