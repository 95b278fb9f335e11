/*
 * Plays a video as a wall of map-bearing item frames: each display gets an id, a grid of tiles, a
 * facing and per-axis block offsets. play builds a LiveFrameProvider off the main thread, then
 * spawns frames and starts a 50 ms ticker on the main thread. The ticker reads 20 fps frames,
 * converts each 128x128 tile to map colors through the shared lookup table, and sends only the
 * tiles that changed as map-data packets to every online player. pause, resume and remove act on a
 * display by id; remove also stops its audio, closes its provider and deletes its frames.
 */
package main;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.manager.player.PlayerManager;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerMapData;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

import sun.misc.Unsafe;

public class CineFrame {
    private final JavaPlugin plugin;
    private final File ffmpegBinary;
    /**
     * Shared 2^24-entry table from 24-bit RGB to a map color byte, loaded once through
     * ColorMapCache and read for every pixel of every frame.
     */
    private final ColorMapCache.PaletteLUT rgbToMap;

    /**
     * Live displays keyed by the caller's id; an entry appears only once the main-thread part of
     * play has run.
     */
    private final Object2ObjectOpenHashMap<String, MediaDisplay> displays = new Object2ObjectOpenHashMap<>();
    private final AsyncDelayedScheduler asyncScheduler;
    private final PlayerManager playerManager = PacketEvents.getAPI().getPlayerManager();

    public CineFrame(JavaPlugin plugin, File ffmpegBinary, AsyncDelayedScheduler asyncScheduler) {
        this.plugin = plugin;
        this.ffmpegBinary = ffmpegBinary;
        this.rgbToMap = ColorMapCache.get(plugin);
        this.asyncScheduler = asyncScheduler;
    }

    /**
     * Read-only view backed by the map, so later adds and removes show through.
     */
    public Set<String> getIds() { return Collections.unmodifiableSet(displays.keySet()); }

    /**
     * Returns false only for an unknown id; otherwise it just raises a flag that the display's
     * ticker acts on at its next run.
     */
    public boolean pause(String id) {
        var d = displays.get(id);
        if (d == null) return false;
        d.requestPause();
        return true;
    }

    /**
     * Refuses while the provider's pack is being rebuilt, which a pause starts, so a resume can't
     * overlap that rebuild.
     */
    public boolean resume(String id) {
        var d = displays.get(id);
        if (d == null) return false;
        if (d.live.getPackManager().isBuilding()) {
            plugin.getLogger().warning("Cannot resume while pack is rebuilding");
            return false;
        }
        d.requestPlay();
        return true;
    }

    /**
     * Stops the display before dropping it, so its ticker, audio, provider and frames are
     * released; returns false when the id was not present.
     */
    public boolean remove(String id) {
        var d = displays.remove(id);
        if (d != null) {
            d.stop();
            return true;
        }
        return false;
    }

    public void play(File video, Location origin, String id, int tilesX, int tilesY, BlockFace facing, int dx, int dy, int dz) {
        // The same id placed again replaces the display that had it.
        remove(id);
        asyncScheduler.scheduleWithDelay(() -> {
            try {
                // Each tile is 128 map pixels wide, so a 3x2 grid asks the provider for 384x256
                // frames.
                int w = tilesX * 128;
                int h = tilesY * 128;
                // Built on the async scheduler; the 20 matches the display's FPS constant, and the
                // datapack port is read from the plugin config.
                LiveFrameProvider live = new LiveFrameProvider(plugin, ffmpegBinary, video, w, h, 20, ConfigPortReader.getDatapackPort(plugin));
                // Spawning entities and creating maps happens back on the server thread, which
                // Bukkit requires for world changes.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    MediaDisplay d = new MediaDisplay(origin, tilesX, tilesY, facing, dx, dy, dz, w, live);
                    displays.put(id, d);
                    d.start();
                });
            } catch (Exception ex) {
                // On failure nothing is registered under the id, so the earlier remove leaves that
                // id empty.
                plugin.getLogger().severe("Video start failed: " + ex.getMessage());
            }
        }, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * One running video wall; it starts PAUSED and shows a single poster frame until a play
     * request arrives.
     */
    private class MediaDisplay {
        private static final int TILE_PIXELS = 128 * 128;
        private static final double FPS = 20.0;
        private static final String AUDIO_KEY = "media.video";
        /**
         * Spare tile buffers, all allocated in the constructor and swapped with the current tile
         * buffers on each conversion.
         */
        private static final int TILE_POOL_SIZE = 510;

