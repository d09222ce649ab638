// Stand-in for the Paper API: only the members ExcelTournaments and the console host call.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {

    private final Map<String, Object> values;

    public PluginDescriptionFile(InputStream stream) {
        this.values = new Yaml().load(stream);
    }

    public String getName() {
        // An absent key gives the text "null" here, where Bukkit refuses a plugin.yml that lacks
        // name, main or version.
        return String.valueOf(values.get("name"));
    }

    public String getMain() {
        return String.valueOf(values.get("main"));
    }

    public String getVersion() {
        return String.valueOf(values.get("version"));
    }

    public List<String> getAuthors() {
        List<String> authors = new ArrayList<>();
        if (values.get("author") != null) {
            authors.add(String.valueOf(values.get("author")));
        }
        if (values.get("authors") instanceof List<?> list) {
            list.forEach(author -> authors.add(String.valueOf(author)));
        }
        return authors;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        return values.get("commands") instanceof Map<?, ?> commands
                ? (Map<String, Map<String, Object>>) commands
                : Map.of();
    }
}
