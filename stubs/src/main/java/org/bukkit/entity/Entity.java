/* Stand-in for the Bukkit API (not served by any registry here): only what the plug-in calls. */
package org.bukkit.entity;

import org.bukkit.Location;

public interface Entity {
    Location getLocation();
}
