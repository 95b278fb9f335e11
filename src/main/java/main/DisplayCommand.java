/*
 * Connects the four plugin commands and their tab completion to a shared CineFrame and the media
 * folder. /media lets a player pick a video file by name and hands it to MediaSelectionListener,
 * which collects the corner clicks. /play and /pause resolve one display id and call resume or
 * pause on it. /delmedia removes a display, found by id or by a corner's block position, and then
 * clears the media_work folder. Arguments are joined into one string, so file names and ids may
 * contain spaces.
 */
package main;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class DisplayCommand implements CommandExecutor, TabCompleter {

    private final CineFrame cineFrame;
    private final File mediaDir;

    public DisplayCommand(CineFrame cineFrame, File mediaDir) {
        this.cineFrame = cineFrame;
        this.mediaDir = mediaDir;
    }

    /**
     * Joins the arguments with single spaces, trims the ends and collapses runs of whitespace. For
     * example, ["my", "", "clip.mp4"] becomes "my clip.mp4", and an empty array gives "".
     */
    private String combineArgs(String[] args) {
        return String.join(" ", args).trim().replaceAll("\\s{2,}", " ");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Lower-casing makes the comparisons below ignore the case of the command name.
        String name = cmd.getName().toLowerCase();

        if (name.equals("media")) {
            // /media needs a Player because the selection is keyed by the player's UUID and
            // finished by that player's block clicks.
            if (sender instanceof Player player) {
                handleMedia(player, args);
                return true;
            }
            sender.sendMessage("Only players can use /media.");
            return true;
        }

        // A command name that matches no case falls through and still returns true, so Bukkit
        // never prints its usage text.
        switch (name) {
            case "delmedia" -> handleRemove(sender, args);
            case "play"     -> handlePlay(sender, args);
            case "pause"    -> handlePause(sender, args);
        }
        return true;
    }

    private boolean handlePlay(CommandSender sender, String[] args) {
        String id = chooseDisplay(sender, args);
        if (id == null) return true;
        boolean ok = cineFrame.resume(id);
        sendMsg(sender, ok ? "Playing " + id : "Could not play " + id);
        return true;
    }

    private boolean handlePause(CommandSender sender, String[] args) {
        String id = chooseDisplay(sender, args);
        if (id == null) return true;
        boolean ok = cineFrame.pause(id);
        sendMsg(sender, ok ? "Paused " + id : "Could not pause " + id);
        return true;
    }

    /**
     * Returns the id the sender typed. With no arguments it picks the only active display. When
     * there are no displays or several, it sends a message and returns null, so callers just stop.
     */
    private String chooseDisplay(CommandSender sender, String[] args) {
        String id = combineArgs(args);
        if (!id.isEmpty()) return id;
        Set<String> ids = cineFrame.getIds();
        if (ids.isEmpty()) { sendMsg(sender, "No active displays"); return null; }
        if (ids.size() == 1) return ids.iterator().next();
        sendMsg(sender, "Pick one id: " + ids);
        return null;
    }

    private void handleMedia(Player player, String[] args) {
        String fileName = combineArgs(args);
        if (fileName.isEmpty()) { player.sendMessage("Usage: /media <filename>"); return; }

        // Only files whose lower-cased name ends in one of these video extensions are offered.
        // listFiles returns null when the folder is missing or unreadable.
        File[] mediaFiles = mediaDir.listFiles((dir, fname) ->
                fname.toLowerCase().matches(".*\\.(mp4|mov|webm|mkv|avi)$")
        );
        if (mediaFiles == null || mediaFiles.length == 0) {
            player.sendMessage("No media files found in " + mediaDir.getName() + "/");
            return;
        }
        File chosen = null;
        // The full file name, including its extension, is matched without regard to case, so
        // "Clip.MP4" finds clip.mp4.
        for (File f : mediaFiles) if (f.getName().equalsIgnoreCase(fileName)) { chosen = f; break; }
        if (chosen == null || !chosen.exists()) {
            player.sendMessage("File not found in " + mediaDir.getName() + ": " + fileName);
            return;
        }
        // The selection state is kept by the listener; this method only starts it and prompts for
        // the first corner.
        MediaSelectionListener.startSelection(player.getUniqueId(), chosen, mediaDir, cineFrame);
        player.sendMessage("First corner: left-click a block");
    }

    private boolean handleRemove(CommandSender sender, String[] args) {
        if (args.length < 1) { sendMsg(sender, "Usage: /delmedia <id>  |  <x> <y> <z>"); return true; }

        String id = null;
        // Three integer arguments from a player are read as a block position in that player's
        // current world; anything else is treated as an id. For example, a player in world "w"
        // typing 1 64 -3 gives the key "w,1,64,-3".
        if (args.length == 3 && sender instanceof Player p &&
                args[0].matches("-?\\d+") && args[1].matches("-?\\d+") && args[2].matches("-?\\d+")) {
            // The regex admits digit strings too long for an int, so parseInt can still throw and
            // the sender is told the coordinates are bad.
            try {
                int x = Integer.parseInt(args[0]);
                int y = Integer.parseInt(args[1]);
                int z = Integer.parseInt(args[2]);
                String key = p.getWorld().getName() + "," + x + "," + y + "," + z;
                // Only the first corner can match, because the key must be directly followed by
                // "-". The first matching id wins.
                for (String sid : cineFrame.getIds()) {
                    // The id holds both corners, "@<world>,<first corner>-<second corner>".
                    if (sid.contains("@" + key + "-")) { id = sid; break; }
                }
            } catch (NumberFormatException ex) {
                sendMsg(sender, "Bad coordinates"); return true;
            }
        } else {
            id = combineArgs(args);
        }

        if (id == null || id.isEmpty()) { sendMsg(sender, "No display found to remove"); return true; }
        boolean ok = cineFrame.remove(id);
        // Work files are cleared only after a removal succeeds.
        if (ok) cleanupMediaWork();
        sendMsg(sender, ok ? "Removed display: " + id : "Failed to remove display: " + id);
        return true;
    }
    
    private void cleanupMediaWork() {
        // media_work sits next to the media folder. Reverse path order visits children before
        // their parents, so each directory is already empty when it is deleted. Any path that
        // fails to delete is skipped silently.
        Path workDir = mediaDir.getParentFile().toPath().resolve("media_work");
        if (Files.exists(workDir)) {
            try (Stream<Path> walk = Files.walk(workDir)) {
                walk
                    .sorted(Comparator.reverseOrder())
                    .forEach(path -> {
                        try {
                            Files.delete(path);
                        } catch (IOException ignored) {}
                    });
            } catch (IOException ignored) {
            }
        }
    }

    private void sendMsg(CommandSender sender, String msg) {
        sender.sendMessage(msg);
    }

    @Override
    public List<String> onTabComplete(CommandSender s, Command cmd, String alias, String[] args) {
        String name = cmd.getName();
        if (name.equalsIgnoreCase("media")) {
            File[] files = mediaDir.listFiles((dir, fname) ->
                    fname.toLowerCase().matches(".*\\.(mp4|mov|webm|mkv|avi)$")
            );
            if (files == null) return List.of();
            // Suggests the file names that start with the joined typed text, compared without
            // regard to case.
            String prefix = args.length > 0 ? combineArgs(args) : "";
            return Arrays.stream(files)
                    .map(File::getName)
                    .filter(n -> n.toLowerCase().startsWith(prefix.toLowerCase()))
                    .toList();
        }
        if (name.equalsIgnoreCase("delmedia") || name.equalsIgnoreCase("play") || name.equalsIgnoreCase("pause")) {
            String prefix = args.length > 0 ? combineArgs(args) : "";
            // The same prefix filter is applied to the active display ids for /delmedia, /play and
            // /pause.
            return cineFrame.getIds().stream()
                    .filter(sid -> sid.toLowerCase().startsWith(prefix.toLowerCase()))
                    .toList();
        }
        return List.of();
    }
}
