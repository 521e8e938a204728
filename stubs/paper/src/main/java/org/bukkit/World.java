// Stand-in for the Paper API: org.bukkit.World (a flat world), written from Sentinel's calls.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FishHook;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.inventory.ItemStack;

/**
 * A flat world: solid stone below y = 64, air from y = 64 up, void air outside the build height. Blocks set through
 * Block.setType/setBlockData are kept; every chunk counts as loaded. Players are the server's online players whose
 * location is in this world; other entities live in the world's own list (spawnEntity, dropItem).
 */
public class World {
    public enum Environment { NORMAL, NETHER, THE_END, CUSTOM }

    public static final int GROUND_Y = 64;
    private final String name;
    private final UUID uid;
    private final Environment environment;
    private final Map<Long, BlockData> blocks = new ConcurrentHashMap<>();
    private final Map<Long, Object> tiles = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Location spawn;
    private boolean storm;
    private final Map<GameRule<?>, Object> gameRules = new ConcurrentHashMap<>();

    public World(String name) {
        this(name, Environment.NORMAL);
    }

    public World(String name, Environment environment) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
        this.environment = environment;
        this.spawn = new Location(this, 0.5, GROUND_Y, 0.5);
    }

    public String getName() { return name; }

    public <T> T getGameRuleValue(GameRule<T> rule) {
        return rule.getType().cast(gameRules.getOrDefault(rule, rule.defaultValue));
    }

    public <T> boolean setGameRule(GameRule<T> rule, T newValue) {
        gameRules.put(rule, newValue);
        return true;
    }

    public UUID getUID() { return uid; }
    public Environment getEnvironment() { return environment; }
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }
    public boolean hasStorm() { return storm; }
    public void setStorm(boolean hasStorm) { storm = hasStorm; }

    public Location getSpawnLocation() { return spawn.clone(); }

    // ---- blocks ----

    private static long pos(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    /** The data at a position: what was set there, else the flat world's layer. (Used by Block.) */
    public BlockData getBlockData(int x, int y, int z) {
        BlockData set = blocks.get(pos(x, y, z));
        if (set != null) return set;
        if (y < getMinHeight() || y >= getMaxHeight()) return Material.VOID_AIR.createBlockData();
        return (y < GROUND_Y ? Material.STONE : Material.AIR).createBlockData();
    }

    public Material getType(int x, int y, int z) { return getBlockData(x, y, z).getMaterial(); }

    public void setBlockData(int x, int y, int z, BlockData data) {
        if (y < getMinHeight() || y >= getMaxHeight()) return;
        long p = pos(x, y, z);
        BlockData old = getBlockData(x, y, z);
        if (old.getMaterial() != data.getMaterial()) tiles.remove(p);
        blocks.put(p, data.clone());
    }

    public void setType(int x, int y, int z, Material type) { setBlockData(x, y, z, type.createBlockData()); }

    /** Block-entity contents (container items) kept per position; used by the block states. */
    @SuppressWarnings("unchecked")
    public <T> T tileData(int x, int y, int z, java.util.function.Supplier<T> create) {
        return (T) tiles.computeIfAbsent(pos(x, y, z), k -> create.get());
    }

    public int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) {
            if (!getType(x, y, z).isAir()) return y;
        }
        return getMinHeight();
    }

    public int getHighestBlockYAt(Location location) { return getHighestBlockYAt(location.getBlockX(), location.getBlockZ()); }

    // ---- chunks ----

    public boolean isChunkLoaded(int x, int z) { return true; }

    // ---- entities ----

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        if (Bukkit.getServer() == null) return out;
        for (Player p : Bukkit.getOnlinePlayers()) if (p.getWorld() == this) out.add(p);
        return out;
    }

    public List<Entity> getEntities() {
        List<Entity> out = new ArrayList<>(getPlayers());
        out.addAll(entities);
        return out;
    }

    /** Entities whose position lies within the box of half-sizes x, y, z around the location. */
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getEntities()) {
            Location l = e.getLocation();
            if (Math.abs(l.getX() - location.getX()) <= x && Math.abs(l.getY() - location.getY()) <= y
                    && Math.abs(l.getZ() - location.getZ()) <= z) out.add(e);
        }
        return out;
    }

    /** Spawns a non-player entity of the given type at the location (items get a stone stack; use dropItem). */
    public Entity spawnEntity(Location location, EntityType type) {
        Location at = location.clone();
        at.setWorld(this);
        Entity e;
        Class<? extends Entity> cls = type.getEntityClass();
        if (type == EntityType.PLAYER || type == EntityType.UNKNOWN) throw new IllegalArgumentException("Cannot spawn an entity of type " + type);
        if (cls == Item.class) e = new Item(at, new ItemStack(Material.STONE));
        else if (cls == FishHook.class) e = new FishHook(type, at);
        else if (cls == Projectile.class) e = new Projectile(type, at);
        else if (cls == Boat.class) e = new Boat(at);
        else if (cls == Minecart.class) e = new Minecart(at);
        else if (type.isAlive()) e = new LivingEntity(type, at);
        else e = new Entity(type, at);
        entities.add(e);
        return e;
    }

    public Item dropItem(Location location, ItemStack item) {
        Location at = location.clone();
        at.setWorld(this);
        Item e = new Item(at, item);
        entities.add(e);
        return e;
    }

    /** Drops an entity from this world's list; called by Entity.remove(). */
    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    @Override
    public String toString() {
        return "CraftWorld{name=" + name + "}";
    }
}
