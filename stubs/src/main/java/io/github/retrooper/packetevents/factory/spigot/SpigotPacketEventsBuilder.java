/* Stand-in for PacketEvents (not served by any registry here): only what the plug-in calls. */
package io.github.retrooper.packetevents.factory.spigot;

import com.github.retrooper.packetevents.PacketEventsAPI;

import org.bukkit.plugin.java.JavaPlugin;

public final class SpigotPacketEventsBuilder {
    private SpigotPacketEventsBuilder() {}

    public static PacketEventsAPI build(JavaPlugin plugin) { return new PacketEventsAPI(); }
}
