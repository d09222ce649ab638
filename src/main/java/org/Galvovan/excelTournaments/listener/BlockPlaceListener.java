/*
 * Reports every uncancelled block placement to BlockBreakTracker, passing the placing player and
 * the placed block's location, with no filtering in this listener.
 */
package org.Galvovan.excelTournaments.listener;

import org.Galvovan.excelTournaments.tracker.BlockBreakTracker;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;

public final class BlockPlaceListener implements Listener {

    private final BlockBreakTracker blockBreakTracker;

    public BlockPlaceListener(BlockBreakTracker blockBreakTracker) {
        this.blockBreakTracker = blockBreakTracker;
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        // No tournament-mode or game-mode check is made here, so every placement that is not
        // cancelled is recorded.
        Player player = event.getPlayer();
        blockBreakTracker.recordPlayerPlacedBlock(player, event.getBlockPlaced().getLocation());
    }
}
