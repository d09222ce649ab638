// Stand-in for the Paper API: only the members ExcelTournaments and the console host call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            if (new Yaml().load(reader) instanceof Map<?, ?> map) {
                config.root = map;
            }
        } catch (IOException ex) {
            // A missing file also lands here and is logged as SEVERE, while Bukkit returns an
            // empty config for it without logging.
            Logger.getLogger("Bukkit").log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }
}
