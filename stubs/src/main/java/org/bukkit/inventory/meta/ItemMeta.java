/* Stand-in for the Bukkit API (not served by any registry here): only what the plug-in calls. */
package org.bukkit.inventory.meta;

public interface ItemMeta {}
