/*
 * Turns a video file into a stream of decoded frames. The constructor has MediaResourcePackManager
 * extract the audio, then starts ffmpeg writing scaled MJPEG to stdout at playback speed, trying
 * each reported hardware decoder before a plain fallback. readNextFrame cuts the byte stream into
 * single JPEGs between start and end markers, pushing back any bytes past a frame's end for the
 * next call, and decodes them with the native TurboJPEG library loaded from the jar. frameBuf,
 * ioBuf and the pushback stream are shared across calls, so frames must be read from one thread at
 * a time. close stops ffmpeg and then calls sendToAll on the pack manager.
 */
package main;

import it.unimi.dsi.fastutil.bytes.ByteArrayList;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;
import org.libjpegturbo.turbojpeg.TJ;
import org.libjpegturbo.turbojpeg.TJDecompressor;

/**
 *  – streams MJPEG frames from an ffmpeg process, trying each available hwaccel method first
 *  – scaling via flags=fast_bilinear to reduce CPU work
 *  – JPEG reader that pushes leftover bytes back for the next frame
 *  – native TurboJPEG decoding
 */
public class LiveFrameProvider implements Closeable {

    /* ---------- ffmpeg process ---------- */
    private Process ffmpegProc;
    /**
     * Its pushback capacity equals ioBuf's length, so unreading the unused tail of any single read
     * always fits.
     */
    private PushbackInputStream ffmpegOut;

    /* ---------- JPEG accumulation ---------- */
    private final ByteArrayList frameBuf = new ByteArrayList(24000000);   // starting capacity
    /**
     * Each bulk read takes at most this many bytes, and the pushback capacity is tied to this
     * length.
     */
    private final byte[] ioBuf = new byte[512 * 1024];                    // 512 KiB read buffer

    /* JPEG markers */
    private static final byte[] JPEG_SOI = {(byte) 0xFF, (byte) 0xD8};
    /**
     * After a 0xFF, the scan only tests EOI's second byte. The SOI bytes are written into frameBuf
     * by hand because the marker search consumes them.
     */
    private static final byte[] JPEG_EOI = {(byte) 0xFF, (byte) 0xD9};

    private static final String SCALE_FLAGS = "fast_bilinear";
    /**
     * ffmpeg's -q:v scale runs from 2 to 31, and lower values mean higher JPEG quality and larger
     * frames. startFrameProcess clamps the value to this range.
     */
    private static final int JPEG_QSCALE = 5;

    private final MediaResourcePackManager packManager;

    static {
        /* bootstrap native turbojpeg */
        try {
            // Chooses the native library by OS name and by whether os.arch contains "64". It is
            // read from /META-INF/lib/<os>_<bits>/ in the jar and copied to a temp file, because
            // System.load needs a real file path. Any failure becomes ExceptionInInitializerError,
            // so the class cannot be used at all.
            String os = System.getProperty("os.name").toLowerCase();
            String bit = System.getProperty("os.arch").contains("64") ? "64" : "32";
            String dir;
            String lib;

            if (os.contains("win")) {
                dir = "windows_" + bit + "/";
                lib = "turbojpeg.dll";
            } else if (os.contains("mac")) {
                dir = "osx_" + bit + "/";
                lib = "libturbojpeg.dylib";
            } else {
                dir = "linux_" + bit + "/";
                lib = "libturbojpeg.so";
            }

            String res = "/META-INF/lib/" + dir + lib;
            try (InputStream in = LiveFrameProvider.class.getResourceAsStream(res)) {
                if (in == null) throw new UnsatisfiedLinkError("native lib not found: " + res);
                // The temp file name ends with the library name, so it keeps the platform's
                // library suffix. It is deleted when the JVM exits.
                File tmp = File.createTempFile("turbojpeg_", lib);
                tmp.deleteOnExit();
                try (OutputStream out = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                }
                System.load(tmp.getAbsolutePath());
            }
        } catch (Throwable t) {
            throw new ExceptionInInitializerError(t);
        }
    }

    /* ---------- ctor ---------- */

    public LiveFrameProvider(JavaPlugin plugin, File ffmpeg, File videoFile,
                             int width, int height, int fps, int webPort) throws Exception {

        // Audio extraction runs before the frame process is started. If it throws, the constructor
        // fails and no ffmpeg stream is launched.
        this.packManager = new MediaResourcePackManager(plugin, ffmpeg, webPort);
        this.packManager.extractWholeAudio(videoFile);
        startFrameProcess(ffmpeg, videoFile, width, height, fps, SCALE_FLAGS, JPEG_QSCALE);
    }

