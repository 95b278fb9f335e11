/* Stand-in for the Bukkit API (not served by any registry here): only what the plug-in calls. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

/** Set up by the server through init, with its data folder and the commands of its plugin.yml. */
public abstract class JavaPlugin {
    private Server server;
    private File dataFolder;
    private Logger logger;
    private Map<String, PluginCommand> commands;
    private FileConfiguration config;
    private boolean enabled;

    public final void init(Server server, File dataFolder, Logger logger, Map<String, PluginCommand> commands) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.commands = commands;
    }

    public void onLoad() {}

    public void onEnable() {}

    public void onDisable() {}

    public final boolean isEnabled() { return enabled; }

    /** Calls onEnable or onDisable when the state changes. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    public final Server getServer() { return server; }

    public final File getDataFolder() { return dataFolder; }

    public final Logger getLogger() { return logger; }

    public PluginCommand getCommand(String name) { return commands.get(name); }

    /** Copies the jar's config.yml into the data folder, unless one is there already. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (in == null) throw new IllegalArgumentException("The plug-in holds no config.yml");
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The data folder's config.yml, read once. */
    public synchronized FileConfiguration getConfig() {
        if (config == null) {
            Map<String, Object> values = new HashMap<>();
            File file = new File(dataFolder, "config.yml");
            if (file.isFile()) {
                try (Reader r = Files.newBufferedReader(file.toPath())) {
                    Map<String, Object> read = new Yaml().load(r);
                    if (read != null) values.putAll(read);
                } catch (IOException e) {
                    logger.severe("Cannot load " + file + ": " + e.getMessage());
                }
            }
            config = new FileConfiguration(values);
        }
        return config;
    }
}
