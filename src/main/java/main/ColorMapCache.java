/*
 * Provides a process-wide table mapping each 24-bit RGB value to Bukkit's nearest map palette
 * color. The first call loads it from a file in the plugin's data folder, downloading that file
 * when it is absent or the wrong size. If the file still isn't exactly 2^24 bytes or can't be
 * read, the table is computed with MapPalette.matchColor and saved back. Later calls return the
 * same table.
 */
package main;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.IntStream;

import org.bukkit.map.MapPalette;
import org.bukkit.plugin.java.JavaPlugin;

public final class ColorMapCache {
    private static final String FILE_NAME = "rgb_to_map.bin";
    private static final String DOWNLOAD_URL = "https://files.example/cdn/" + FILE_NAME;
    /**
     * One byte per possible RGB value: 16,777,216 entries.
     */
    private static final int SIZE = 1 << 24;
    private static PaletteLUT table;

    private ColorMapCache() {}

    /**
     * Synchronized so concurrent first calls build or load the table only once.
     */
    public static synchronized PaletteLUT get(JavaPlugin plugin) {
        if (table != null) {
            return table;
        }
        File dir = plugin.getDataFolder();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File cacheFile = new File(dir, FILE_NAME);
        if (!cacheFile.isFile() || cacheFile.length() != SIZE) {
            // попытка скачать готовую таблицу
            plugin.getLogger().info("Trying to download map color cache...");
            boolean downloaded = downloadCache(cacheFile, plugin);
            if (!downloaded) {
                plugin.getLogger().warning("Failed to download cache. Building locally...");
            }
        }
        // Re-checked after the download, so a failed or truncated download falls through to a
        // local build.
        if (cacheFile.isFile() && cacheFile.length() == SIZE) {
            // читаем файл целиком в массив
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(cacheFile)))) {
                byte[] lut = new byte[SIZE];
                in.readFully(lut);
                plugin.getLogger().info("Loaded map color cache from file.");
                table = new PaletteLUT(lut);
                return table;
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to load color cache: " + e.getMessage());
            }
        }
        // build local table and save
        plugin.getLogger().info("Building map color cache, please wait...");
        byte[] lut = buildTable();
        saveTable(cacheFile, lut, plugin);
        plugin.getLogger().info("Map color cache ready");
        table = new PaletteLUT(lut);
        return table;
    }

    public static class PaletteLUT {
        private final byte[] lut;

        public PaletteLUT(byte[] lut) {
            this.lut = lut;
        }

        /**
         * Masks to 24 bits, so alpha is ignored: 0xFF102030 and 0x00102030 read the same entry.
         */
        public byte get(int rgb) {
            return lut[rgb & 0x00FFFFFF];
        }
    }

    private static byte[] buildTable() {
        byte[] lut = new byte[SIZE];
        // Each red value fills its own 65,536-entry slice (r << 16), so the parallel tasks never
        // write the same index.
        ForkJoinPool.commonPool().submit(() ->
                IntStream.range(0, 256).parallel().forEach(r -> {
                    for (int g = 0; g < 256; g++) {
                        for (int b = 0; b < 256; b++) {
                            int rgb = (r << 16) | (g << 8) | b;
                            lut[rgb] = MapPalette.matchColor(r, g, b);
                        }
                    }
                })
        ).join();
        return lut;
    }

    private static void saveTable(File cacheFile, byte[] lut, JavaPlugin plugin) {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(cacheFile)))) {
            out.write(lut);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save color cache: " + e.getMessage());
        }
    }

    /**
     * Returns true only on HTTP 200 after the body is copied over the cache file; its size is
     * checked by the caller. Any exception returns false.
     */
    private static boolean downloadCache(File cacheFile, JavaPlugin plugin) {
        try {
            URI uri = URI.create(DOWNLOAD_URL);
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setInstanceFollowRedirects(true);
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try (InputStream inputStream = connection.getInputStream()) {
                    Files.copy(inputStream, cacheFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                plugin.getLogger().info("Downloaded map color cache from CDN.");
                return true;
            } else {
                plugin.getLogger().warning("Failed to download color cache: HTTP response " + responseCode);
                return false;
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Download error: " + e.getMessage());
            return false;
        }
    }
}