        private static final Unsafe UNSAFE;
        private static final long BYTE_ARR_BASE_OFFSET;

        static {
            try {
                Field f = Unsafe.class.getDeclaredField("theUnsafe");
                f.setAccessible(true);
                UNSAFE = (Unsafe) f.get(null);
                BYTE_ARR_BASE_OFFSET = UNSAFE.arrayBaseOffset(byte[].class);
            } catch (Exception e) {
                throw new RuntimeException("Unsafe not available", e);
            }
        }

        private final Location origin;
        private final int tilesX, tilesY;
        private final BlockFace facing;
        private final int dx, dy, dz;
        private final int widthPx;
        private final LiveFrameProvider live;
        private final ObjectArrayList<ItemFrame> frames = new ObjectArrayList<>();
        /**
         * One reusable map-data packet per tile, indexed row-major like the tile arrays; only its
         * data is replaced before sending.
         */
        private final WrapperPlayServerMapData[] wrappers;
        private final IntArrayList mapIds = new IntArrayList();
        /**
         * currTiles holds the newest converted frame and prevTiles the last sent one, so sendMaps
         * can skip unchanged tiles.
         */
        private final byte[][] currTiles;
        private final byte[][] prevTiles;

        private final ArrayBlockingQueue<byte[]> tilePool = new ArrayBlockingQueue<>(TILE_POOL_SIZE);

        private enum State { PAUSED, PLAYING, FINISHED }
        /**
         * state and the request flags are written by pause, resume and remove callers and read by
         * the ticker thread, hence volatile.
         */
        private volatile State state = State.PAUSED;
        private volatile boolean wantPause = false;
        private volatile boolean startRequested = false;
        /**
         * segmentStartNs and framesBase mark where the current playing run began in time and in
         * frame count, so the frame clock restarts on each resume.
         */
        private long segmentStartNs = 0;
        private long framesBase = 0;
        private long framesSent = 0;
        /**
         * Whether the paused still frame has been shown; cleared on each play and pause so the
         * next paused tick shows a fresh one.
         */
        private boolean posterSent = false;
        private ScheduledFuture<?> ticker;

        MediaDisplay(Location origin, int tx, int ty, BlockFace facing, int dx, int dy, int dz, int widthPx, LiveFrameProvider live) {
            this.origin = origin;
            this.tilesX = tx;
            this.tilesY = ty;
            this.facing = facing;
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
            this.widthPx = widthPx;
            this.live = live;
            wrappers = new WrapperPlayServerMapData[this.tilesX * this.tilesY];
            prevTiles = new byte[this.tilesX * this.tilesY][TILE_PIXELS];
            currTiles = new byte[this.tilesX * this.tilesY][TILE_PIXELS];
            for (int i = 0; i < TILE_POOL_SIZE; i++) {
                tilePool.offer(new byte[TILE_PIXELS]);
            }
        }

        /**
         * Only a playing display can be asked to pause; the ticker applies it after its current
         * catch-up loop.
         */
        void requestPause() {
            if (state == State.PLAYING) wantPause = true;
        }

        /**
         * Ignored while the pack is rebuilding or unless paused, so repeated requests during
         * playback have no effect.
         */
        void requestPlay() {
            if (live.getPackManager().isBuilding()) {
                return;
            }
            if (state == State.PAUSED) startRequested = true;
        }

        void start() {
            World world = origin.getWorld();
            // With no world loaded nothing is spawned and no ticker starts.
            if (world == null) return;
            spawnFrames(world);
            startTicker();
        }

        void stop() {
            // Set first so a ticker run already in progress returns early on its next check.
            state = State.FINISHED;
            if (ticker != null) ticker.cancel(false);
            stopAudio();
            try {
                live.close();
            } catch (Exception ignored) { }
            // Frames are removed on the server thread; each removal failure is swallowed so the
            // rest still go.
            Bukkit.getScheduler().runTask(plugin, () -> {
                int n = frames.size();
                for (int i = 0; i < n; i++) {
                    try {
                        frames.get(i).remove();
                    } catch (Exception ignored) { }
                }
            });
        }

        private void stopAudio() {
            for (Player p : Bukkit.getOnlinePlayers()) {
                p.stopSound(AUDIO_KEY, SoundCategory.MASTER);
            }
        }

        /**
         * Row-major: with tilesX = 3, row 1 column 2 gives 1*3+2 = 5.
         */
        private int getTileIndex(int r, int c) {
            return r * tilesX + c;
        }

