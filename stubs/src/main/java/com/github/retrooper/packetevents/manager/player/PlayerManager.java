/* Stand-in for PacketEvents (not served by any registry here): only what the plug-in calls. */
package com.github.retrooper.packetevents.manager.player;

import com.github.retrooper.packetevents.PacketEventsAPI;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerMapData;

import standin.StandInPlayer;

/** Hands a map packet to the stand-in player, as a copy: the plug-in reuses the data array. */
public class PlayerManager {
    private final PacketEventsAPI api;

    public PlayerManager(PacketEventsAPI api) { this.api = api; }

    public void sendPacket(Object player, WrapperPlayServerMapData packet) {
        if (api.isInitialized()) ((StandInPlayer) player).receiveMap(packet.getMapId(), packet.getData().clone());
    }
}
