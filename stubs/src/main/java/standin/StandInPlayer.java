/* Stand-in for a player on the Minecraft server: what the player gets is printed by the server. */
package standin;

import java.net.InetSocketAddress;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final InetSocketAddress address;
    private volatile Location location;
    /** The last data of each map that this player got, by map id. */
    private final Map<Integer, byte[]> maps = new ConcurrentHashMap<>();

    public StandInPlayer(StandInServer server, String name, InetSocketAddress address, Location location) {
        this.server = server;
        this.name = name;
        this.address = address;
        this.location = location;
    }

    @Override
    public String getName() { return name; }

    @Override
    public UUID getUniqueId() { return UUID.nameUUIDFromBytes(name.getBytes()); }

    @Override
    public Location getLocation() { return location; }

    public void teleport(Location location) { this.location = location; }

    @Override
    public World getWorld() { return location.getWorld(); }

    @Override
    public InetSocketAddress getAddress() { return address; }

    @Override
    public void sendMessage(String message) { server.print("[" + name + "] " + message); }

    @Override
    public void setResourcePack(String url, byte[] hash, boolean force) {
        // The Bukkit API belongs to the main thread: a pack sent from another one is refused.
        if (!server.isPrimaryThread()) throw new IllegalStateException("resource pack sent off the main thread");
        sendMessage("resource pack " + url + " " + HexFormat.of().formatHex(hash));
    }

    @Override
    public void playSound(Entity entity, String sound, SoundCategory category, float volume, float pitch) {
        sendMessage("sound play " + sound);
    }

    @Override
    public void stopSound(String sound, SoundCategory category) { sendMessage("sound stop " + sound); }

    public void receiveMap(int mapId, byte[] data) { maps.put(mapId, data); }

    public Map<Integer, byte[]> getMaps() { return maps; }
}
