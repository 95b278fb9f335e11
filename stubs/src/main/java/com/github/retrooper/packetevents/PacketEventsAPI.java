/* Stand-in for PacketEvents (not served by any registry here): only what the plug-in calls. */
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.manager.player.PlayerManager;

/** Packets go out only between init and terminate. */
public class PacketEventsAPI {
    private final PlayerManager playerManager = new PlayerManager(this);
    private volatile boolean loaded, initialized;

    public void load() { loaded = true; }

    public void init() {
        if (!loaded) throw new IllegalStateException("PacketEvents must be loaded before init");
        initialized = true;
    }

    public void terminate() { initialized = false; }

    public boolean isInitialized() { return initialized; }

    public PlayerManager getPlayerManager() { return playerManager; }
}
