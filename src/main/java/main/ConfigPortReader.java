package main;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Reads the port of the resource pack's HTTP server from config.yml.
 */
public final class ConfigPortReader {
    private static final int DEFAULT_PORT = 8765;

    private ConfigPortReader() {}

    public static int getDatapackPort(JavaPlugin plugin) {
        return plugin.getConfig().getInt("datapack-port", DEFAULT_PORT);
    }
}
