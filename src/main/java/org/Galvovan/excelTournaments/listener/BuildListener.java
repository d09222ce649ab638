/*
 * Scores uncancelled block placements through BuildTracker. The tracker first decides from the
 * whole event whether the placement counts, and only then awards score to the player for the
 * placed block's material.
 */
package org.Galvovan.excelTournaments.listener;

import org.Galvovan.excelTournaments.tracker.BuildTracker;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;

public final class BuildListener implements Listener {

    private final BuildTracker buildTracker;

    public BuildListener(BuildTracker buildTracker) {
        this.buildTracker = buildTracker;
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!buildTracker.shouldCountPlacement(event)) {
            return;
        }

        Player player = event.getPlayer();
        // The material comes from getBlockPlaced, the block as it now stands in the world after
        // the placement.
        buildTracker.awardBuildScore(player, event.getBlockPlaced().getType());
    }
}
