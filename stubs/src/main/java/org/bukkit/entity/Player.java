/* Stand-in for the Bukkit API (not served by any registry here): only what the plug-in calls. */
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Player extends Entity, CommandSender {
    UUID getUniqueId();

    World getWorld();

    InetSocketAddress getAddress();

    void setResourcePack(String url, byte[] hash, boolean force);

    void playSound(Entity entity, String sound, SoundCategory category, float volume, float pitch);

    void stopSound(String sound, SoundCategory category);
}
