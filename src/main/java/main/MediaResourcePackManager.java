package main;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Builds ONE resource pack zip for the whole video, then serves it over HTTP using a FileHandler.
 * - Initial build extracts the entire audio track once.
 * - On trim, only the short-audio is rebuilt (no re-extraction), and the new pack is re-sent.
 */
public class MediaResourcePackManager implements Listener {
	
	/**
	 * Servers are kept per port in a static map, so a second manager on the same port reuses the
	 * listening server instead of trying to bind the port again.
	 */
	private static final Map<Integer, HttpServer> SERVERS = new ConcurrentHashMap<>();
    
    
    private final JavaPlugin plugin;
    private final File ffmpegExe;
    private final int webPort;
    private final String publicHost;
    private final String publicScheme; // "http" or "https"
    private final int publicPort;
    private final String localHost;
    private final String localScheme;
    private final int localPort;
    private final String loopbackHost;
    private final String loopbackScheme;
    private final int loopbackPort;
    private final boolean debugPackUrl;


    // Absolute directories for the static file server
    private final File workDir;
    private final File audioDir;
    private final File packDir;

    // Build counter, used in the zip file name
    private int version = 0;

    // State
    private File curZip;               // current served zip
    private byte[] packHash;           // SHA-1 of the current zip

    	// HTTP server shared per port
   	private HttpServer httpServer;


	private String publicPackUrl;
	private String localPackUrl;
	private String loopbackPackUrl;

	// plugin opt for debug purpose ==> false when in prod
	private final boolean httpDebug;
	private final boolean httpLogHeaders;

	/**
	 * True only while buildPack runs. It is cleared in a finally block, so a failed build never
	 * leaves it set.
	 */
	private final AtomicBoolean building = new AtomicBoolean(false);



