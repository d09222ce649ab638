/*
 * Scores uncancelled fishing events through FishingTracker. The tracker first decides from the
 * whole event whether the catch counts, and only then awards score to the player based on the
 * event's state.
 */
package org.Galvovan.excelTournaments.listener;

import org.Galvovan.excelTournaments.tracker.FishingTracker;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerFishEvent;

public final class FishingListener implements Listener {

    private final FishingTracker fishingTracker;

    public FishingListener(FishingTracker fishingTracker) {
        this.fishingTracker = fishingTracker;
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlayerFish(PlayerFishEvent event) {
        if (!fishingTracker.shouldCountCatch(event)) {
            return;
        }

        Player player = event.getPlayer();
        // The tracker receives the fishing state from getState, not the caught item, so any
        // scoring by item has to come from elsewhere.
        fishingTracker.awardFishingScore(player, event.getState());
    }
}
