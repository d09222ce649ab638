/*
 * Loads lang.yml from the data folder into a YAML configuration of its own and serves messages by
 * path. The caller's default is used when a path is missing.
 */
package org.Galvovan.excelTournaments.config;

import java.io.File;
import java.util.Objects;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Messages from lang.yml in the data folder; every path starts with {@code lang.}. */
public final class LangManager {

    private final JavaPlugin plugin;
    /**
     * Null until load(); each load() reads the file from disk again.
     */
    private FileConfiguration lang;

    public LangManager(JavaPlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public void load() {
        this.lang = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "lang.yml"));
    }

    public String getString(String path, String defaultValue) {
        return lang.getString(path, defaultValue);
    }
}
