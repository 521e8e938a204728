// Stand-in for the Paper API: org.bukkit.entity.Entity, written from Sentinel's calls.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.event.Event;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Something in a world with an id (from a counter), a UUID, a position, a velocity and passengers. Host code moves
 * entities with moveTo (which fires no event) and sets client-reported state with the host-side setters.
 */
public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int entityId = NEXT_ID.getAndIncrement();
    private final UUID uniqueId;
    private final EntityType type;
    private Location location;
    private Vector velocity = new Vector();
    private boolean onGround;
    private boolean removed;
    private float fallDistance;
    private Entity vehicle;
    private final List<Entity> passengers = new CopyOnWriteArrayList<>();

    public Entity(EntityType type, Location location) {
        this(type, UUID.randomUUID(), location);
    }

    protected Entity(EntityType type, UUID uniqueId, Location location) {
        this.type = type;
        this.uniqueId = uniqueId;
        this.location = location.clone();
        this.onGround = standing();
    }

    /** Fires an event through the server's plug-in manager, if a server is running. */
    protected static void callEvent(Event event) {
        if (Bukkit.getServer() != null) Bukkit.getServer().getPluginManager().callEvent(event);
    }

    /** Feet on top of a block with collision. */
    private boolean standing() {
        if (location.getWorld() == null) return false;
        double above = location.getY() - Math.floor(location.getY());
        Location below = location.clone().subtract(0, above < 1e-3 ? 0.01 : 1, 0);
        return above < 1e-3 && below.getBlock().getType().isCollidable();
    }

    public int getEntityId() { return entityId; }
    public UUID getUniqueId() { return uniqueId; }
    public EntityType getType() { return type; }
    public Server getServer() { return Bukkit.getServer(); }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location.clone(); }

    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }
    public boolean isOnGround() { return onGround; }

    /** Host side: what the client reports about standing on the ground. */
    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    /** Moves the entity; a player's teleport fires PlayerTeleportEvent first (see Player). */
    public boolean teleport(Location to) {
        return moveTo(to);
    }

    /** Host side: the entity moves there (no event, as a client's own move); the ground flag follows the block. */
    public boolean moveTo(Location to) {
        if (removed || to == null) return false;
        World w = to.getWorld() == null ? location.getWorld() : to.getWorld();
        location = to.clone();
        location.setWorld(w);
        onGround = standing();
        return true;
    }

    public void setRotation(float yaw, float pitch) {
        location.setYaw(yaw);
        location.setPitch(pitch);
    }

    public float getFallDistance() { return fallDistance; }
    public void setFallDistance(float distance) { fallDistance = distance; }
    public String getName() { return type.name().toLowerCase(Locale.ROOT); }

    public boolean isDead() { return removed; }

    public void remove() {
        removed = true;
        leaveVehicle();
        eject();
        if (location.getWorld() != null) location.getWorld().removeEntity(this);
    }

    // ---- vehicles ----

    public boolean isInsideVehicle() { return vehicle != null; }

    public boolean leaveVehicle() {
        if (vehicle == null) return false;
        vehicle.passengers.remove(this);
        vehicle = null;
        return true;
    }

    public List<Entity> getPassengers() { return new ArrayList<>(passengers); }

    public boolean addPassenger(Entity passenger) {
        if (passenger == this || passenger.vehicle == this) return false;
        passenger.leaveVehicle();
        passenger.vehicle = this;
        passengers.add(passenger);
        return true;
    }

    public boolean eject() {
        boolean any = !passengers.isEmpty();
        for (Entity p : passengers) p.leaveVehicle();
        return any;
    }

    // ---- shape ----

    public double getWidth() { return type.width(); }
    public double getHeight() { return type.height(); }

    public BoundingBox getBoundingBox() {
        double hw = getWidth() / 2;
        return new BoundingBox(location.getX() - hw, location.getY(), location.getZ() - hw,
                location.getX() + hw, location.getY() + getHeight(), location.getZ() + hw);
    }

    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> out = new ArrayList<>(location.getWorld().getNearbyEntities(location, x, y, z));
        out.remove(this);
        return out;
    }

    public boolean isInWater() {
        return location.getWorld() != null && location.getBlock().getType() == Material.WATER;
    }

    /** Paper: water or a bubble column anywhere in the box, or rain (a storm with open sky above; no biomes here). */
    public boolean isInWaterOrRainOrBubbleColumn() {
        World w = location.getWorld();
        if (w == null) return false;
        for (double dy = 0; dy < getHeight(); dy += 0.5) {
            Material m = location.clone().add(0, dy, 0).getBlock().getType();
            if (m == Material.WATER || m == Material.BUBBLE_COLUMN) return true;
        }
        return w.hasStorm() && w.getHighestBlockYAt(location) < location.getBlockY();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Entity e && e.entityId == entityId;
    }

    @Override
    public int hashCode() {
        return entityId;
    }

    @Override
    public String toString() {
        return "Craft" + getClass().getSimpleName() + "{id=" + entityId + ",type=" + type + ",uuid=" + uniqueId + "}";
    }
}
