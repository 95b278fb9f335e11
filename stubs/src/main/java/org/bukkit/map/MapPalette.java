/* Stand-in for the Bukkit API (not served by any registry here): only what the plug-in calls. */
package org.bukkit.map;

import java.awt.Color;

/** A plain palette of its own: the 216 colours of a 6x6x6 cube, channel steps of 51. */
public final class MapPalette {
    private MapPalette() {}

    /** The nearest palette colour: in a uniform cube, each channel rounded to its nearest step. */
    public static byte matchColor(int r, int g, int b) {
        return (byte) (Math.round(r / 51f) * 36 + Math.round(g / 51f) * 6 + Math.round(b / 51f));
    }

    public static Color getColor(byte index) {
        int i = index & 0xFF;
        return new Color(i / 36 % 6 * 51, i / 6 % 6 * 51, i % 6 * 51);
    }
}
