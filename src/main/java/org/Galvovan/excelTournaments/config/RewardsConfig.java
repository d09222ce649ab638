/*
 * Reads reward settings from rewards.yml in the data folder, re-reading the file on each load().
 * It gives whether participation rewards are on, the score they need and their commands, plus one
 * command list per podium place.
 */
package org.Galvovan.excelTournaments.config;

import java.io.File;
import java.util.List;
import java.util.Objects;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Reward commands from rewards.yml in the data folder. */
public final class RewardsConfig {

    private final JavaPlugin plugin;
    private FileConfiguration rewards;

    public RewardsConfig(JavaPlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public void load() {
        this.rewards = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "rewards.yml"));
    }

    public boolean isParticipationEnabled() {
        // Participation rewards stay off unless the file turns them on; the required score
        // defaults to 1.
        return rewards.getBoolean("participation.enabled", false);
    }

    public int getParticipationRequiredScore() {
        return rewards.getInt("participation.required-score", 1);
    }

    public List<String> getParticipationCommands() {
        return rewards.getStringList("participation.commands");
    }

    /** @param place podium place, 1 to 3 */
    public List<String> getTopRewardCommands(int place) {
        // The place is appended to the path, so place 2 reads top-rewards.2.
        return rewards.getStringList("top-rewards." + place);
    }
}
