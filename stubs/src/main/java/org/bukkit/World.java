/* Stand-in for the Bukkit API (not served by any registry here): only what the plug-in calls. */
package org.bukkit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;

/** A world holds the entities spawned in it; only item frames can be spawned here. */
public class World {
    private final String name;
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    public List<Entity> getEntities() { return entities; }

    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        if (clazz != ItemFrame.class) throw new IllegalArgumentException("Cannot spawn " + clazz.getName());
        T entity = clazz.cast(new ItemFrame(location, entities::remove));
        function.accept(entity);
        entities.add(entity);
        return entity;
    }
}