    public MediaResourcePackManager getPackManager() {
        return packManager;
    }

    /* ---------- frame read ---------- */

    /**
     * Blocking frame reader — retries while ffmpeg runs until a frame is successfully read.
     *
     * @return BufferedImage of next frame, or null once the stream has ended
     */
    public BufferedImage readNextFrame() throws IOException {
        while (true) {
            try {
                // null at the end of the stream: no later read can give a frame
                return readOneFrameInternal();
            } catch (IOException e) {
                // A frame that fails to decode is skipped; once ffmpeg is gone the error stays.
                if (!ffmpegProc.isAlive()) throw e;
			}
            // Each failed decode waits 1 ms before the next attempt. An interrupt restores the
            // thread's flag and ends the loop as an InterruptedIOException.
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
			}
		}
    }

    /**
     * Internal frame extractor.
     */
    private BufferedImage readOneFrameInternal() throws IOException {
        // size(0) keeps the allocated array, so each frame reuses the same storage instead of
        // allocating.
        frameBuf.size(0); // fast reset

        // Keep reading until we find the next JPEG start-of-image
        PushbackInputStream in = ffmpegOut;
        int b;
        // Bytes before a start marker are skipped. The end of the stream in the middle of a marker
        // means no further frame can arrive.
        while ((b = in.read()) != -1) {
            if (b != 0xFF) continue;
            int next = in.read();
            if (next == -1) return null;
            if (next == 0xD8) {
                // Found start of JPEG
                frameBuf.add(JPEG_SOI[0]);
                frameBuf.add(JPEG_SOI[1]);
                break;
            }
        }
        // b is -1 here only when the search ran out of input without finding a start marker.
        if (b == -1) return null;

        // Now copy bytes until we find JPEG_EOI (0xFF 0xD9)
        boolean prevFF = false;
        while (true) {
            int n = in.read(ioBuf);
            // If the stream ends in the middle of a frame, the partial frame is dropped and null
            // signals the end of the stream.
            if (n == -1) return null;
            for (int i = 0; i < n; i++) {
                byte v = ioBuf[i];
                frameBuf.add(v);
                // For example, a read returns 10 bytes and 0xD9 is at index 6. Then remain is 3,
                // bytes 7 to 9 are pushed back, and the next call reads them first.
                if (prevFF && v == JPEG_EOI[1]) {
                    int remain = n - i - 1;
                    if (remain > 0) {
                        in.unread(ioBuf, i + 1, remain);
                    }
                    // fast native decode
                    return decodeJPEGFast(frameBuf.elements(), frameBuf.size());
                }
                prevFF = (v == (byte) 0xFF);
            }
        }
    }

    /**
     * One-shot TurboJPEG decompress using provided backing array (no copy).
     */
    private BufferedImage decodeJPEGFast(byte[] data, int length) throws IOException {
        TJDecompressor tj = null;
        try {
            // Only the first length bytes of the shared array are decoded. Width and height 0 keep
            // the JPEG's own size, and FLAG_FASTDCT trades some accuracy for speed. The finally
            // block releases the native handle even when decoding fails.
            tj = new TJDecompressor(data, length);
            return tj.decompress(0, 0, BufferedImage.TYPE_3BYTE_BGR, TJ.FLAG_FASTDCT);
        } catch (Exception e) {
            throw new IOException("JPEG decode failed", e);
        } finally {
            if (tj != null) {
                try {
                    tj.close();
                } catch (Exception ignored) {
				}
			}
		}
    }

    /* ---------- ffmpeg start ---------- */

    private final byte[] probeBuf = new byte[2];

    /**
     * Clamps the quality value to 2..31 before building the command, so 40 becomes 31 and 0
     * becomes 2.
     */
    private void startFrameProcess(File ffmpeg, File videoFile, int width, int height, int fps,
                                   String scaleFlags, int jpegQScale) throws IOException {

        jpegQScale = Math.max(2, Math.min(31, jpegQScale));

        String[] baseCmd = buildBaseCommand(ffmpeg, videoFile, width, height, fps, scaleFlags, jpegQScale);
        List<String> hwaccels = getAvailableHwAccels(ffmpeg);

        // Вставляем "-hwaccel <метод>" сразу после пути к ffmpeg
        String[] cmd = new String[baseCmd.length + 2];
        cmd[0] = ffmpeg.getAbsolutePath();
        cmd[1] = "-hwaccel";
        // The base command starts [ffmpeg, -re, ...]. Copying it from index 1 to index 3 gives
        // [ffmpeg, -hwaccel, <method>, -re, ...], two entries longer than the base.
        System.arraycopy(baseCmd, 1, cmd, 3, baseCmd.length - 1);

        // Each method gets about 1.7 s to emit the JPEG start marker, and the first one that does
        // is kept. A method that stays silent is killed. An empty list goes straight to the
        // fallback.
        for (String hw : hwaccels) {
            cmd[2] = hw;
            try {
                ProcessBuilder pb = new ProcessBuilder(cmd);
                pb.redirectErrorStream(false);
                Process testProc = pb.start();

                InputStream testOut = testProc.getInputStream();
                long deadline = System.currentTimeMillis() + 1700; // чуть меньше 2с

                while (System.currentTimeMillis() < deadline) {
                    // Checking available() first keeps the read from blocking past the deadline
                    // while ffmpeg is still starting.
                    if (testOut.available() >= 2 && testOut.read(probeBuf) == 2
                            && probeBuf[0] == JPEG_SOI[0] && probeBuf[1] == JPEG_SOI[1]) {
                        // УСПЕХ
                        this.ffmpegProc = testProc;
                        this.ffmpegOut = new PushbackInputStream(testOut, ioBuf.length);
                        // The two probe bytes are pushed back, so the first frame read sees the
                        // complete start marker.
                        this.ffmpegOut.unread(probeBuf); // the first frame's start marker
                        startErrorLogger(this.ffmpegProc);
                        return;
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ignored) {
					}
				}
                testProc.destroyForcibly();
            } catch (IOException ignored) {
            }
        }

        // Fallback — без аппаратного ускорения.
        ProcessBuilder pb = new ProcessBuilder(baseCmd);
        pb.redirectErrorStream(false);
        // The fallback process is used without probing. If it fails, readNextFrame sees an
        // IOException once the process is gone, or the end of the stream.
        this.ffmpegProc = pb.start();
        this.ffmpegOut = new PushbackInputStream(this.ffmpegProc.getInputStream(), ioBuf.length);
        startErrorLogger(ffmpegProc);
    }

    private String[] buildBaseCommand(File ffmpeg, File videoFile, int width, int height,
                                      int fps, String scaleFlags, int jpegQScale) {
        // -re reads the input at its native rate, so frames arrive in real time. image2pipe with
        // mjpeg to "-" writes back-to-back JPEGs to stdout for the marker scan. For example, fps
        // 20 at 128x128 gives "fps=20,scale=128:128:flags=fast_bilinear".
        return new String[]{
                ffmpeg.getAbsolutePath(),
                "-re",
                "-threads", "0",
                "-loglevel", "error",
                "-nostdin",
                "-i", videoFile.getAbsolutePath(),
                "-vf", "fps=" + fps + ",scale=" + width + ":" + height + ":flags=" + scaleFlags,
                "-f", "image2pipe",
                "-vcodec", "mjpeg",
                "-q:v", String.valueOf(jpegQScale),
                "-"
        };
    }

    private List<String> getAvailableHwAccels(File ffmpeg) {
        List<String> list = new ArrayList<>();
        try {
            // Every line after the "Hardware acceleration methods:" header is taken as a method
            // name. Any failure returns whatever was collected so far, which may be an empty list.
            ProcessBuilder pb = new ProcessBuilder(ffmpeg.getAbsolutePath(), "-hide_banner", "-hwaccels");
            pb.redirectErrorStream(true);
            Process p = pb.start();
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            boolean start = false;
            while ((line = r.readLine()) != null) {
                if (start) list.add(line.trim());
                if (line.trim().equalsIgnoreCase("Hardware acceleration methods:")) start = true;
            }
            p.waitFor();
        } catch (Exception ignored) {
        }
        return list;
    }

    /* ---------- cleanup ---------- */

    @Override
    public void close() {
        // ffmpeg is killed before its pipe is closed, and sendToAll runs last.
        if (ffmpegProc != null) ffmpegProc.destroyForcibly();
        try {
            if (ffmpegOut != null) ffmpegOut.close();
        } catch (IOException ignored) {
        }
        packManager.sendToAll();
    }

    /* ---------- helpers ---------- */

    private void startErrorLogger(Process proc) {
        // Drains stderr and discards it, so a full error pipe cannot stall ffmpeg. The thread is a
        // low-priority daemon, so it never keeps the JVM alive.
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(proc.getErrorStream()))) {
                char[] buf = new char[512];
                while (r.read(buf, 0, buf.length) != -1) {
                    // drop
                }
            } catch (IOException ignored) {
            }
        }, "FFmpegErrorLogger");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }
}
