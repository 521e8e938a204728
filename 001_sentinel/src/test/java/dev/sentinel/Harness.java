package dev.sentinel;

import dev.sentinel.models.PlayerProfile;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.standin.Host;
import org.bukkit.standin.HostOutput;

/**
 * Test fixture shared by every 001 test: a stand-in server with SentinelAI loaded from the built
 * classes (plugin.yml and config.yml from the class path) and enabled, as the server would.
 */
public final class Harness {

    public final Host host;
    public final SentinelAI plugin;

    private Harness(Host host, SentinelAI plugin) {
        this.host = host;
        this.plugin = plugin;
    }

    public static Harness start(Path dir) {
        return start(dir, Map.of());
    }

    /** Writes plugins/SentinelAI/config.yml (the jar's defaults plus the overrides), then enables. */
    public static Harness start(Path dir, Map<String, Object> configOverrides) {
        HostOutput.clear();
        try {
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(new InputStreamReader(
                    SentinelAI.class.getResourceAsStream("/config.yml"), StandardCharsets.UTF_8));
            configOverrides.forEach(cfg::set);
            File folder = dir.resolve("plugins/SentinelAI").toFile();
            folder.mkdirs();
            cfg.save(new File(folder, "config.yml"));
        } catch (Exception e) {
            throw new IllegalStateException("could not write config.yml", e);
        }
        Host host = Host.start(dir);
        SentinelAI plugin = (SentinelAI) host.load(SentinelAI.class);
        host.enable(plugin);
        return new Harness(host, plugin);
    }

    private int nextAddress;

    /**
     * A player joins from a loopback address of its own (127.0.0.N, so the anti-bot per-IP rate
     * limit does not refuse the fourth player of a test), standing at the world spawn, out of the
     * 6 s join grace.
     */
    public Player join(String name) {
        Player p = host.join(name, "127.0.0." + (++nextAddress), null);
        if (p != null) profile(p).setGrace(0);
        return p;
    }

    public void stop() {
        host.stop();
    }

    public PlayerProfile profile(Player p) {
        return plugin.getProfileManager().getProfile(p);
    }

    public <E extends Event> E call(E event) {
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    /**
     * One move by (dx, dy, dz) with the client's ground flag. As on the server, the player is
     * already at the new position with the new flag while PlayerMoveEvent runs, and goes back to
     * where it came from if the event is cancelled. Returns whether it was cancelled.
     */
    public boolean move(Player p, double dx, double dy, double dz, boolean onGround) {
        Location from = p.getLocation();
        Location to = from.clone().add(dx, dy, dz);
        p.moveTo(to);
        p.setOnGround(onGround);
        PlayerMoveEvent e = call(new PlayerMoveEvent(p, from, to));
        if (e.isCancelled()) p.moveTo(from);
        return e.isCancelled();
    }

    /** An attack on the victim; returns the event (cancelled when a check prevented it). */
    public EntityDamageByEntityEvent attack(Entity attacker, Entity victim, double damage) {
        return call(new EntityDamageByEntityEvent(attacker, victim, EntityDamageEvent.DamageCause.ENTITY_ATTACK, damage));
    }

    /** A left click on a slot of the inventory the player has open. */
    public InventoryClickEvent click(Player p, int slot) {
        return call(new InventoryClickEvent(p.getOpenInventory(), InventoryType.SlotType.CONTAINER, slot,
                ClickType.LEFT, InventoryAction.PICKUP_ALL));
    }

    /** Console output since start. */
    public List<String> out() {
        return HostOutput.lines();
    }

    public boolean printed(String text) {
        return out().stream().anyMatch(l -> l.contains(text));
    }

    /** Steps ticks (running what the async pools hand back) until the condition holds; 5 s at most. */
    public boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            host.tick(1);
            try { Thread.sleep(5); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
        }
        return true;
    }

    /** Waits until the console shows the text. */
    public boolean awaitOut(String text) {
        return await(() -> printed(text));
    }
}
