/*
 * Gives typed access, with built-in defaults, to the plugin's main configuration. load() caches
 * the configuration object the plugin currently holds, and every getter reads one fixed path from
 * that cached object. Because of this, load() must run before any getter, and it must run again
 * after the plugin reloads its config for new values to show. Per-mode settings live under
 * modes.<key>, and the rotation getter combines the rotation list with each mode's enabled flag.
 */
package org.Galvovan.excelTournaments.config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.Galvovan.excelTournaments.tournament.TournamentMode;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Reads config.yml through the plugin's configuration, so a reload followed by
 * {@link #load()} sees the new values.
 */
public final class ConfigManager {

    private final JavaPlugin plugin;
    /**
     * Null until load() runs; each getter dereferences it, so a call made before load() throws
     * NullPointerException.
     */
    private FileConfiguration config;

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public void load() {
        // Caches the object the plugin holds now; call again after the plugin reloads its config,
        // or the getters keep reading the old values.
        this.config = plugin.getConfig();
    }

    public boolean isDebugEnabled() {
        return config.getBoolean("debug", false);
    }

    public boolean isResumeActiveTournamentEnabled() {
        return config.getBoolean("tournament.resume-active-tournament", true);
    }

    public long getStartupDelaySeconds() {
        // Seconds before the first automatic tournament; the tests set 0 so one starts on the
        // first tick.
        return config.getLong("tournament.startup-delay-seconds", 60L);
    }

    public long getTournamentIntermissionSeconds() {
        // Default pause between tournaments is 300 seconds, five minutes.
        return config.getLong("tournament.intermission-seconds", 300L);
    }

    /** @return the configured rotation, less the modes that are switched off */
    public List<TournamentMode> getEnabledModesInRotationOrder() {
        // Keeps the order of tournament.rotation. Keys that fromKey cannot match are dropped,
        // disabled modes are filtered out and duplicates stay. Example: [build, fishing, harvest,
        // blocks_broken] with modes.fishing.enabled false yields BUILD, HARVEST, BLOCKS_BROKEN.
        List<TournamentMode> modes = new ArrayList<>();
        for (String key : config.getStringList("tournament.rotation")) {
            TournamentMode.fromKey(key)
                    .filter(mode -> isTournamentModeEnabled(mode.getKey()))
                    .ifPresent(modes::add);
        }
        return modes;
    }

    public boolean isTournamentModeEnabled(String modeKey) {
        // A mode with no enabled entry counts as on; the rotation filter and each is...Enabled
        // getter below use this same flag.
        return config.getBoolean("modes." + modeKey + ".enabled", true);
    }

    public Duration getModeDuration(TournamentMode mode) {
        // The default of 1800 seconds is 30 minutes.
        return Duration.ofSeconds(config.getLong("modes." + mode.getKey() + ".duration-seconds", 1800L));
    }

    public boolean isHarvestEnabled() {
        // Reads the same flag as the rotation filter, so switching harvest off here also removes
        // it from the rotation.
        return isTournamentModeEnabled(TournamentMode.HARVEST.getKey());
    }

    public List<String> getHarvestCountedMaterials() {
        return getMaterials("modes.harvest.counted-materials");
    }

    public boolean isHarvestIncludePumpkinsAndMelons() {
        return config.getBoolean("modes.harvest.include-pumpkins-and-melons", true);
    }

    public long getHarvestPlayerPlacedMemorySeconds() {
        // Seconds a player-placed block is remembered for harvest scoring, default 600, ten
        // minutes.
        return config.getLong("modes.harvest.player-placed-memory-seconds", 600L);
    }

    public boolean isFishingEnabled() {
        return isTournamentModeEnabled(TournamentMode.FISHING.getKey());
    }

    public boolean isFishingCreativeAllowed() {
        return config.getBoolean("modes.fishing.allow-creative", false);
    }

    public boolean isBlockBreakEnabled() {
        return isTournamentModeEnabled(TournamentMode.BLOCKS_BROKEN.getKey());
    }

    public boolean isBlockBreakCreativeAllowed() {
        return config.getBoolean("modes.blocks_broken.allow-creative", false);
    }

    public List<String> getBlockBreakCountedMaterials() {
        return getMaterials("modes.blocks_broken.counted-materials");
    }

    public boolean isBlockBreakIgnorePlayerPlacedBlocks() {
        return config.getBoolean("modes.blocks_broken.ignore-player-placed-blocks", true);
    }

    public long getBlockBreakPlayerPlacedMemorySeconds() {
        return config.getLong("modes.blocks_broken.player-placed-memory-seconds", 600L);
    }

    public boolean isBuildEnabled() {
        return isTournamentModeEnabled(TournamentMode.BUILD.getKey());
    }

    public boolean isBuildCreativeAllowed() {
        return config.getBoolean("modes.build.allow-creative", false);
    }

    public List<String> getBuildCountedMaterials() {
        return getMaterials("modes.build.counted-materials");
    }

    public int getBuildScorePerPlace() {
        // Points added per counted placement, default 1.
        return config.getInt("modes.build.score-per-place", 1);
    }

    public String getDatabaseType() {
        return config.getString("database.type", "sqlite");
    }

    public boolean isSqliteFallbackEnabled() {
        // When true, a MySQL start that fails falls back to SQLite instead of failing the enable,
        // as the storage tests expect.
        return config.getBoolean("database.sqlite-fallback", true);
    }

    public String getSqliteFileName() {
        return config.getString("database.sqlite.file", "tournaments.db");
    }

    public String getMySqlHost() {
        return config.getString("database.mysql.host", "localhost");
    }

    public int getMySqlPort() {
        return config.getInt("database.mysql.port", 3306);
    }

    public String getMySqlDatabase() {
        return config.getString("database.mysql.database", "exceltournaments");
    }

    public String getMySqlUsername() {
        return config.getString("database.mysql.username", "root");
    }

    public String getMySqlPassword() {
        return config.getString("database.mysql.password", "");
    }

    public boolean isMySqlUseSsl() {
        return config.getBoolean("database.mysql.use-ssl", false);
    }

    /**
     * Upper-cases each name with Locale.ROOT, so coal_ore matches COAL_ORE whatever the server
     * locale. A missing path gives an empty list, and Stream.toList returns an unmodifiable list.
     */
    private List<String> getMaterials(String path) {
        return config.getStringList(path).stream()
                .map(name -> name.toUpperCase(Locale.ROOT))
                .toList();
    }
}