        /**
         * Picks the block for tile (r, c) from the origin and offsets, then centres it and steps
         * one block along the facing.
         */
        private Location getFrameLocation(World world, int r, int c) {
            double x = origin.getBlockX();
            double y = origin.getBlockY();
            double z = origin.getBlockZ();
            double ox = 0.5, oy = 0.5, oz = 0.5;
            switch (facing) {
                case NORTH -> {
                    x += c * dx;
                    y += r * dy;
                    z += dz;
                }
                case SOUTH -> {
                    // SOUTH and WEST walk the columns in reverse; with tilesX = 3, column 0 lands
                    // at 2*dx from the origin.
                    x += (tilesX - 1 - c) * dx;
                    y += r * dy;
                    z += dz;
                }
                case EAST  -> {
                    x += dx;
                    y += r * dy;
                    z += c * dz;
                }
                case WEST  -> {
                    x += dx;
                    y += r * dy;
                    z += (tilesX - 1 - c) * dz;
                }
                case UP    -> {
                    x += c * dx;
                    y += dy;
                    z += r * dz;
                }
                case DOWN  -> {
                    // DOWN reverses rows along z; UP and DOWN place the grid in the x-z plane with
                    // dy as the fixed offset.
                    x += c * dx;
                    y += dy;
                    z += (tilesY - 1 - r) * dz;
                }
                default -> {
                    x += c * dx;
                    y += r * dy;
                    z += dz;
                }
            }
            // The +0.5 puts the point at the block centre before adding the facing's unit vector.
            return new Vector(x + ox, y + oy, z + oz)
                    .add(facing.getDirection())
                    .toLocation(world);
        }

        private void spawnFrames(World world) {
            for (int r = 0; r < tilesY; r++) {
                for (int c = 0; c < tilesX; c++) {
                    Location loc = getFrameLocation(world, r, c);
                    ItemFrame frame = world.spawn(loc, ItemFrame.class, fr -> fr.setFacingDirection(facing, true));
                    frames.add(frame);
                    MapView mv = Bukkit.createMap(world);
                    // Clearing the renderers leaves the map's pixels to the packets sent here.
                    mv.getRenderers().clear();
                    mapIds.add(mv.getId());
                    ItemStack mapItem = new ItemStack(Material.FILLED_MAP);
                    MapMeta meta = (MapMeta) mapItem.getItemMeta();
                    meta.setMapView(mv);
                    mapItem.setItemMeta(meta);
                    frame.setItem(mapItem);
                    int idx = getTileIndex(r, c);
                    // The packet starts with a 128x128 all-zero buffer at offset 0,0 and scale 0;
                    // its data is replaced on each send.
                    wrappers[idx] = new WrapperPlayServerMapData(mv.getId(), (byte) 0, false, false, Collections.emptyList(), 128, 128, 0, 0, new byte[TILE_PIXELS]);
                }
            }
        }

        private void startTicker() {
            ticker = asyncScheduler.scheduleAtFixedRate(() -> {
                if (state == State.FINISHED) {
                    return;
                }
                // A pending play restarts the clock: framesBase keeps the running frame count so
                // elapsed time is counted from this moment.
                if (state == State.PAUSED && startRequested) {
                    startRequested = false;
                    segmentStartNs = System.nanoTime();
                    framesBase = framesSent;
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        p.playSound(p, AUDIO_KEY, SoundCategory.MASTER, 1f, 1f);
                    }
                    state = State.PLAYING;
                    posterSent = false;
                }
                // While paused, one frame is read and shown as a still; it counts toward
                // framesSent, so playback resumes after it.
                if (state == State.PAUSED && !posterSent) {
                    try {
                        BufferedImage peek = live.readNextFrame();
                        if (peek != null) {
                            sendFrame(peek);
                            posterSent = true;
                            framesSent++;
                        }
                    } catch (Exception ignored) { }
                    return;
                }
                if (state != State.PLAYING) {
                    return;
                }
                double elapsed = (System.nanoTime() - segmentStartNs) / 1_000_000_000.0;
                // Target frame count from wall time; after 0.26 s with framesBase 0,
                // floor(0.26*20) = 5.
                long shouldFrame = framesBase + (long) Math.floor(elapsed * FPS);
                try {
                    // Catches up by reading every due frame but sends only the last; with
                    // framesSent 3 and target 5, frames 3 and 4 are read and only frame 4 is
                    // drawn.
                    while (framesSent < shouldFrame) {
                        BufferedImage img = live.readNextFrame();
                        if (img != null) {
                            if (framesSent == shouldFrame - 1) {
                                sendFrame(img);
                            }
                            framesSent++;
                        } else {
                            // No frame: the video has ended.
                            state = State.FINISHED;
                            break;
                        }
                    }
                } catch (IOException ex) {
                    // The stream broke or was closed: no more frames will come.
                    state = State.FINISHED;
                } catch (Exception ignored) { }
                // A pause is applied after the catch-up so framesSent reflects what was played.
                if (wantPause) {
                    wantPause = false;
                    state = State.PAUSED;
                    stopAudio();
                    // Seconds played from the frame count; 200 frames give 10.0 s, which is passed
                    // to the pack rebuild.
                    double playedSec = framesSent / FPS;
                    live.getPackManager().rebuildTrimmedPack(playedSec);
                    posterSent = false;
                }
            }, 0, 50, TimeUnit.MILLISECONDS);
        }

