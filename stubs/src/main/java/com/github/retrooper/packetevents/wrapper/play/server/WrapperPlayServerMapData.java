/* Stand-in for PacketEvents (not served by any registry here): only what the plug-in calls. */
package com.github.retrooper.packetevents.wrapper.play.server;

import java.util.List;

/** A whole-map update; the plug-in always sends 128x128 at 0,0 with no decorations. */
public class WrapperPlayServerMapData {
    private final int mapId;
    private byte[] data;

    public WrapperPlayServerMapData(int mapId, byte scale, boolean trackingPosition, boolean locked,
                                    List<?> decorations, int columns, int rows, int x, int z, byte[] data) {
        this.mapId = mapId;
        this.data = data;
    }

    public int getMapId() { return mapId; }

    public byte[] getData() { return data; }

    public void setData(byte[] data) { this.data = data; }
}
