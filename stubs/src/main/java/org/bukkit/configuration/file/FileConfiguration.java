/* Stand-in for the Bukkit API (not served by any registry here): only what the plug-in calls. */
package org.bukkit.configuration.file;

import java.util.Map;

/** Top-level keys of a YAML file, read through SnakeYAML. */
public class FileConfiguration {
    private final Map<String, Object> values;

    public FileConfiguration(Map<String, Object> values) { this.values = values; }

    public String getString(String path, String def) {
        Object v = values.get(path);
        return v != null ? v.toString() : def;
    }

    public int getInt(String path, int def) {
        return values.get(path) instanceof Number n ? n.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return values.get(path) instanceof Boolean b ? b : def;
    }
}