        private void sendFrame(BufferedImage img) {
            paletteAndTileInPlace(img);
            sendMaps();
        }

        private void paletteAndTileInPlace(BufferedImage img) {
            // Frames not already TYPE_INT_RGB are redrawn into one so the raster can be read as a
            // packed int array.
            if (img.getType() != BufferedImage.TYPE_INT_RGB) {
                BufferedImage rgbImg = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = rgbImg.createGraphics();
                g.drawImage(img, 0, 0, null);
                g.dispose();
                img = rgbImg;
            }
            final int[] rgbArr = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
            for (int r = 0; r < tilesY; r++) {
                // Start of tile row r in the packed frame; with widthPx 384, row 1 starts at
                // 1*128*384 = 49152.
                final int rowBase = r * 128 * widthPx;
                for (int c = 0; c < tilesX; c++) {
                    // SOUTH and EAST take tiles from mirrored source columns; tilesX 3, c 0 reads
                    // source column 2.
                    final int srcCol = (facing == BlockFace.SOUTH || facing == BlockFace.EAST) ? (tilesX - 1 - c) : c;
                    final int idx = getTileIndex(r, c);
                    byte[] tile = currTiles[idx];
                    // When a spare is free it becomes the current buffer and the old one goes back
                    // into the pool; with none free the old buffer is overwritten.
                    byte[] pooled = tilePool.poll();
                    if (pooled != null) {
                        currTiles[idx] = pooled;
                        tilePool.offer(tile);
                        tile = pooled;
                    }
                    final int srcBase = rowBase + srcCol * 128;
                    for (int y = 0; y < 128; y++) {
                        final int offset = srcBase + y * widthPx;
                        final int tileRow = y * 128;
                        for (int x = 0; x < 128; x++) {
                            int argb = rgbArr[offset + x];
                            // The alpha byte is masked off so the value indexes the 24-bit table.
                            tile[tileRow + x] = rgbToMap.get(argb & 0x00FFFFFF);
                        }
                    }
                }
            }
        }

        /**
         * Player list is copied once so every changed tile goes to the same set of players.
         */
        private void sendMaps() {
            ObjectArrayList<Player> playerList = new ObjectArrayList<>(Bukkit.getOnlinePlayers());
            int changedCount = 0;
            WrapperPlayServerMapData[] changedPackets = new WrapperPlayServerMapData[wrappers.length];
            for (int i = 0; i < wrappers.length; i++) {
                byte[] curr = currTiles[i];
                byte[] prev = prevTiles[i];
                // A tile counts as changed only if any byte differs; the new bytes are copied into
                // prevTiles before the packet takes them.
                if (!Arrays.equals(prev, curr)) {
                    UNSAFE.copyMemory(curr, BYTE_ARR_BASE_OFFSET, prev, BYTE_ARR_BASE_OFFSET, curr.length);
                    WrapperPlayServerMapData pkt = wrappers[i];
                    pkt.setData(curr);
                    changedPackets[changedCount++] = pkt;
                }
            }
            // An identical frame sends nothing.
            if (changedCount == 0) return;
            int pn = playerList.size();
            // Every changed packet goes to every online player, so traffic scales with changed
            // tiles times players.
            for (int pIdx = 0; pIdx < pn; pIdx++) {
                Player player = playerList.get(pIdx);
                for (int i = 0; i < changedCount; i++) {
                    playerManager.sendPacket(player, changedPackets[i]);
                }
            }
        }
    }
}
