/* Stand-in for the Bukkit API (not served by any registry here): only what the plug-in calls. */
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public class MapMeta implements ItemMeta {
    private MapView view;

    public void setMapView(MapView view) { this.view = view; }

    public MapView getMapView() { return view; }
}
