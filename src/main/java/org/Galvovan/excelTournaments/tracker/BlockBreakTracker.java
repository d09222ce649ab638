/*
 * Decides whether a block break earns a point in a BLOCKS_BROKEN tournament and awards that point.
 * Player placements are remembered in a map keyed by block position with the time of placement,
 * and breaks of recently placed blocks can be rejected. shouldCountBreak runs the full chain of
 * filters: event state, config switches, creative mode, active session and mode, material, and
 * placement memory. awardBlockBreakScore rechecks the session and mode itself, then adds one
 * point. The public methods are synchronized on the tracker, so all access to the placement map is
 * serialized.
 */
package org.Galvovan.excelTournaments.tracker;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.Galvovan.excelTournaments.config.ConfigManager;
import org.Galvovan.excelTournaments.tournament.TournamentManager;
import org.Galvovan.excelTournaments.tournament.TournamentMode;
import org.Galvovan.excelTournaments.util.DebugLogger;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;

public final class BlockBreakTracker implements TournamentTracker {

    private final TournamentManager tournamentManager;
    private final DebugLogger debugLogger;
    private final ConfigManager configManager;
    /**
     * Maps a world:x:y:z key to the time of placement; the player is not part of the key, so a
     * placement by anyone marks the block.
     */
    private final Map<String, Instant> playerPlacedBlocks = new HashMap<>();

    public BlockBreakTracker(
            TournamentManager tournamentManager,
            DebugLogger debugLogger,
            ConfigManager configManager) {
        this.tournamentManager = tournamentManager;
        this.debugLogger = debugLogger;
        this.configManager = configManager;
    }

    public synchronized void recordPlayerPlacedBlock(Player player, Location location) {
        if (player == null || location == null || location.getWorld() == null) {
            return;
        }

        // Pruning on every placement keeps stale entries from piling up in the map.
        cleanupExpiredEntries();
        String key = createLocationKey(location);
        // Placing again at the same spot overwrites the time and so restarts its memory window.
        playerPlacedBlocks.put(key, Instant.now());
        debugLogger.debug("Recorded player-placed block at " + key + " by " + player.getName() + ".");
    }

    public synchronized boolean shouldCountBreak(BlockBreakEvent event) {
        if (event == null || event.isCancelled()) {
            return false;
        }

        // Cleanup runs before the enabled check, so stale entries are dropped even while
        // block-break scoring is switched off.
        cleanupExpiredEntries();

        if (!configManager.isBlockBreakEnabled()) {
            return false;
        }

        Player player = event.getPlayer();
        if (player == null) {
            return false;
        }

        if (!configManager.isBlockBreakCreativeAllowed()
                && player.getGameMode() == GameMode.CREATIVE) {
            debugLogger.debug(
                    "Rejected block-break score attempt from creative-mode player " + player.getName() + ".");
            return false;
        }

        if (tournamentManager.getActiveSession() == null) {
            return false;
        }

        if (tournamentManager.getActiveSession().getMode() != TournamentMode.BLOCKS_BROKEN) {
            return false;
        }

        Material brokenMaterial = event.getBlock().getType();
        if (!isCountedMaterial(brokenMaterial)) {
            return false;
        }

        // The placement memory is only consulted when the ignore option is on; otherwise placed
        // blocks score like any other.
        if (configManager.isBlockBreakIgnorePlayerPlacedBlocks()
                && isRecentlyPlayerPlaced(event.getBlock().getLocation())) {
            debugLogger.debug("Rejected block-break score attempt for recently player-placed block at "
                    + createLocationKey(event.getBlock().getLocation()) + ".");
            return false;
        }

        return true;
    }

    public synchronized void awardBlockBreakScore(Player player, Material material) {
        if (player == null || material == null) {
            return;
        }

        if (tournamentManager.getActiveSession() == null) {
            return;
        }

        if (tournamentManager.getActiveSession().getMode() != TournamentMode.BLOCKS_BROKEN) {
            return;
        }

        tournamentManager.addScore(player.getUniqueId(), player.getName(), 1, Instant.now());
        debugLogger.debug(
                "Block-break score awarded to " + player.getName() + " for breaking " + material.name() + ".");
    }

    private boolean isCountedMaterial(Material material) {
        if (material == null) {
            return false;
        }
        // An empty configured list means every material counts; otherwise the match is on the
        // Material name, such as STONE.
        if (configManager.getBlockBreakCountedMaterials().isEmpty()) {
            return true;
        }
        return configManager.getBlockBreakCountedMaterials().contains(material.name());
    }

    private boolean isRecentlyPlayerPlaced(Location location) {
        if (location == null || location.getWorld() == null) {
            return false;
        }

        String key = createLocationKey(location);
        Instant placedAt = playerPlacedBlocks.get(key);
        if (placedAt == null) {
            return false;
        }

        // The memory window is at least one second; a configured 0 becomes 1, so a block placed at
        // t still counts as placed until just before t+1s.
        long memorySeconds = Math.max(1L, configManager.getBlockBreakPlayerPlacedMemorySeconds());
        return placedAt.plusSeconds(memorySeconds).isAfter(Instant.now());
    }

    private void cleanupExpiredEntries() {
        long memorySeconds = Math.max(1L, configManager.getBlockBreakPlayerPlacedMemorySeconds());
        Instant cutoff = Instant.now().minusSeconds(memorySeconds);

        var iterator = playerPlacedBlocks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Instant> entry = iterator.next();
            if (entry.getValue().isBefore(cutoff)) {
                iterator.remove();
            }
        }
    }

    /**
     * Uses block coordinates, so any point inside a block gives the same key; block (10, 64, -3)
     * in a world named world gives world:10:64:-3.
     */
    private String createLocationKey(Location location) {
        return location.getWorld().getName()
                + ":" + location.getBlockX()
                + ":" + location.getBlockY()
                + ":" + location.getBlockZ();
    }

    /**
     * Placement memory is tied to block positions, not players, so joining and quitting need no
     * work.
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
