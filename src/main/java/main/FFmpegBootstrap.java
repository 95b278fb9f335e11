/*
 * Finds an ffmpeg executable for the plugin. On Windows it downloads a ZIP over HTTP, unpacks the
 * first .exe entry into the data folder and reuses that file on later starts. On other systems it
 * searches the PATH directories in order. MainPlugin hands the returned File to CineFrame and
 * LiveFrameProvider.
 */
package main;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bukkit.plugin.java.JavaPlugin;

public class FFmpegBootstrap {
    /**
     * Downloads the FFmpeg ZIP (Windows only), extracts the executable to the plugin data folder,
     * and returns it. An already extracted executable is reused. Elsewhere the ffmpeg found on the
     * PATH is returned.
     */
    public static File download(JavaPlugin plugin) throws IOException {
        String os = System.getProperty("os.name").toLowerCase();
        String downloadUrl;
        String exeName;
        File outputFile;

        if (os.contains("win")) {
            downloadUrl = "https://downloads.example/cdn/ffmpeg.zip";
            exeName = "ffmpeg-temp.exe";
            File dataFolder = plugin.getDataFolder();
            if (!dataFolder.exists()) dataFolder.mkdirs();
            outputFile = new File(dataFolder, exeName);
            // An earlier extraction skips the download, so only the first start needs network
            // access.
            if (outputFile.exists()) {
                outputFile.setExecutable(true);
                return outputFile;
            }

            File zipFile = new File(dataFolder, "ffmpeg-temp.zip");
            URI uri = URI.create(downloadUrl);
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            // Sends a browser-like User-Agent. HttpURLConnection follows redirects only within the
            // same protocol.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setInstanceFollowRedirects(true);

            int responseCode = connection.getResponseCode();
            // Any status other than 200 aborts before anything is written to disk.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("Failed to download file: HTTP response code " + responseCode);
            }

            try (InputStream inputStream = connection.getInputStream()) {
                Files.copy(inputStream, zipFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }

            try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    // Only the first non-directory entry ending in ".exe" is copied, and later
                    // entries are ignored. Copying from zis reads just the current entry.
                    if (!entry.isDirectory() && entry.getName().endsWith(".exe")) {
                        Files.copy(zis, outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        outputFile.setExecutable(true);
                        break;
                    }
                }
            }
            // The ZIP is deleted whether or not an executable was found. The exists check then
            // turns an archive without one into an IOException.
            zipFile.delete();
            if (!outputFile.exists()) {
                throw new IOException("FFmpeg executable not found in ZIP archive.");
            }
            return outputFile;
        } else {
            // Returns the first PATH directory that holds an executable regular file named exactly
            // "ffmpeg"; the order of PATH decides which one.
            for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
                File ffmpeg = new File(dir, "ffmpeg");
                if (ffmpeg.isFile() && ffmpeg.canExecute()) return ffmpeg;
            }
            // Reached when no PATH entry qualifies.
            throw new UnsupportedOperationException("Unsupported OS for FFmpeg: " + os);
        }
    }
}
