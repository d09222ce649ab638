/*
 * Forwards uncancelled block-break events to BlockBreakTracker. The tracker first decides from the
 * whole event whether the break counts, and only then awards score to the breaking player for the
 * broken block's material.
 */
package org.Galvovan.excelTournaments.listener;

import org.Galvovan.excelTournaments.tracker.BlockBreakTracker;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

public final class BlockBreakListener implements Listener {

    private final BlockBreakTracker blockBreakTracker;

    public BlockBreakListener(BlockBreakTracker blockBreakTracker) {
        this.blockBreakTracker = blockBreakTracker;
    }

    /**
     * With ignoreCancelled set, breaks cancelled by earlier handlers never reach the tracker.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!blockBreakTracker.shouldCountBreak(event)) {
            return;
        }

        Player player = event.getPlayer();
        blockBreakTracker.awardBlockBreakScore(player, event.getBlock().getType());
    }
}
