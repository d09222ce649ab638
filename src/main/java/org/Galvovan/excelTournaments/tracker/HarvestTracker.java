/*
 * Scores harvesting in a HARVEST tournament. Configured crops always count, while pumpkins and
 * melons can also count unless the same player recently placed that block there. recordPlacement
 * stores those placements with a timestamp, isValidHarvest checks them, and awardHarvestScore adds
 * one point when a HARVEST session is active. Entries are pruned once they fall outside the
 * configured memory window, and all of a player's entries are dropped when that player quits.
 */
package org.Galvovan.excelTournaments.tracker;

import java.time.Duration;
import java.time.Instant;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.Galvovan.excelTournaments.config.ConfigManager;
import org.Galvovan.excelTournaments.tournament.TournamentManager;
import org.Galvovan.excelTournaments.tournament.TournamentMode;
import org.Galvovan.excelTournaments.util.DebugLogger;
import org.bukkit.Material;
import org.bukkit.entity.Player;

public final class HarvestTracker implements TournamentTracker {

    /**
     * Only these materials are recorded on placement and checked against earlier placements.
     */
    private static final Set<Material> LOOP_BLOCKS = EnumSet.of(Material.PUMPKIN, Material.MELON);

    private final TournamentManager tournamentManager;
    private final DebugLogger debugLogger;
    private final ConfigManager configManager;
    /**
     * The key includes the placing player and the material, so a block placed by one player and
     * broken by another, or a different material at the same coordinates, finds no entry.
     */
    private final Map<BlockKey, Instant> playerPlacedBlocks = new HashMap<>();

    public HarvestTracker(
            TournamentManager tournamentManager,
            DebugLogger debugLogger,
            ConfigManager configManager) {
        this.tournamentManager = tournamentManager;
        this.debugLogger = debugLogger;
        this.configManager = configManager;
    }

    public synchronized void recordPlacement(UUID playerId, Material material, int x, int y, int z) {
        if (playerId == null || material == null || !LOOP_BLOCKS.contains(material)) {
            return;
        }
        // With the pumpkin and melon option off, nothing is recorded.
        if (!configManager.isHarvestIncludePumpkinsAndMelons()) {
            return;
        }
        playerPlacedBlocks.put(new BlockKey(playerId, material, x, y, z), Instant.now());
        debugLogger.debug("Harvest anti-loop placement recorded for " + material + " at " + x + "," + y + "," + z + ".");
    }

    public synchronized boolean isValidHarvest(Material material, UUID playerId, int x, int y, int z) {
        if (material == null || playerId == null) {
            return false;
        }
        if (!configManager.isHarvestEnabled()) {
            return false;
        }
        // Configured crops return true before any placement check, so a PUMPKIN in the counted
        // list scores even if just placed.
        if (isConfiguredCrop(material)) {
            return true;
        }
        // With a 30 second memory, a pumpkin placed at 12:00:00 is rejected when broken at
        // 12:00:20 and accepted at 12:00:31.
        if (configManager.isHarvestIncludePumpkinsAndMelons() && LOOP_BLOCKS.contains(material)) {
            return isNotRecentlyPlayerPlaced(playerId, material, x, y, z);
        }
        return false;
    }

    public synchronized void awardHarvestScore(Player player, Material material) {
        if (player == null || material == null) {
            return;
        }
        // A missing session gives a null mode, which fails the check below.
        TournamentMode activeMode = tournamentManager.getActiveSession() != null
                ? tournamentManager.getActiveSession().getMode()
                : null;
        if (activeMode == null || activeMode != TournamentMode.HARVEST) {
            return;
        }
        tournamentManager.addScore(player.getUniqueId(), player.getName(), 1, Instant.now());
        debugLogger.debug("Harvest score awarded to " + player.getName() + " for " + material + ".");
    }

    /**
     * The window is at least one second; this is also called before every placement lookup.
     */
    public synchronized void cleanupExpiredEntries() {
        Instant cutoff = Instant.now().minus(Duration.ofSeconds(
                Math.max(1L, configManager.getHarvestPlayerPlacedMemorySeconds())));
        playerPlacedBlocks.entrySet().removeIf(entry -> entry.getValue().isBefore(cutoff));
    }

    @Override
    public void onPlayerJoin(Player player) {
        // no-op
    }

    @Override
    public void onPlayerQuit(Player player) {
        if (player == null) {
            return;
        }
        // All placements recorded for the leaving player are forgotten, so blocks they placed can
        // score after they rejoin.
        playerPlacedBlocks.keySet().removeIf(key -> key.playerId().equals(player.getUniqueId()));
    }

    private boolean isConfiguredCrop(Material material) {
        return configManager.getHarvestCountedMaterials().contains(material.name());
    }

    private boolean isNotRecentlyPlayerPlaced(UUID playerId, Material material, int x, int y, int z) {
        cleanupExpiredEntries();
        BlockKey key = new BlockKey(playerId, material, x, y, z);
        Instant placedAt = playerPlacedBlocks.get(key);
        if (placedAt == null) {
            return true;
        }
        // Cleanup has just run, so a surviving entry only expires here if the clock moved past its
        // end between the two reads.
        Instant expiresAt = placedAt.plusSeconds(
                Math.max(1L, configManager.getHarvestPlayerPlacedMemorySeconds()));
        if (expiresAt.isBefore(Instant.now())) {
            playerPlacedBlocks.remove(key);
            return true;
        }
        debugLogger.debug("Rejected harvest scoring for recently player-placed " + material + " at " + x + "," + y + "," + z + ".");
        return false;
    }

    /**
     * A record gives equals and hashCode over all five fields, which lets it serve as a HashMap
     * key.
     */
    private record BlockKey(UUID playerId, Material material, int x, int y, int z) {
    }
}
