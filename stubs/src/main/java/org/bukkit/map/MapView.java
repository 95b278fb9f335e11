/* Stand-in for the Bukkit API (not served by any registry here): only what the plug-in calls. */
package org.bukkit.map;

import java.util.ArrayList;
import java.util.List;

public class MapView {
    private final int id;
    private final List<Object> renderers = new ArrayList<>();

    public MapView(int id) { this.id = id; }

    public int getId() { return id; }

    public List<Object> getRenderers() { return renderers; }
}
