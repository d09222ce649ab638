/*
 * Writes messages with a [DEBUG] prefix at INFO level, but only after a config manager is set and
 * it reports debug as enabled; messages sent before that are dropped.
 */
package org.Galvovan.excelTournaments.util;

import java.util.logging.Level;

import org.Galvovan.excelTournaments.config.ConfigManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class DebugLogger {

    private final JavaPlugin plugin;
    /**
     * Volatile, because it may be set after construction and is read on every debug call.
     */
    private volatile ConfigManager configManager;

    public DebugLogger(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void setConfigManager(ConfigManager configManager) {
        this.configManager = configManager;
    }

    public void debug(String message) {
        if (isEnabled()) {
            plugin.getLogger().log(Level.INFO, "[DEBUG] {0}", message);
        }
    }

    private boolean isEnabled() {
        return configManager != null && configManager.isDebugEnabled();
    }
}
