package main;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Collects two clicked corners of a vertical wall and starts playback on it.
 */
public class MediaSelectionListener implements Listener {
    /** Holds a pending two-click selection for one player. */
    record Pending(
        UUID             player,
        File             file,
        CineFrame        cineFrame,
        File             mediaDir,
        Location         first
    ) {}

    // Maps playerUUID → pending selection data
    private static final Map<UUID, Pending> pending = new HashMap<>();

    /** Make a filesystem-safe BASE name (no directory part). */
    public static String safeIdName(String name) {
        // Windows-illegal characters and control characters become "_", and trailing dots and
        // spaces are stripped. For example, "a:b?.mp4" becomes "a_b_.mp4". A name that ends up
        // empty becomes "media".
        String cleaned = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        cleaned = cleaned.replaceAll("[. ]+$", "").trim();
        if (cleaned.isEmpty()) cleaned = "media";

        // Avoid Windows reserved device names
        String upper = cleaned.toUpperCase();
        // Only an exact whole-name match is prefixed. "con" becomes "_con", while "con.mp4" is
        // left as is.
        String[] reserved = {
            "CON","PRN","AUX","NUL",
            "COM1","COM2","COM3","COM4","COM5","COM6","COM7","COM8","COM9",
            "LPT1","LPT2","LPT3","LPT4","LPT5","LPT6","LPT7","LPT8","LPT9"
        };
        for (String r : reserved) {
            if (upper.equals(r)) {
                cleaned = "_" + cleaned;
                break;
            }
        }
        return cleaned;
    }

    /** Starts a two-click corner selection for the player. */
    public static void startSelection(
        UUID             player,
        File             file,
        File             mediaDir,
        CineFrame        cineFrame
    ) {
        // A null first corner means the next click sets the first corner. Calling this again
        // replaces any unfinished selection.
        pending.put(player, new Pending(player, file, cineFrame, mediaDir, null));
    }

    /** Left-click handler: capture corners and then spawn the frames. */
    @EventHandler
    public void onPlayerClick(PlayerInteractEvent ev) {
        if (ev.getAction() != Action.LEFT_CLICK_BLOCK) return;

        Player p = ev.getPlayer();
        Pending sel = pending.get(p.getUniqueId());
        if (sel == null) return;

        // Cancelling keeps the left-click from damaging or breaking the block.
        ev.setCancelled(true);

        // Which block was clicked?
        final Location clicked = ev.getClickedBlock().getLocation();

        // First corner: store and wait for the second
        if (sel.first == null) {
            // Records are immutable, so a new Pending holding the corner replaces the old one.
            pending.put(p.getUniqueId(),
                new Pending(sel.player, sel.file, sel.cineFrame, sel.mediaDir, clicked));
            p.sendMessage("First corner set at " + clicked.getBlockX() + "," + clicked.getBlockY() + "," + clicked.getBlockZ());
            p.sendMessage("Now left-click the opposite corner");
            return;
        }

        // Second corner: validate and place
        final Location a = sel.first;
        final Location b = clicked;

        if (!a.getWorld().equals(b.getWorld())) {
            p.sendMessage("Must be in the same world. Selection cancelled.");
            pending.remove(p.getUniqueId());
            return;
        }

        final int x1 = a.getBlockX(), y1 = a.getBlockY(), z1 = a.getBlockZ();
        final int x2 = b.getBlockX(), y2 = b.getBlockY(), z2 = b.getBlockZ();

        // If both X and Z match (one column or one block), the constant-Z branch is used.
        final boolean xConst = (x1 == x2);
        final boolean zConst = (z1 == z2);

        if (!xConst && !zConst) {
            p.sendMessage("Corners must share either X or Z. Selection cancelled.");
            pending.remove(p.getUniqueId());
            return;
        }

        // Decide plane and column orientation (camera-aware at placement time)
        Location origin;
        BlockFace facing;
        int dx = 0, dy = 0, dz = 0;
        int tilesX, tilesY;

        final Location playerLoc = p.getLocation();

        // A player at or beyond z1 gets SOUTH. For example, corners x=10 and x=13 at z=5 with y
        // 64..66 and the player at z=8 give xStart 10, step +1, 4x3 tiles and origin (10,66,5).
        if (zConst) {
            // Plane constant Z; columns along X; rows along Y. Face along ±Z.
            facing = (playerLoc.getZ() >= z1) ? BlockFace.SOUTH : BlockFace.NORTH;

            int xStart, xEnd, xStep;
            if (facing == BlockFace.SOUTH) { // looking +Z → columns from West→East
                xStart = Math.min(x1, x2); xEnd = Math.max(x1, x2); xStep = +1;
            } else {                         // looking -Z → columns from East→West
                xStart = Math.max(x1, x2); xEnd = Math.min(x1, x2); xStep = -1;
            }
            // Rows start at the top block and step downward, so dy is always -1.
            int yStart = Math.max(y1, y2);   // top row start
            int yEnd   = Math.min(y1, y2);
            int yStep  = -1;

            dx = xStep; dy = yStep; dz = 0;

            tilesX = Math.abs(xEnd - xStart) + 1;
            tilesY = Math.abs(yEnd - yStart) + 1;
            origin = new Location(a.getWorld(), xStart, yStart, z1);

        } else {
            // Plane constant X; columns along Z; rows along Y. Face along ±X.
            facing = (playerLoc.getX() >= x1) ? BlockFace.EAST : BlockFace.WEST;

            int zStart, zEnd, zStep;
            if (facing == BlockFace.EAST) {  // looking +X → columns from North→South
                zStart = Math.min(z1, z2); zEnd = Math.max(z1, z2); zStep = +1;
            } else {                         // looking -X → columns from South→North
                zStart = Math.max(z1, z2); zEnd = Math.min(z1, z2); zStep = -1;
            }
            int yStart = Math.max(y1, y2);
            int yEnd   = Math.min(y1, y2);
            int yStep  = -1;

            dx = 0; dy = yStep; dz = zStep;

            tilesX = Math.abs(zEnd - zStart) + 1;
            tilesY = Math.abs(yEnd - yStart) + 1;
            origin = new Location(a.getWorld(), x1, yStart, zStart);
        }

        // Sanitize file name for use as id, append selection for uniqueness
        final String safeFileName = safeIdName(sel.file.getName());
        if (safeFileName.isEmpty()) {
            p.sendMessage("Could not process file name. Selection cancelled.");
            pending.remove(p.getUniqueId());
            return;
        }

        // The id includes the world and both corners in click order, so the same file placed
        // elsewhere gets a distinct id. For example: "clip.mp4@world,10,64,5-13,66,5".
        String id = safeFileName + "@" + a.getWorld().getName() + "," +
                    x1 + "," + y1 + "," + z1 + "-" + x2 + "," + y2 + "," + z2;

        sel.cineFrame.play(sel.file, origin, id, tilesX, tilesY, facing, dx, dy, dz);
        p.sendMessage("Media placed as " + tilesX + "x" + tilesY +
                      " starting at " + origin.getBlockX() + "," + origin.getBlockY() + "," + origin.getBlockZ() +
                      " facing " + facing);

        // Clear pending state
        pending.remove(p.getUniqueId());
    }
}
