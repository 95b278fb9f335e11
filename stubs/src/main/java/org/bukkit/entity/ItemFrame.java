/* Stand-in for the Bukkit API (not served by any registry here): only what the plug-in calls. */
package org.bukkit.entity;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.inventory.ItemStack;

public class ItemFrame implements Entity {
    private final Location location;
    private final Consumer<Entity> onRemove;
    private BlockFace facing = BlockFace.SOUTH;
    private ItemStack item;

    public ItemFrame(Location location, Consumer<Entity> onRemove) {
        this.location = location;
        this.onRemove = onRemove;
    }

    @Override
    public Location getLocation() { return location; }

    /**
     * The force argument is ignored and true is always returned; Bukkit's setFacingDirection
     * returns false when the frame cannot be turned that way.
     */
    public boolean setFacingDirection(BlockFace face, boolean force) {
        facing = face;
        return true;
    }

    public BlockFace getFacing() { return facing; }

    public void setItem(ItemStack item) { this.item = item; }

    public ItemStack getItem() { return item; }

    public void remove() { onRemove.accept(this); }
}