    public MediaResourcePackManager(
            JavaPlugin plugin,
            File ffmpegExe,
            int webPort
    ) {
        this.plugin = plugin;
        this.ffmpegExe = ffmpegExe;
        this.webPort = webPort;
        this.workDir = new File(plugin.getDataFolder(), "media_work");
        this.audioDir = new File(workDir, "audio");
        this.packDir = new File(workDir, "pack");

        // Writes the bundled config.yml if none exists, so the reads below see its values.
        plugin.saveDefaultConfig();

		// Public host, used for remote players
    	this.publicHost = plugin.getConfig().getString("datapack-public-host", "").trim();
    	this.publicScheme = plugin.getConfig().getString("datapack-scheme", "http").trim();
    	this.publicPort = plugin.getConfig().getInt("datapack-public-port", webPort);
    	
		// LAN host, used for players with a private IPv4 address
    	this.localHost = plugin.getConfig().getString("datapack-local-host", "").trim();
    	this.localScheme = plugin.getConfig().getString("datapack-local-scheme", "http").trim();
    	this.localPort = plugin.getConfig().getInt("datapack-local-port", webPort);

    	// Loopback host, used only when client and server run on the same machine
    	this.loopbackHost = plugin.getConfig().getString("datapack-loopback-host", "localhost").trim();
    	this.loopbackScheme = plugin.getConfig().getString("datapack-loopback-scheme", "http").trim();
    	this.loopbackPort = plugin.getConfig().getInt("datapack-loopback-port", webPort);
    	
        this.debugPackUrl = plugin.getConfig().getBoolean("datapack-debug-pack-url", false);
        this.httpDebug = plugin.getConfig().getBoolean("datapack-http-debug", false);    // tag to debug the datapack
        this.httpLogHeaders = plugin.getConfig().getBoolean("datapack-http-log-headers", false);

        // An empty host leaves that URL null. With no public host, remote players get no pack at
        // all. With no local host, LAN players fall through to the public URL.
        if (publicHost.isEmpty()) {
        	plugin.getLogger().warning("datapack-public-host is missing in config.yml. Remote users will fail until set.");
        }
        if (localHost.isEmpty()) {
        	plugin.getLogger().warning("datapack-local-host is missing in config.yml. LAN users will fail unless they are true loopback.");
        }

        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public boolean isBuilding() {
        return building.get();
    }


    /** One-time full audio extraction + zip + serve. */
    public void extractWholeAudio(final File videoFile) throws Exception {
        // Clean the workspace once and create dirs
        cleanDir(workDir.toPath());
        // The full track is extracted once, in stereo at 44100 Hz. Every later trim reads
        // full.ogg, so it must survive until the next full extraction.
        audioDir.mkdirs();

        // Single extraction for the whole media
        final List<String> cmd = Arrays.asList(
            ffmpegExe.getAbsolutePath(),
            "-y",
            "-loglevel", "error",
            "-i", videoFile.getAbsolutePath(),
            "-vn", "-ac", "2", "-ar", "44100",
            "-c:a", "libvorbis", "-q:a", "5",
            new File(audioDir, "full.ogg").getAbsolutePath()
        );
        // A non-zero ffmpeg exit throws here, so neither the pack build nor the server start is
        // reached.
        runCmd(cmd, "extract");

        // Build and serve the first zip
        building.set(true);
        try {
            buildPack(0.0);
        } finally {
            building.set(false);
        }
        // The server starts only after the first zip exists. The send is delayed by 40 ticks,
        // which is about 2 s at 20 ticks per second.
        initServer(); // Start the HTTP server

        // Small delay to ensure the HTTP context is ready, then send to all
        Bukkit.getScheduler().runTaskLater(plugin, this::sendToAll, 40L); 
        
    }
    
    /** Rebuild only the trimmed audio track and send the new pack. */
    public void rebuildTrimmedPack(final double offsetSec) {
        // sendToAll runs even when the build fails. If the failure comes before the zip is
        // written, curZip and packHash still describe the previous pack, so that pack is re-sent
        // to everyone.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            building.set(true);
            try{
            	buildPack(offsetSec);
            }catch(Exception ex)
            {
            	plugin.getLogger().severe("pack rebuild failed: " + ex.getMessage());
            }
            finally {
                building.set(false);
                // Notify all clients with the new pack URL and SHA, from the main thread
                Bukkit.getScheduler().runTask(plugin, this::sendToAll);
            }
        });
    }

    /* ---------------- Internal: build cycle ---------------- */


    private void buildPack(final double offsetSec) throws Exception {
        // Prepare pack dir for a fresh trimmed audio
        cleanDir(packDir.toPath());
        // cleanDir also deletes packDir itself, so it has to be created again.
        Files.createDirectories(packDir.toPath());

        // Trim from the single full extraction
        final File src = new File(audioDir, "full.ogg");
        final File dst = new File(packDir, "video.ogg");
        // With -ss placed before -i, ffmpeg seeks in the input, so the output starts offsetSec
        // into full.ogg. Mono at 22050 Hz and quality 3 keeps the pack smaller than the full
        // extract.
        final List<String> cmd = Arrays.asList(
            ffmpegExe.getAbsolutePath(),
            "-y",
            "-loglevel", "error",
            "-ss", String.valueOf(offsetSec),
            "-i", src.getAbsolutePath(),
            "-vn", "-ac", "1", "-ar", "22050",
            "-c:a", "libvorbis", "-q:a", "3",
            dst.getAbsolutePath()
        );
        runCmd(cmd, "trim");

        // Put the file into the pack layout
        final Path soundsDir = packDir.toPath().resolve("assets/minecraft/sounds/media");
        Files.createDirectories(soundsDir);
        // The target path must match the "media/video" name in sounds.json, which resolves to
        // assets/minecraft/sounds/media/video.ogg.
        Files.move(dst.toPath(), soundsDir.resolve("video.ogg"), StandardCopyOption.REPLACE_EXISTING);

        // sounds.json (streamed sound)
		final String json = "{\n  \"media.video\": {\"sounds\": [{\"name\":\"media/video\",\"stream\":true}]}\n}";
		// "media.video" is the sound event id. stream=true makes the client stream the file rather
		// than load it whole.
		Files.write(packDir.toPath().resolve("assets/minecraft/sounds.json"), json.getBytes());

        // Minimal pack.mcmeta (adjust pack_format if needed)
        final String mcmeta = "{\n  \"pack\": {\"pack_format\": 55, \"description\": \"Media Pack\"}\n}";
        Files.write(packDir.toPath().resolve("pack.mcmeta"), mcmeta.getBytes());

        // Zip and compute SHA-1
        version++;
        curZip = new File(workDir, "pack_" + version + ".zip");
        zipFolder(packDir.toPath(), curZip.toPath());
        // The client checks the downloaded file against this SHA-1, so it must be computed from
        // the finished zip.
        packHash = sha1(curZip);

        publicPackUrl = null;
        localPackUrl = null;
        loopbackPackUrl = null;
        
        if (!publicHost.isEmpty()) {
        	publicPackUrl = buildUrl(publicScheme, publicHost, publicPort, curZip.getName());
        	plugin.getLogger().info("Resource pack public url: " + publicPackUrl);
        }
        if (!localHost.isEmpty()) {
        	localPackUrl = buildUrl(localScheme, localHost, localPort, curZip.getName());
        	plugin.getLogger().info("Resource pack local url: " + localPackUrl);
        }
        if (!loopbackHost.isEmpty()) {
        	loopbackPackUrl = buildUrl(loopbackScheme, loopbackHost, loopbackPort, curZip.getName());
        	plugin.getLogger().info("Resource pack loopback url: " + loopbackPackUrl);
        }
    }

	/**
	 * Serves any regular file under root, with support for HEAD and a single byte range. Every
	 * response is labelled application/zip.
	 */
	private static class FileHandler implements HttpHandler {
	
	    private final JavaPlugin plugin;
	    private final File root;
	    private final boolean debug;
	    private final boolean logHeaders;
	
	    FileHandler(JavaPlugin plugin, File workDir, boolean debug, boolean logHeaders) {
	        this.plugin = plugin;
	        this.root = workDir;
	        this.debug = debug;
	        this.logHeaders = logHeaders;
	    }
	
	    @Override
	    public void handle(final HttpExchange ex) throws IOException {
	        final long startNs = System.nanoTime();
	        final String method = ex.getRequestMethod();
	        final String path = ex.getRequestURI() != null ? ex.getRequestURI().getPath() : null;
	        final String remote = String.valueOf(ex.getRemoteAddress());
	        final String range = ex.getRequestHeaders().getFirst("Range");
	        final String ua = ex.getRequestHeaders().getFirst("User-Agent");
	
	        if (debug) {
	            plugin.getLogger().info("[PackHTTP] "
	                    + remote + " "
	                    + method + " "
	                    + (path == null ? "/" : path)
	                    + " range=" + (range == null ? "-" : range)
	                    + " ua=" + (ua == null ? "-" : ua)
	            );
	            if (logHeaders) {
	                for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
	                    plugin.getLogger().info("[PackHTTP] H " + e.getKey() + ": " + e.getValue());
	                }
	            }
	        }
	
	        int status = 500;
	        long bytesServed = 0L;
	
	        try {
	            String rawPath = (path == null ? "/" : path);
	            if (rawPath.startsWith("/")) rawPath = rawPath.substring(1);
	            // The root path "/" maps to no file and gets a 404.
	            if (rawPath.isEmpty()) {
	                status = 404;
	                ex.sendResponseHeaders(404, -1);
	                return;
	            }
	
	            // Both paths are canonicalised, so ".." segments and symlinks are resolved before
	            // the prefix test. The appended separator stops a sibling such as "media_work2"
	            // from matching "media_work", and it also rejects the root directory itself.
	            File rootCanon = root.getCanonicalFile();
	            File f = new File(rootCanon, rawPath).getCanonicalFile();
	
	            // Only serve existing regular files inside the root
	            if (!f.getPath().startsWith(rootCanon.getPath() + File.separator) || !f.exists() || !f.isFile()) {
	                status = 404;
	                ex.sendResponseHeaders(404, -1);
	                return;
	            }
	
	            final long size = f.length();
	            final Headers h = ex.getResponseHeaders();
	            h.set("Content-Type", "application/zip");
	            h.set("Cache-Control", "no-store");
	            h.set("Accept-Ranges", "bytes");
	            h.set("Connection", "close");
	
	            // For HEAD, passing -1 sends no body, so Content-Length has to be set by hand.
	            if ("HEAD".equalsIgnoreCase(method)) {
	                h.set("Content-Length", String.valueOf(size));
	                status = 200;
	                ex.sendResponseHeaders(200, -1);
	                return;
	            }
	
	            // RANGE support
	            long start = 0L;
	            long end = size - 1L;
	            boolean partial = false;
	
	            // Only the form "bytes=a-b" is read. "bytes=100-" gives start 100 and end size-1.
	            // A leading dash asks for the last bytes, so "bytes=-500" yields the last 500. A
	            // list such as "0-1,5-9" fails to parse and falls back to the whole file.
	            if (range != null) {
	                String rr = range.trim().toLowerCase();
	                if (rr.startsWith("bytes=")) {
	                    rr = rr.substring("bytes=".length());
	                    int dash = rr.indexOf('-');
	                    if (dash >= 0) {
	                        String a = rr.substring(0, dash).trim();
	                        String b = rr.substring(dash + 1).trim();
	                        try {
	                            if (a.isEmpty()) start = size - Long.parseLong(b);
	                            else start = Long.parseLong(a);
	                            if (!a.isEmpty() && !b.isEmpty()) end = Long.parseLong(b);
	                            partial = true;
	                        } catch (NumberFormatException ignored) {
	                            start = 0L; end = size - 1L; partial = false;
	                        }
	                    }
	                }
	            }
	
	            if (start < 0L) start = 0L;
	            // For an empty file, end becomes -1 and start is 0, so a 416 is returned even
	            // without a Range header.
	            if (end >= size) end = size - 1L;
	            if (end < start) {
	                status = 416;
	                ex.sendResponseHeaders(416, -1);
	                return;
	            }
	
	            // For example, start 100 and end 199 give len 100.
	            final long len = end - start + 1L;
	            if (partial) {
	                h.set("Content-Range", "bytes " + start + "-" + end + "/" + size);
	                h.set("Content-Length", String.valueOf(len));
	                status = 206;
	                ex.sendResponseHeaders(206, len);
	            } else {
	                h.set("Content-Length", String.valueOf(size));
	                status = 200;
	                ex.sendResponseHeaders(200, size);
	            }
	
	            try (
	                    BufferedOutputStream out = new BufferedOutputStream(ex.getResponseBody(), 256 * 1024);
	                    FileInputStream fis = new FileInputStream(f)
	            ) {
	                // skip may move less than asked, so it loops until start is reached or no
	                // progress is made.
	                if (start > 0) {
	                    long skipped = fis.skip(start);
	                    while (skipped < start) {
	                        long step = fis.skip(start - skipped);
	                        if (step <= 0) break;
	                        skipped += step;
	                    }
	                }
	
	                byte[] buf = new byte[256 * 1024];
	                long remaining = len;
	                int n;
	                // Each read is capped at remaining, so no bytes past end are written. EOF (-1)
	                // ends the loop early.
	                while (remaining > 0 && (n = fis.read(buf, 0, (int)Math.min(buf.length, remaining))) >= 0) {
	                    out.write(buf, 0, n);
	                    bytesServed += n;
	                    remaining -= n;
	                }
	                out.flush();
	            }
	        } catch (Exception e) {
	            if (debug) {
	                plugin.getLogger().warning("[PackHTTP] error " + remote + " " + method + " " + (path == null ? "/" : path) + " : " + e);
	            }
	            // If headers were already sent, this call throws, and the exception is ignored.
	            try { ex.sendResponseHeaders(500, -1); } catch (Exception ignored) {}
	        } finally {
	            try { ex.close(); } catch (Exception ignored) {}
	            if (debug) {
	                long ms = (System.nanoTime() - startNs) / 1_000_000L;
	                plugin.getLogger().info("[PackHTTP] done " + remote + " " + method + " " + (path == null ? "/" : path)
	                        + " status=" + status + " bytes=" + bytesServed + " ms=" + ms);
	            }
	        }
	    }
	}

    /**
     * The lambda cannot throw a checked exception, so a bind failure leaves as
     * UncheckedIOException and no entry is stored for the port. Worker threads are daemons, so
     * they never keep the JVM alive.
     */
    private void initServer() throws IOException {
        // Reuse an existing server for this port, or create one
        httpServer = SERVERS.computeIfAbsent(webPort, port -> {
            try {
                HttpServer s = HttpServer.create(new InetSocketAddress(port), 128);
                ExecutorService exec =
                        Executors.newCachedThreadPool(r -> {
                            Thread t = new Thread(r, "CineFramePackHttp");
                            t.setDaemon(true);
                            return t;
                        });
                s.setExecutor(exec);
                s.start();
                return s;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });

        updateContext(); // (re)bind context to the latest workDir and clear delivered set
    }


    /** Stops every pack server and its threads, so that a later start can bind the port again. */
    public static void stopServers() {
        for (HttpServer s : SERVERS.values()) {
            s.stop(0);
            ((ExecutorService) s.getExecutor()).shutdown();
        }
        SERVERS.clear();
    }

    /**
     * removeContext throws when no "/" context exists yet, which is ignored. Clearing delivered
     * makes every player eligible for the next send.
     */
    private void updateContext() {
        // Stable server; just rebind if needed
        try { httpServer.removeContext("/"); } catch (Exception ignored) {}
        httpServer.createContext("/", new FileHandler(plugin, workDir, httpDebug, httpLogHeaders));
        delivered.clear();
    }
    
    /**
     * The context is rebound first, so delivered is empty before the loop and every online player
     * is offered the current pack.
     */
    public void sendToAll() {
        updateContext();
        for (Player p : Bukkit.getOnlinePlayers()) {
            maybeSend(p);
        }
    }


    /* ---------------- Delivery ---------------- */

    /**
     * Players that already received the current pack; cleared on each context update
     * so the same pack is not re-applied to the same player.
     */
    private final Set<UUID> delivered = ConcurrentHashMap.newKeySet();

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // A joining client holds no pack of this server, even if it had one before it left.
        delivered.remove(e.getPlayer().getUniqueId());
        maybeSend(e.getPlayer());
    }
    private void maybeSend(Player p) {
        // Nothing is sent until the first build has produced a hash, nor while a build changes the
        // hash and URLs; sendToAll follows every build.
        if (packHash == null || building.get()) return;
        String url = pickPackUrlForPlayer(p);
        if (url == null) return;
        // add returns false for a player already served since the last clear.
        if (delivered.add(p.getUniqueId())) {
        	if(debugPackUrl)
        	{
        		debugPackChoice(p, url);
        	}
            // false leaves accepting the pack optional for the client.
            p.setResourcePack(url, packHash, false);
        }
    }
    /**
     * Order: loopback, then private IPv4 LAN, then public. Any step whose URL is null falls
     * through to the public URL, which can itself be null.
     */
    private String pickPackUrlForPlayer(Player p) {
        String ip = getPlayerIp(p);

        // true loopback => use loopback URL
        if (ip != null && (ip.equals("127.0.0.1") || ip.equals("0:0:0:0:0:0:0:1"))) {
            if (loopbackPackUrl != null) return loopbackPackUrl;
        }

        // RFC1918 LAN => use local LAN URL
        if (ip != null && isPrivateIpv4(ip)) {
            if (localPackUrl != null) return localPackUrl;
        }

        // everything else => public URL (remote)
        return publicPackUrl;
    }

    /**
     * Returns null when the address is unavailable, which routes the player to the public URL.
     */
    private String getPlayerIp(Player p) {
        if (p.getAddress() == null || p.getAddress().getAddress() == null) return null;
        return p.getAddress().getAddress().getHostAddress();
    }

    private void debugPackChoice(Player p, String chosenUrl) {
        String ip = getPlayerIp(p);
        if (ip == null) ip = "unknown";
        plugin.getLogger().info("Pack for " + p.getName() + " ip=" + ip + " url=" + chosenUrl);
    }

    private boolean isPrivateIpv4(String ip) {
        // super simple check
        // 10.x.x.x, 192.168.x.x, 172.16-31.x.x
        String[] parts = ip.split("\\.");
        if (parts.length != 4) return false;
        int a, b;
        try {
            a = Integer.parseInt(parts[0]);
            b = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            return false;
        }
        if (a == 10) return true;
        if (a == 192 && b == 168) return true;
        if (a == 172 && b >= 16 && b <= 31) return true;
        return false;
    }


    /* ---------------- Helpers ---------------- */
    private String buildUrl(String schemeIn, String hostIn, int port, String fileName) {
        String host = sanitizeHost(hostIn);
        String scheme = (schemeIn == null || schemeIn.isBlank()) ? "http" : schemeIn.trim().toLowerCase();

        boolean defaultPort =
                (scheme.equals("http") && port == 80)
             || (scheme.equals("https") && port == 443);

        // A host typed with its own port keeps that port.
        boolean hostHasPort = host.lastIndexOf(':') > host.lastIndexOf(']');
        String portPart = (defaultPort || hostHasPort) ? "" : (":" + port);

        // Percent-encode the file name for the URL path
        String encodedName;
        try {
            encodedName = new URI(null, null, "/" + fileName, null).getRawPath();
        } catch (Exception e) {
            encodedName = "/" + fileName;
        }

        return scheme + "://" + host + portPart + encodedName;
    }
    
    
    /** Normalize user host: remove scheme if accidentally provided, keep host[:port]. */
    private static String sanitizeHost(String host) {
        if (host == null) return "127.0.0.1";
        host = host.trim();
        if (host.isEmpty()) return "127.0.0.1";
        // Strip scheme if present (config error)
        host = host.replace("http://", "").replace("https://", "");
        // If user typed a path, cut it (we never want path here)
        int slash = host.indexOf('/');
        if (slash >= 0) host = host.substring(0, slash);
        return host;
    }


    /**
     * A non-zero exit becomes an IOException tagged with the step name. waitFor blocks the calling
     * thread until ffmpeg finishes.
     */
    private void runCmd(List<String> cmd, String tag) throws Exception {
        final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        final int code = p.waitFor();
        if (code != 0) throw new IOException("ffmpeg " + tag + " exit " + code);
    }

    /**
     * Entry names are relative to src and use '/' separators regardless of OS. Only files get
     * entries, not directories. An IOException inside forEach leaves as UncheckedIOException.
     */
    private static void zipFolder(Path src, Path dest) throws IOException {
        try (ZipOutputStream zs = new ZipOutputStream(Files.newOutputStream(dest));
             Stream<Path> walk = Files.walk(src)) {
            walk
                .filter(p -> !Files.isDirectory(p))
                .forEach(p -> {
                    try {
                        final ZipEntry z = new ZipEntry(src.relativize(p).toString().replace('\\', '/'));
                        zs.putNextEntry(z);
                        Files.copy(p, zs);
                        zs.closeEntry();
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
        }
    }

    private static byte[] sha1(File f) throws Exception {
        final MessageDigest md = MessageDigest.getInstance("SHA-1");
        try (FileChannel ch = FileChannel.open(f.toPath(), StandardOpenOption.READ)) {
            final ByteBuffer buf = ByteBuffer.allocate(8192);
            // flip exposes the bytes just read to the digest, and clear readies the buffer for the
            // next chunk.
            while (ch.read(buf) != -1) { buf.flip(); md.update(buf); buf.clear(); }
        }
        return md.digest();
    }

    /**
     * Reverse order deletes children before their parents and removes p itself last. Failed
     * deletes are ignored, so parts of the tree can remain.
     */
    private static void cleanDir(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> walk = Files.walk(p)) {
            walk
                .sorted(Comparator.reverseOrder())
                .forEach(t -> {
                    try { Files.delete(t); } catch (IOException ignored) {}
                });
        }
    }
}
