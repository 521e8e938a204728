package dev.sentinel.checks.combat;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.ProjectileLaunchEvent;

/**
 * Splash or lingering potions thrown more than max-throws times within window-ms. Potions do not
 * stack, so a hand switches slots between throws; auto-potting throws several in a tick or two.
 */
public class AutoPotA extends Check {

    public AutoPotA(Sentinel plugin) {
        super(plugin, "autopot-a");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onThrow(ProjectileLaunchEvent e) {
        if (e.getEntity().getType() != EntityType.POTION || !(e.getEntity().getShooter() instanceof Player p)
                || globallyExempt(p)) return;
        PlayerData d = data(p);
        long window = cfgI("window-ms", 250);
        int count = rateWindowCount(d.potionThrows, System.currentTimeMillis(), window);
        if (count <= cfgI("max-throws", 2)) return;
        d.potionThrows.clear();
        flag(p, count + " potions thrown within " + window + " ms", 1.0);
    }
}
