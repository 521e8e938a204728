package dev.sentinel.checks.player;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.GameMode;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Time from the dig start (BlockDamageEvent) to the break against the block's mining time:
 * hardness x 30 / speed ticks, where speed is the held tool tier's (Efficiency adds level^2 + 1),
 * times 1 + 0.2 per Haste level and 0.3 per Mining Fatigue level. The tool is always taken to
 * suit the block (the fastest case); swords and shears, which cut some blocks near-instantly, are
 * not judged. A break under leniency x that minus the ping flags.
 */
public class FastBreakA extends Check {

    public FastBreakA(Sentinel plugin) {
        super(plugin, "fastbreak-a");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDigStart(BlockDamageEvent e) {
        if (e.getInstaBreak()) return;
        PlayerData d = data(e.getPlayer());
        long now = System.currentTimeMillis();
        d.blockDamage.values().removeIf(s -> now - s[0] > 60_000);
        d.blockDamage.put(key(e.getBlock()), new long[]{now});
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        Player p = e.getPlayer();
        long[] start = data(p).blockDamage.remove(key(e.getBlock()));
        if (start == null || globallyExempt(p) || p.getGameMode() == GameMode.CREATIVE) return;
        long took = System.currentTimeMillis() - start[0];
        long allowed = (long) (miningMs(p, e.getBlock()) * cfgD("leniency", 0.8)) - p.getPing();
        if (took >= allowed) return;
        flag(p, String.format("broke %s in %d ms, %d ms is the least", e.getBlock().getType(), took, allowed), 1.0);
        if (shouldCancel()) e.setCancelled(true);
    }

    private static long miningMs(Player p, Block b) {
        float hardness = b.getType().getHardness();
        ItemStack tool = p.getInventory().getItemInMainHand();
        String name = tool.getType().name();
        if (hardness <= 0 || name.endsWith("_SWORD") || name.equals("SHEARS")) return 0;
        double speed = 1;
        if (name.endsWith("_PICKAXE") || name.endsWith("_AXE") || name.endsWith("_SHOVEL") || name.endsWith("_HOE")) {
            speed = name.startsWith("NETHERITE") ? 9 : name.startsWith("DIAMOND") ? 8 : name.startsWith("IRON") ? 6
                    : name.startsWith("GOLDEN") ? 12 : name.startsWith("STONE") ? 4 : 2;
            int efficiency = tool.getEnchantmentLevel(Enchantment.EFFICIENCY);
            if (efficiency > 0) speed += efficiency * efficiency + 1;
        }
        PotionEffect haste = p.getPotionEffect(PotionEffectType.HASTE);
        if (haste != null) speed *= 1 + 0.2 * (haste.getAmplifier() + 1);
        PotionEffect fatigue = p.getPotionEffect(PotionEffectType.MINING_FATIGUE);
        if (fatigue != null) speed *= Math.pow(0.3, fatigue.getAmplifier() + 1);
        return (long) (hardness * 30 / speed * 50);
    }

    /** Packs the block's coordinates into one long (also NoteBotA's and AutoCityA's block key). */
    static long key(Block b) {
        return ((long) b.getX() & 0x3FFFFFF) << 38 | ((long) b.getZ() & 0x3FFFFFF) << 12 | (b.getY() & 0xFFF);
    }
}
