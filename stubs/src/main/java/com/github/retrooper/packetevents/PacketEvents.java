/* Stand-in for PacketEvents (not served by any registry here): only what the plug-in calls. */
package com.github.retrooper.packetevents;

public final class PacketEvents {
    private static PacketEventsAPI api;

    private PacketEvents() {}

    public static void setAPI(PacketEventsAPI api) { PacketEvents.api = api; }

    public static PacketEventsAPI getAPI() { return api; }
}
