/* Stand-in for the Bukkit API (not served by any registry here): only what the plug-in calls. */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;

/** Only filled maps exist here, so every item's meta is a MapMeta. */
public class ItemStack {
    private ItemMeta meta;

    public ItemStack(Material type) {}

    public ItemMeta getItemMeta() { return meta != null ? meta : new MapMeta(); }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta;
        return true;
    }
}
