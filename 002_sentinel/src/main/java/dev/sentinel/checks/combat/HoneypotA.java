package dev.sentinel.checks.combat;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.util.Vector;

/**
 * Every deploy interval Sentinel calls {@link #tick()}: the last decoys go and each judged player
 * gets a fresh invisible armor stand distance blocks behind their back, where a kill aura
 * sweeping every entity in range finds it. Nobody can see one, so only a client that attacks
 * entities it was merely sent hits it; such a hit is cancelled and flags.
 */
public class HoneypotA extends Check {

    /** Decoy UUID to the decoy; only touched on the main thread. */
    private final Map<UUID, Entity> decoys = new LinkedHashMap<>();

    public HoneypotA(Sentinel plugin) {
        super(plugin, "honeypot-a");
    }

    public void tick() {
        clear();
        double distance = cfgD("distance", 3.0);
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            if (p.isDead() || p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR
                    || globallyExempt(p)) continue;
            Location at = p.getLocation();
            Vector facing = at.getDirection().setY(0);
            if (facing.lengthSquared() < 1e-6) facing = new Vector(0, 0, 1);
            at.subtract(facing.normalize().multiply(distance));
            if (!at.getBlock().isPassable() || !at.clone().add(0, 1, 0).getBlock().isPassable()) continue;
            LivingEntity decoy = (LivingEntity) at.getWorld().spawnEntity(at, EntityType.ARMOR_STAND);
            decoy.setInvisible(true);
            decoys.put(decoy.getUniqueId(), decoy);
        }
    }

    /** Removes every decoy (each deploy, and when Sentinel is disabled). */
    public void clear() {
        for (Entity decoy : decoys.values()) decoy.remove();
        decoys.clear();
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onHit(EntityDamageByEntityEvent e) {
        if (!decoys.containsKey(e.getEntity().getUniqueId())) return;
        e.setCancelled(true);
        if (!(e.getDamager() instanceof Player p) || globallyExempt(p)) return;
        double away = p.getLocation().distance(e.getEntity().getLocation());
        flag(p, String.format("attacked an invisible decoy %.1f blocks away", away), 1.0);
    }
}
