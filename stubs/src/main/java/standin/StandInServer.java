/*
 * Stand-in for the Minecraft server that loads the plug-in: the host's part and no more. It loads
 * the jars in plugins/, runs a main thread at 20 ticks a second and takes typed commands, one a
 * line, on standard input (see the README).
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server {
    private final File root;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final World world = new World("world");
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final AtomicInteger nextMapId = new AtomicInteger();
    private final List<String> output = new ArrayList<>();
    private final Thread mainThread = new Thread(this::tickLoop, "Server thread");
    private volatile boolean running = true;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) { print("[console] " + message); }

        @Override
        public String getName() { return "console"; }
    };

    /** A server whose plugins/ folder lies in root; it starts its main thread at once. */
    public StandInServer(File root) {
        this.root = root;
        Bukkit.setServer(this);
        mainThread.setDaemon(true);
        mainThread.start();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."));
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        List<JavaPlugin> loaded = new ArrayList<>();
        for (File jar : jars == null ? new File[0] : jars) {
            loaded.add(server.load(new URLClassLoader(new URL[]{jar.toURI().toURL()}, StandInServer.class.getClassLoader())));
        }
        loaded.forEach(server::enable);
        server.print("Ready: " + loaded.size() + " plug-in(s). Commands: join tp cmd tab click frames maps stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && server.execute(line)) { }
        server.stop();
        System.exit(0);
    }

    /** Reads plugin.yml from the loader, creates the main class and calls its onLoad. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> desc;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            desc = new Yaml().load(in);
        }
        String name = (String) desc.get("name");
        Map<String, PluginCommand> own = new HashMap<>();
        if (desc.get("commands") instanceof Map<?, ?> declared) {
            // Only the command names are taken; Bukkit also registers each command's aliases and a
            // name prefixed with the plug-in's, and reads their usage and permission.
            for (Object c : declared.keySet()) own.put(c.toString(), new PluginCommand(c.toString()));
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) desc.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, new File(root, "plugins/" + name), logger(name), own);
        onMain(() -> {
            commands.putAll(own);
            plugins.add(plugin);
            plugin.onLoad();
        });
        return plugin;
    }

    public void enable(JavaPlugin plugin) {
        onMain(() -> plugin.setEnabled(true));
    }

    /** Disables every plug-in and ends the main thread. */
    public void stop() {
        // Plug-ins are disabled in the order they were loaded; Bukkit's disablePlugins goes
        // through them in reverse.
        onMain(() -> plugins.forEach(pluginManager::disablePlugin));
        running = false;
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) { print("[" + name + "] " + r.getLevel() + ": " + r.getMessage()); }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        return logger;
    }

    /** Prints a line and keeps it, so that a test can read all that was printed. */
    public void print(String line) {
        synchronized (output) {
            System.out.println(line);
            output.add(line);
        }
    }

    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    public StandInPlayer getPlayer(String name) { return players.get(name); }

    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    /** Runs one typed command on the main thread; false for stop. */
    public boolean execute(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].equals("stop")) return false;
        onMain(() -> {
            try {
                run(w, line.stripLeading());
            } catch (Exception e) {
                print("Error in '" + line + "': " + e);
            }
        });
        return true;
    }

    private void run(String[] w, String line) throws Exception {
        switch (w[0]) {
            case "join" -> {
                StandInPlayer p = new StandInPlayer(this, w[1], new InetSocketAddress(InetAddress.getByName(w[2]), 25565),
                        new Location(world, 0, 64, 0));
                // A name already online leaves and joins again.
                players.put(w[1], p);
                print(w[1] + " joined from " + w[2]);
                pluginManager.callEvent(new PlayerJoinEvent(p));
            }
            case "tp" -> player(w[1]).teleport(location(w));
            case "click" -> {
                Location block = location(w);
                pluginManager.callEvent(new PlayerInteractEvent(player(w[1]), Action.LEFT_CLICK_BLOCK, () -> block));
            }
            case "cmd", "tab" -> {
                String[] parts = line.split(" ", 3);
                CommandSender sender = parts[1].equals("console") ? console : player(parts[1]);
                String[] words = (parts.length > 2 ? parts[2] : "").split(" ", -1);
                String label = words[0].startsWith("/") ? words[0].substring(1) : words[0];
                PluginCommand c = commands.get(label.toLowerCase());
                String[] args = Arrays.copyOfRange(words, 1, words.length);
                if (c == null || c.getExecutor() == null) {
                    sender.sendMessage("Unknown command: " + label);
                } else if (w[0].equals("cmd")) {
                    // The boolean result is dropped and no permission is checked; Bukkit checks
                    // the command's permission first and sends its usage text when onCommand
                    // returns false.
                    c.getExecutor().onCommand(sender, c, label, args);
                } else {
                    // With no completer, or one that returns null, Bukkit completes online player
                    // names; here the list is empty, or null is printed.
                    sender.sendMessage("completions: " + (c.getTabCompleter() == null ? List.of()
                            : c.getTabCompleter().onTabComplete(sender, c, label, args)));
                }
            }
            case "frames" -> {
                List<Entity> entities = world.getEntities();
                print(entities.size() + " item frame(s)");
                for (Entity e : entities) {
                    ItemFrame f = (ItemFrame) e;
                    Location l = f.getLocation();
                    MapMeta meta = (MapMeta) f.getItem().getItemMeta();
                    print("frame " + l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ() + " facing "
                            + f.getFacing() + " map " + meta.getMapView().getId());
                }
            }
            case "maps" -> {
                File dir = new File(w[1]);
                dir.mkdirs();
                Map<Integer, byte[]> last = new HashMap<>();
                players.values().forEach(p -> last.putAll(p.getMaps()));
                for (Map.Entry<Integer, byte[]> e : last.entrySet()) {
                    BufferedImage img = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
                    for (int i = 0; i < 128 * 128; i++) {
                        img.setRGB(i % 128, i / 128, MapPalette.getColor(e.getValue()[i]).getRGB());
                    }
                    ImageIO.write(img, "png", new File(dir, "map_" + e.getKey() + ".png"));
                }
                print("wrote " + last.size() + " map(s) to " + dir);
            }
            default -> print("Unknown: " + w[0] + " (join tp cmd tab click frames maps stop)");
        }
    }

    private StandInPlayer player(String name) {
        StandInPlayer p = players.get(name);
        if (p == null) throw new IllegalArgumentException("no player " + name);
        return p;
    }

    private Location location(String[] w) {
        return new Location(world, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
    }

    /** Runs the task on the main thread and waits for it. */
    private void onMain(Runnable task) {
        if (Thread.currentThread() == mainThread) {
            task.run();
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        // The scheduler here accepts a null plugin; Bukkit's scheduler rejects one with an
        // IllegalArgumentException.
        scheduler.runTask(null, () -> {
            try {
                task.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        done.join();
    }

    private void tickLoop() {
        long next = System.nanoTime();
        while (running) {
            scheduler.tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) LockSupport.parkNanos(wait); else next = System.nanoTime();
        }
    }

    @Override
    public PluginManager getPluginManager() { return pluginManager; }

    @Override
    public BukkitScheduler getScheduler() { return scheduler; }

    @Override
    public Collection<? extends StandInPlayer> getOnlinePlayers() { return players.values(); }

    /**
     * The world argument is ignored and ids count up from 0; Bukkit's createMap ties the new map
     * to the given world.
     */
    @Override
    public MapView createMap(World world) { return new MapView(nextMapId.getAndIncrement()); }
}
