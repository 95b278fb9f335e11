/*
 * Starts a harness whose config names separate public, LAN and loopback hosts. It then makes a
 * MediaResourcePackManager on the configured port and extracts the clip's audio, so a pack is
 * built and offered. The ordered tests check which URL each joining player gets by address, the
 * HTTP server's HEAD, Range and path handling against the pack file on disk, and the fall-through
 * to the public host when the other hosts are missing. The last test checks that stopping the
 * server frees the port.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The pack's URL by the player's address, its HTTP server, and offers to players who join. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PackServerTest {
    /**
     * Chosen once when the class loads, so the config, both managers and the URLs all share it.
     */
    private static final int PORT = freePort();
    private static Harness h;
    private static MediaResourcePackManager manager;
    private static String loopbackUrl;

    /**
     * Wraps the checked exception so the port can initialise a static field.
     */
    private static int freePort() {
        try {
            return Harness.freePort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Default ports drop out of the URLs: the public host over https on 443 and the LAN host
        // over plain http on 80. The scheme setting applies only to the public URL.
        h = new Harness("datapack-port: " + PORT, "datapack-public-host: pub.example.org", "datapack-scheme: https",
                "datapack-public-port: 443", "datapack-local-host: lan.example", "datapack-local-port: 80",
                "datapack-loopback-host: 127.0.0.1");
        h.exec("join Lo 127.0.0.1");
        // Extracting the whole clip's audio builds pack_1, which is offered to Lo, who has already
        // joined.
        manager = new MediaResourcePackManager(h.plugin, FFmpegBootstrap.download(h.plugin), PORT);
        manager.extractWholeAudio(Harness.clip());
        loopbackUrl = "http://127.0.0.1:" + PORT + "/pack_1.zip";
        // The loopback player gets a plain http URL on the server's own port.
        h.await(0, "[Lo] resource pack " + loopbackUrl + " ");
    }

    @AfterAll
    static void stop() {
        if (h != null) h.close();
    }

    @Test
    @Order(1)
    void urlFollowsThePlayersAddress() throws Exception {
        // An IPv6 loopback, two private-range addresses, one public address, and one just past the
        // end of the private 172 block.
        int from = h.exec("join Six ::1", "join Lan 192.168.1.20", "join Lan2 172.31.0.1", "join Far 203.0.113.9",
                "join Edge 172.32.0.1");
        h.await(from, "[Six] resource pack " + loopbackUrl + " ");
        h.await(from, "[Lan] resource pack http://lan.example/pack_1.zip ");
        h.await(from, "[Lan2] resource pack http://lan.example/pack_1.zip ");
        h.await(from, "[Far] resource pack https://pub.example.org/pack_1.zip ");
        h.await(from, "[Edge] resource pack https://pub.example.org/pack_1.zip ");
        // buildUrl is private, so reflection reaches it. It takes the scheme, the host, the
        // default port and the file name.
        Method buildUrl = MediaResourcePackManager.class.getDeclaredMethod("buildUrl", String.class, String.class, int.class, String.class);
        buildUrl.setAccessible(true);
        // A host given as a URL keeps only its host name, the default port is added, and the file
        // name is percent-encoded.
        assertEquals("http://h:8080/a%20b.zip", buildUrl.invoke(manager, "http", "http://h/x", 8080, "a b.zip"));
        // A host with its own port keeps that port over the default.
        assertEquals("http://h:9000/a.zip", buildUrl.invoke(manager, "http", "h:9000", 8080, "a.zip"));
    }

    @Test
    @Order(2)
    void aRejoiningPlayerIsOfferedThePackAgain() {
        int from = h.exec("join Lo 127.0.0.1");
        h.await(from, "[Lo] resource pack " + loopbackUrl + " ");
    }

    @Test
    @Order(3)
    void httpServesHeadRangesAndNothingOutsideItsFolder() throws Exception {
        // The served bytes are compared with the pack file in media_work.
        byte[] zip = Files.readAllBytes(new File(h.dataFolder, "media_work/pack_1.zip").toPath());
        int n = zip.length;
        // HEAD returns 200 and the full Content-Length, but no body.
        HttpResponse<byte[]> head = send(HttpRequest.newBuilder(URI.create(loopbackUrl)).method("HEAD", HttpRequest.BodyPublishers.noBody()));
        assertEquals(200, head.statusCode());
        assertEquals(String.valueOf(n), head.headers().firstValue("Content-Length").orElse(null));
        assertEquals(0, head.body().length);
        // Range ends are inclusive: 0-9 is 10 bytes, sent as 206 with Content-Range "bytes 0-9/n".
        HttpResponse<byte[]> range = get("bytes=0-9");
        assertEquals(206, range.statusCode());
        assertEquals("bytes 0-9/" + n, range.headers().firstValue("Content-Range").orElse(null));
        assertArrayEquals(Arrays.copyOf(zip, 10), range.body());
        // A suffix range asks for the last 100 bytes.
        HttpResponse<byte[]> suffix = get("bytes=-100");
        assertEquals(206, suffix.statusCode());
        assertArrayEquals(Arrays.copyOfRange(zip, n - 100, n), suffix.body());
        // A suffix longer than the file returns the whole file.
        assertArrayEquals(zip, get("bytes=-" + (n + 50)).body());
        // A start past the end cannot be satisfied, so the answer is 416.
        assertEquals(416, get("bytes=" + (n + 5) + "-").statusCode());
        String base = "http://127.0.0.1:" + PORT;
        // A path climbing out of the served folder and the bare root both get 404.
        assertEquals(404, send(HttpRequest.newBuilder(URI.create(base + "/../config.yml"))).statusCode());
        assertEquals(404, send(HttpRequest.newBuilder(URI.create(base + "/"))).statusCode());
    }

    private static HttpResponse<byte[]> get(String range) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(loopbackUrl)).header("Range", range));
    }

    /**
     * Uses a new client for each request.
     */
    private static HttpResponse<byte[]> send(HttpRequest.Builder request) throws Exception {
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /** With no loopback and no LAN host, every player falls through to the public URL. */
    @Test
    @Order(4)
    void missingHostsFallThroughToThePublicUrl() throws Exception {
        // A fresh folder whose config has only a public host and an empty loopback host, with no
        // LAN host.
        File dir = Files.createTempDirectory("cineframe-public").toFile();
        Files.writeString(new File(dir, "config.yml").toPath(), "datapack-public-host: pub2.example\ndatapack-loopback-host: ''\n");
        MainPlugin other = new MainPlugin();
        // A second plug-in on the same server, so its offers reach players who have already
        // joined.
        other.init(h.server, dir, Logger.getAnonymousLogger(), Map.of());
        // Running no commands just marks the current output length.
        int from = h.exec();
        new MediaResourcePackManager(other, FFmpegBootstrap.download(other), PORT).extractWholeAudio(Harness.clip());
        // With no public port or scheme set, the URL uses http and the HTTP server's own port, for
        // the loopback player and the LAN player alike.
        h.await(from, "[Lo] resource pack http://pub2.example:" + PORT + "/pack_1.zip ");
        h.await(from, "[Lan] resource pack http://pub2.example:" + PORT + "/pack_1.zip ");
    }

    @Test
    @Order(5)
    void stoppingTheServerFreesThePort() throws Exception {
        // Nulling h keeps stop() from closing the server a second time.
        h.close();
        h = null;
        // Binding a new socket to the port succeeds only once the pack server has released it.
        new ServerSocket(PORT).close();
    }
}
