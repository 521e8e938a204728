package dev.sentinel.checks.combat;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * The most a mace hit can deal after the server's fall distance f: the base 6 (+3 per Strength
 * level) as a critical (x1.5), Smite or Bane at 2.5 a level, and the smash bonus once f is over
 * 1.5 blocks (4 a block for the first 3, 2 a block up to 8, 1 a block beyond) plus Density's 0.5 a
 * level a block. A hit dealing more than that plus tolerance strikes the buffer.
 */
public class MaceSmashA extends Check {

    public MaceSmashA(Sentinel plugin) {
        super(plugin, "mace-smash-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent e) {
        if (!(e.getDamager() instanceof Player p) || e.getCause() != DamageCause.ENTITY_ATTACK || globallyExempt(p)) return;
        ItemStack mace = p.getInventory().getItemInMainHand();
        if (mace.getType() != Material.MACE) return;
        double fall = p.getFallDistance(), earned = earned(p, mace, fall);
        PlayerData d = data(p);
        if (e.getDamage() <= earned + cfgD("tolerance", 1.0)) {
            d.maceBuffer = Math.max(0, d.maceBuffer - cfgD("buffer-decay", 0.5));
            return;
        }
        if (++d.maceBuffer < cfgD("buffer", 2)) return;
        d.maceBuffer = 0;
        flag(p, String.format("mace hit for %.1f after a %.1f-block fall (at most %.1f)", e.getDamage(), fall, earned), 1.0);
        if (shouldCancel()) e.setCancelled(true);
    }

    private static double earned(Player p, ItemStack mace, double fall) {
        PotionEffect strength = p.getPotionEffect(PotionEffectType.STRENGTH);
        int undead = Math.max(mace.getEnchantmentLevel(Enchantment.SMITE),
                mace.getEnchantmentLevel(Enchantment.BANE_OF_ARTHROPODS));
        double max = (6 + (strength == null ? 0 : 3 * (strength.getAmplifier() + 1))) * 1.5 + 2.5 * undead;
        if (fall <= 1.5) return max;
        double smash = fall <= 3 ? 4 * fall : fall <= 8 ? 12 + 2 * (fall - 3) : 22 + (fall - 8);
        return max + smash + 0.5 * mace.getEnchantmentLevel(Enchantment.DENSITY) * fall;
    }
}
