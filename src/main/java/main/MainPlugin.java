/*
 * Bukkit entry point for the plugin. PacketEvents is built and loaded in onLoad, then initialised
 * in onEnable. onEnable also locates ffmpeg, creates the media folder and builds CineFrame with a
 * shared AsyncDelayedScheduler. It then registers the selection listener and a single
 * DisplayCommand for all four commands. onDisable shuts down PacketEvents and
 * MediaResourcePackManager's servers.
 */
package main;

import com.github.retrooper.packetevents.PacketEvents;

import io.github.retrooper.packetevents.factory.spigot.SpigotPacketEventsBuilder;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public class MainPlugin extends JavaPlugin {
    private File ffmpegBinary;
    private CineFrame cineFrame;
    private AsyncDelayedScheduler asyncScheduler;

    @Override
    public void onLoad() {
        // PacketEvents has to be set and loaded here, before init is called in onEnable.
        PacketEvents.setAPI(SpigotPacketEventsBuilder.build(this));
        PacketEvents.getAPI().load();
    }

    @Override
    public void onEnable() {
        PacketEvents.getAPI().init();
        saveDefaultConfig();

        try {
            // Without ffmpeg the plugin disables itself and returns before anything else is
            // created, so cineFrame stays null.
            this.ffmpegBinary = FFmpegBootstrap.download(this);
        } catch (Exception e) {
            getLogger().severe("Failed to download FFmpeg binary: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        File mediaDir = new File(getDataFolder(), "media");
        if (!mediaDir.exists()) mediaDir.mkdirs();

        asyncScheduler = new AsyncDelayedScheduler();
        cineFrame = new CineFrame(this, ffmpegBinary, asyncScheduler);

        Bukkit.getPluginManager().registerEvents(new MediaSelectionListener(), this);

        DisplayCommand dc = new DisplayCommand(cineFrame, mediaDir);
        // getCommand returns null for a name not declared for the plugin, and that name is
        // skipped.
        for (String c : new String[]{"media", "delmedia", "play", "pause"}) {
            PluginCommand pc = getCommand(c);
            if (pc != null) { pc.setExecutor(dc); pc.setTabCompleter(dc); }
        }

        getLogger().info("CineFrame enabled");
    }

    @Override
    public void onDisable() {
        PacketEvents.getAPI().terminate();
        MediaResourcePackManager.stopServers();
    }

    public CineFrame getCineFrame() {
        return cineFrame;
    }
}
