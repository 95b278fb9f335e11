/*
 * Drives one server session through typed commands, with tests in @Order that share the displays
 * they place. A bad selection comes first, then three 2x1 displays placed from different standing
 * points, then the id prompt, a refused resume, removal by coordinates, replacement and playing to
 * the end. State carries over between tests. The WEST display placed in test 2 is the one tests 4,
 * 6 and 7 use. The EAST one at x 20 is the one test 5 removes. The safeIdName check has no @Order
 * and needs none of that state.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Placing rules, choosing a display and removing one, on displays of 2x1 maps. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DisplayRulesTest {
    /**
     * An id is the file name, the world and both clicked corners, first click first: clicks at
     * 30,64,10 then 30,64,11 give this id.
     */
    private static final String WEST = "clip.mp4@world,30,64,10-30,64,11";
    private static Harness h;

    @BeforeAll
    static void start() throws Exception {
        // A free port for the pack's HTTP server, so this session does not clash with the default
        // port JobsTest's server binds.
        h = new Harness("datapack-port: " + Harness.freePort());
        h.exec("join Alex 127.0.0.1");
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    @Test
    @Order(1)
    void cornersMustShareXOrZ() {
        // Before any display exists, play has nothing to choose.
        h.await(h.exec("cmd Alex play"), "[Alex] No active displays");
        // These two corners differ in both X and Z, so they cannot bound one flat wall.
        int from = h.exec("cmd Alex media clip.mp4", "click Alex 1 64 1", "click Alex 2 65 2");
        h.await(from, "[Alex] Corners must share either X or Z. Selection cancelled.");
        // The selection is over: a further click does nothing.
        h.exec("click Alex 1 64 1");
        // Only the first click of the cancelled selection is counted as a corner.
        assertEquals(1, h.since(from).stream().filter(l -> l.contains("First corner set")).count());
    }

    /**
     * The frames face the player, and the clip's left half (red) stands on the player's left:
     * NORTH from z 2, looking south; EAST from x 23, looking west; WEST from x 27, looking east.
     */
    @Test
    @Order(2)
    void facingAndColumnOrderFollowWhereThePlayerStands() {
        // The player stands at z 2, north of the blocks at z 5, so the frames go on z 4 facing
        // NORTH.
        place("tp Alex 10 64 2", "click Alex 10 64 5", "click Alex 11 64 5", "2x1 starting at 11,64,5 facing NORTH");
        // Looking south, the player's left is +x, so x 11 holds the left (red) column.
        columns("NORTH", "11 64 4", "10 64 4");
        place("tp Alex 23 64 10", "click Alex 20 64 11", "click Alex 20 64 10", "2x1 starting at 20,64,10 facing EAST");
        // Looking west from x 23, the player's left is +z, so z 11 is the left column, on x 21.
        columns("EAST", "21 64 11", "21 64 10");
        place("tp Alex 27 64 10", "click Alex 30 64 10", "click Alex 30 64 11", "2x1 starting at 30,64,11 facing WEST");
        // Looking east from x 27, the player's left is -z, so z 10 is the left column, on x 29.
        columns("WEST", "29 64 10", "29 64 11");
    }

    /**
     * Starts a selection, moves the player, clicks both corners, then waits for the message giving
     * size, starting corner and facing.
     */
    private void place(String tp, String first, String second, String placed) {
        h.await(h.exec("cmd Alex media clip.mp4", tp, first, second), "[Alex] Media placed as " + placed);
    }

    private void columns(String facing, String left, String right) {
        // Each display here faces its own way, so filtering by facing finds just this display's
        // two frames.
        Map<String, Integer> maps = h.awaitFrames(facing, 2);
        h.awaitCentre("Alex", maps.get(left), c -> c == Harness.RED, facing + ": red on the left");
        h.awaitCentre("Alex", maps.get(right), c -> c == Harness.BLUE, facing + ": blue on the right");
    }

    @Test
    @Order(3)
    void severalDisplaysAskForAnId() {
        // Three displays now exist, so play without an id and pause from the console both list the
        // ids instead of picking one.
        h.await(h.exec("cmd Alex play"), "[Alex] Pick one id: {");
        h.await(h.exec("cmd console pause"), "[console] Pick one id: {");
    }

    @Test
    @Order(4)
    void resumeIsRefusedWhileThePackRebuilds() {
        // Reaches the WEST display's pack manager by reflection and marks it as rebuilding. The
        // finally block clears the flag so later tests can play.
        Object display = ((Map<?, ?>) field(h.plugin.getCineFrame(), "displays")).get(WEST);
        LiveFrameProvider live = (LiveFrameProvider) field(display, "live");
        AtomicBoolean building = (AtomicBoolean) field(live.getPackManager(), "building");
        building.set(true);
        try {
            int from = h.exec("cmd Alex play " + WEST);
            h.await(from, "Cannot resume while pack is rebuilding");
            // The refusal is logged, and the player is told the play failed.
            h.await(from, "[Alex] Could not play " + WEST);
        } finally {
            building.set(false);
        }
    }

    /**
     * Looks only at fields declared by the object's own class, not inherited ones, and wraps any
     * reflection failure.
     */
    private static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    @Order(5)
    void delmediaByCoordinatesTakesTheFirstCorner() {
        // The EAST display's first corner is 20,64,11, so its second corner 20,64,10 matches
        // nothing. "1 2" is not a full coordinate.
        h.await(h.exec("cmd Alex delmedia 20 64 10"), "[Alex] No display found to remove");
        h.await(h.exec("cmd Alex delmedia 20 64 11"), "[Alex] Removed display: clip.mp4@world,20,64,11-20,64,10");
        h.await(h.exec("cmd Alex delmedia 1 2"), "[Alex] Failed to remove display: 1 2");
    }

    /** Placing the same corners again gives the same id: the display there before goes. */
    @Test
    @Order(6)
    void placingTheSameCornersAgainReplacesTheDisplay() {
        // Records the map ids of the current WEST frames before placing over them.
        Map<String, Integer> before = h.awaitFrames("WEST", 2);
        place("tp Alex 27 64 10", "click Alex 30 64 10", "click Alex 30 64 11", "2x1 starting at 30,64,11 facing WEST");
        Harness.waitFor(() -> {
            List<String> out = h.since(h.exec("frames"));
            // After test 5 there are 2 NORTH and 2 WEST frames. Four frames with none of the old
            // ids means the old display went rather than a second one being added, which would
            // make 6.
            return out.contains("4 item frame(s)")
                    && before.values().stream().noneMatch(m -> out.stream().anyMatch(l -> l.endsWith("WEST map " + m)));
        }, "the old frames to go");
    }

    @Test
    @Order(7)
    void aDisplayPlayedToItsEndFinishes() {
        h.await(h.exec("cmd Alex play " + WEST), "[Alex] Playing " + WEST);
        Object display = ((Map<?, ?>) field(h.plugin.getCineFrame(), "displays")).get(WEST);
        // The four-second clip plays out, and the display's state reaches FINISHED within
        // waitFor's 40 s.
        Harness.waitFor(() -> field(display, "state").toString().equals("FINISHED"), "the display to finish");
    }

    @Test
    void safeIdNameReplacesIllegalCharactersAndReservedNames() {
        // Characters such as ':' and '?' become '_'. Trailing dots and spaces are trimmed. A name
        // of only dots becomes "media". A bare reserved name gets a '_' prefix, but not when it
        // has an extension.
        assertEquals("a_b_.mp4", MediaSelectionListener.safeIdName("a:b?.mp4"));
        assertEquals("clip", MediaSelectionListener.safeIdName("clip. . "));
        assertEquals("media", MediaSelectionListener.safeIdName("..."));
        assertEquals("_con", MediaSelectionListener.safeIdName("con"));
        assertEquals("con.mp4", MediaSelectionListener.safeIdName("con.mp4"));
    }
}
