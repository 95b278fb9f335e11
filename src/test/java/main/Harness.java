package main;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.bukkit.map.MapPalette;

import standin.StandInServer;

/**
 * The plug-in loaded and enabled on the stand-in server in a folder of its own, driven by the
 * server's typed commands.
 */
final class Harness implements AutoCloseable {
    /** Palette indexes of the test clip's two halves at its start: red left, blue right. */
    static final byte RED = MapPalette.matchColor(255, 0, 0), BLUE = MapPalette.matchColor(0, 0, 255);
    private static File clip;

    final File dataFolder;
    final StandInServer server;
    final MainPlugin plugin;

    /** With config lines, they are written as config.yml before the plug-in starts. */
    Harness(String... config) throws Exception {
        File root = Files.createTempDirectory("cineframe").toFile();
        dataFolder = new File(root, "plugins/CineFrame");
        File media = new File(dataFolder, "media");
        media.mkdirs();
        Files.copy(clip().toPath(), new File(media, "clip.mp4").toPath());
        if (config.length > 0) Files.writeString(new File(dataFolder, "config.yml").toPath(), String.join("\n", config));
        server = new StandInServer(root);
        plugin = (MainPlugin) server.load(Harness.class.getClassLoader());
        server.enable(plugin);
    }

    /**
     * Four seconds of 384x256 at 20 fps with a 440 Hz tone: the left half red, the right half
     * blue, their hue turning all the time.
     */
    static synchronized File clip() throws Exception {
        if (clip == null) {
            File f = File.createTempFile("clip", ".mp4");
            run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                    "color=red:s=192x256:r=20:d=4[l];color=blue:s=192x256:r=20:d=4[r];[l][r]hstack,hue=h=t*90",
                    "-f", "lavfi", "-i", "sine=frequency=440:duration=4", "-pix_fmt", "yuv420p", f.getPath());
            clip = f;
        }
        return clip;
    }

    /** The colour table lives in a static field for the rest of a run: a start without it. */
    static void forgetColourTable() throws Exception {
        java.lang.reflect.Field f = ColorMapCache.class.getDeclaredField("table");
        f.setAccessible(true);
        f.set(null, null);
    }

    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("failed: " + String.join(" ", cmd));
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Runs the typed commands and returns the output's length before them. */
    int exec(String... lines) {
        int from = server.output().size();
        for (String line : lines) server.execute(line);
        return from;
    }

    /** Output lines from index from on. */
    List<String> since(int from) {
        List<String> out = server.output();
        return out.subList(Math.min(from, out.size()), out.size());
    }

    /** Waits, 40 s at most, for a line from index from on that contains text. */
    String await(int from, String text) {
        return waitFor(() -> since(from).stream().filter(l -> l.contains(text)).findFirst().orElse(null),
                "a line with '" + text + "'");
    }

    static <T> T waitFor(java.util.function.Supplier<T> check, String what) {
        long end = System.currentTimeMillis() + 40_000;
        while (System.currentTimeMillis() < end) {
            T v = check.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return fail("timed out waiting for " + what);
    }

    /** Waits for count item frames facing that way; their map ids by "x y z" block position. */
    Map<String, Integer> awaitFrames(String facing, int count) {
        return waitFor(() -> {
            Map<String, Integer> maps = frames(facing);
            return maps.size() == count ? maps : null;
        }, count + " frames facing " + facing);
    }

    /** The map id of each item frame, by its "x y z" block position, from the frames command. */
    private Map<String, Integer> frames(String facing) {
        Map<String, Integer> maps = new HashMap<>();
        for (String l : since(exec("frames"))) {
            String[] w = l.split(" ");
            if (w[0].equals("frame") && w[5].equals(facing)) maps.put(w[1] + " " + w[2] + " " + w[3], Integer.parseInt(w[7]));
        }
        return maps;
    }

    /** The centre pixel of the last data that the player got for that map, or null. */
    Byte centre(String player, int mapId) {
        byte[] data = server.getPlayer(player).getMaps().get(mapId);
        return data == null ? null : data[64 * 128 + 64];
    }

    /** Waits until the map's centre pixel passes the test. */
    void awaitCentre(String player, int mapId, Predicate<Byte> test, String what) {
        waitFor(() -> centre(player, mapId) != null && test.test(centre(player, mapId)), what);
    }

    @Override
    public void close() {
        if (plugin.getCineFrame() != null) {
            new ArrayList<>(plugin.getCineFrame().getIds()).forEach(plugin.getCineFrame()::remove);
        }
        server.stop();
    }
}
