/*
 * Walks one 3x2 display through its life on a default-config harness, in @Order, each test
 * building on the one before: enabling, /media completion and errors, placement, the sound pack on
 * port 8765, play, pause and delmedia. The static maps and firstPack carry results forward. The
 * frame map ids from placement feed later picture checks. The first pack's audio is compared with
 * the pack offered on pause.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * One display through its whole life, a test a job, in order: start, /media, placing, the sound
 * pack, /play, /pause, /delmedia. The plug-in runs with its default config.yml.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JobsTest {
    /**
     * Id of the display placed in test 4, clicked first at 10,64,5 and then at 12,65,5.
     */
    private static final String ID = "clip.mp4@world,10,64,5-12,65,5";
    private static Harness h;
    /** Map ids by frame position; the zip entries of the first pack. */
    private static Map<String, Integer> maps;
    /**
     * Filled in test 5, read in test 7.
     */
    private static Map<String, byte[]> firstPack;

    @BeforeAll
    static void start() throws Exception {
        // Clears the static colour table so this start goes through building and saving it, which
        // test 1 checks.
        Harness.forgetColourTable();
        h = new Harness();
        h.exec("join Alex 127.0.0.1");
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    @Test
    @Order(1)
    void startWritesConfigMakesMediaAndRegistersCommands() throws Exception {
        // Index 0 searches the whole output since the server started.
        h.await(0, "[CineFrame] INFO: CineFrame enabled");
        // The default config is written on first start, with port 8765 behind a YAML anchor.
        assertTrue(Files.readString(new File(h.dataFolder, "config.yml").toPath()).contains("datapack-port: &port 8765"));
        assertTrue(new File(h.dataFolder, "media").isDirectory());
        // 2^24 bytes: the saved colour table.
        assertEquals(1 << 24, new File(h.dataFolder, "rgb_to_map.bin").length());
        for (String c : new String[]{"media", "delmedia", "play", "pause"}) {
            assertNotNull(h.plugin.getCommand(c).getExecutor(), c);
        }
    }

    @Test
    @Order(2)
    void mediaCompletesFileNamesAndStartsSelection() {
        // The upper-case prefix "C" still completes to clip.mp4.
        h.await(h.exec("tab Alex media C"), "[Alex] completions: [clip.mp4]");
        h.await(h.exec("cmd Alex media clip.mp4"), "[Alex] First corner: left-click a block");
    }

    @Test
    @Order(3)
    void mediaErrors() throws IOException {
        // Three failures in one call: no argument, an unknown file, and the console, which is not
        // a player.
        int from = h.exec("cmd Alex media", "cmd Alex media other.mp4", "cmd console media clip.mp4");
        h.await(from, "[Alex] Usage: /media <filename>");
        h.await(from, "[Alex] File not found in media: other.mp4");
        h.await(from, "[console] Only players can use /media.");
        File clip = new File(h.dataFolder, "media/clip.mp4"), hidden = new File(h.dataFolder, "media/clip.txt");
        // As clip.txt the file no longer counts as media, so /media reports an empty folder. The
        // finally block restores it for later tests.
        Files.move(clip.toPath(), hidden.toPath());
        try {
            h.await(h.exec("cmd Alex media clip.mp4"), "[Alex] No media files found in media/");
        } finally {
            Files.move(hidden.toPath(), clip.toPath());
        }
    }

    @Test
    @Order(4)
    void twoClicksPlaceTheDisplayShowingTheFirstPicture() {
        // The player stands at z 8, south of the wall at z 5, so the frames hang on z 6 facing
        // SOUTH.
        int from = h.exec("cmd Alex media clip.mp4", "tp Alex 11 64 8", "click Alex 10 64 5", "click Alex 12 65 5");
        h.await(from, "[Alex] First corner set at 10,64,5");
        // Spanning x 10 to 12 and y 64 to 65, the start is the top corner on the player's left
        // (west, facing north).
        h.await(from, "[Alex] Media placed as 3x2 starting at 10,65,5 facing SOUTH");
        maps = h.awaitFrames("SOUTH", 6);
        // Ids run row by row from the top, decreasing x first: x 12, 11, 10 get 0, 1, 2 on y 65
        // and 3, 4, 5 on y 64.
        assertEquals(Map.of("10 65 6", 2, "11 65 6", 1, "12 65 6", 0, "10 64 6", 5, "11 64 6", 4, "12 64 6", 3), maps);
        // The clip's left half is red: on the west side, the player's left as the player faces north.
        h.awaitCentre("Alex", maps.get("10 65 6"), c -> c == Harness.RED, "red at the top left");
        // The bottom frame at x 12 is on the player's right, so it shows the blue half.
        h.awaitCentre("Alex", maps.get("12 64 6"), c -> c == Harness.BLUE, "blue at the bottom right");
    }

    @Test
    @Order(5)
    void soundPackIsServedAndOfferedToPlayersWhoJoin() throws Exception {
        // Searches from 0 because the offer may have come in an earlier test. The line holds the
        // URL, then the hash that download checks.
        String offer = h.await(0, "[Alex] resource pack http://localhost:8765/pack_1.zip ");
        firstPack = download(offer);
        // The pack declares the media.video sound event that play starts.
        assertTrue(new String(firstPack.get("assets/minecraft/sounds.json")).contains("\"media.video\""));
        assertTrue(new String(firstPack.get("pack.mcmeta")).contains("pack_format"));
        // A player joining later is offered the same URL and hash.
        h.await(h.exec("join Bob 127.0.0.1"), "[Bob] resource pack " + offer.substring("[Alex] resource pack ".length()));
    }

    @Test
    @Order(6)
    void playSendsTheClipToTheMapsAndPlaysTheSound() {
        int from = h.exec("cmd Alex play");
        // With a single display, play needs no id.
        h.await(from, "[Alex] Playing " + ID);
        h.await(from, "[Alex] sound play media.video");
        // The clip's hue turns over time, so the top-left centre leaves pure red once frames are
        // being sent.
        h.awaitCentre("Alex", maps.get("10 65 6"), c -> c != Harness.RED, "the picture to change");
    }

    @Test
    @Order(7)
    void pauseStopsPlaybackAndSoundAndOffersATrimmedPack() throws Exception {
        int from = h.exec("cmd Alex pause");
        h.await(from, "[Alex] Paused " + ID);
        h.await(from, "[Alex] sound stop media.video");
        // Pausing builds a new pack, numbered one higher than the first.
        Map<String, byte[]> pack = download(h.await(from, "[Alex] resource pack http://localhost:8765/pack_2.zip "));
        // The new pack's audio starts at the paused offset, so its ogg is shorter than the whole
        // clip's.
        assertTrue(pack.get("assets/minecraft/sounds/media/video.ogg").length
                < firstPack.get("assets/minecraft/sounds/media/video.ogg").length, "audio from the played offset");
        // Gives the last still frame time to arrive before the snapshot.
        Thread.sleep(300); // the still frame
        Map<Integer, byte[]> still = new HashMap<>(h.server.getPlayer("Alex").getMaps());
        Thread.sleep(1000);
        // A second later every map holds the same bytes, so no picture changes while paused.
        still.forEach((id, data) -> assertArrayEquals(data, h.server.getPlayer("Alex").getMaps().get(id)));
    }

    @Test
    @Order(8)
    void delmediaRemovesFramesAndStopsFfmpegAndSound() {
        // Completing an empty argument lists the one display id.
        h.await(h.exec("tab Alex delmedia "), "[Alex] completions: [" + ID + "]");
        int from = h.exec("cmd Alex delmedia " + ID);
        h.await(from, "[Alex] Removed display: " + ID);
        h.await(from, "[Alex] sound stop media.video");
        h.awaitFrames("SOUTH", 0);
        // The work folder that held the packs is gone after the removal.
        assertFalse(new File(h.dataFolder, "media_work").exists());
        // Matches any child process of the test JVM whose command ends in "ffmpeg".
        Harness.waitFor(() -> ProcessHandle.current().descendants()
                .noneMatch(p -> p.info().command().orElse("").endsWith("ffmpeg")), "ffmpeg to stop");
        // The scheduler names its daemon threads CineFrameAsync, and a fixed-rate thread ends once
        // its task is cancelled.
        Harness.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("CineFrameAsync")), "the display's ticker to end");
        assertFalse(h.plugin.getCineFrame().getIds().contains(ID));
    }

    /** Downloads the offered pack from 127.0.0.1, checks its SHA-1 and returns its entries. */
    static Map<String, byte[]> download(String offer) throws Exception {
        // An offer reads "[name] resource pack <url> <sha1>", so words 3 and 4 are the URL and the
        // hash.
        String[] w = offer.split(" ");
        byte[] zip;
        // localhost is replaced so the download goes over IPv4 loopback.
        try (InputStream in = URI.create(w[3].replace("localhost", "127.0.0.1")).toURL().openStream()) {
            zip = in.readAllBytes();
        }
        // HexFormat.of() prints lower-case, so the offered hash must be the lower-case hex SHA-1
        // of the served bytes.
        assertEquals(w[4], HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(zip)));
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) entries.put(e.getName(), z.readAllBytes());
        }
        // Exactly these three entries, no more.
        assertEquals(Set.of("assets/minecraft/sounds.json", "assets/minecraft/sounds/media/video.ogg", "pack.mcmeta"),
                entries.keySet());
        return entries;
    }
}
