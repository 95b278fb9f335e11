/*
 * Checks the RGB-to-palette table that ColorMapCache.get returns for a plug-in on a fresh
 * temporary folder. With no rgb_to_map.bin it is built from MapPalette and saved there. A file of
 * the right size is read back as it is. A file of any other size is rebuilt and written again at
 * full size.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.map.MapPalette;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The colour table as a new start finds it: built and saved, loaded from its file, or rebuilt. */
class ColorMapCacheTest {
    /**
     * One byte per 24-bit RGB colour: 2^24 = 16,777,216 entries, the exact length the saved file
     * must have.
     */
    private static final int SIZE = 1 << 24;
    private MainPlugin plugin;
    private File table;

    @BeforeEach
    void newStart() throws Exception {
        // Clears the static table before each test as well as after it, so get cannot hand back a
        // table an earlier test left loaded.
        forget();
        File dir = Files.createTempDirectory("cineframe-colours").toFile();
        plugin = new MainPlugin();
        plugin.init(null, dir, Logger.getAnonymousLogger(), Map.of());
        table = new File(dir, "rgb_to_map.bin");
    }

    @AfterEach
    void forget() throws Exception {
        Harness.forgetColourTable();
    }

    @Test
    void builtFromThePaletteAndSavedWhenNoFileIsThere() throws Exception {
        ColorMapCache.PaletteLUT lut = ColorMapCache.get(plugin);
        // The alpha byte is ignored: 0xFFC81E78 gives the same entry as colour 200,30,120, which
        // sits at index 0xC81E78 in the file.
        assertEquals(MapPalette.matchColor(200, 30, 120), lut.get(0xFFC81E78));
        assertEquals(MapPalette.matchColor(0, 0, 255), lut.get(0x0000FF));
        byte[] saved = Files.readAllBytes(table.toPath());
        assertEquals(SIZE, saved.length);
        assertEquals(MapPalette.matchColor(200, 30, 120), saved[0xC81E78]);
    }

    @Test
    void loadedFromItsSavedFile() throws Exception {
        byte[] saved = new byte[SIZE];
        // A table of all 7s differs from what matching gives, so reading 7 for pure blue shows the
        // lookup came from the file.
        Arrays.fill(saved, (byte) 7);
        Files.write(table.toPath(), saved);
        assertEquals(7, ColorMapCache.get(plugin).get(0x0000FF));
    }

    @Test
    void aFileOfTheWrongSizeIsRebuilt() throws Exception {
        Files.write(table.toPath(), new byte[]{7, 7, 7});
        // Three bytes is not 2^24, so the lookup comes from a rebuilt table, and the file is
        // overwritten at full length.
        assertEquals(MapPalette.matchColor(0, 0, 0), ColorMapCache.get(plugin).get(0));
        assertEquals(SIZE, table.length());
    }
}
