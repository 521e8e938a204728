package dev.sentinel.checks.player;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;

/**
 * Digs started right after a hotbar switch are judged: a switch no more than switch-window-ms
 * before the dig, to the tool that suits the block, on streak such digs in a row flags. A switch
 * further ahead of the dig, or to another item, ends the streak. Digs with no switch since the
 * last one are not judged. Off unless enabled.
 */
public class AutoToolA extends Check {

    public AutoToolA(Sentinel plugin) {
        super(plugin, "autotool-a");
    }

    @Override
    public boolean enabled() {
        return cfgBool("enabled", false);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSwitch(PlayerItemHeldEvent e) {
        data(e.getPlayer()).lastHeldChangeMs = System.currentTimeMillis();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDigStart(BlockDamageEvent e) {
        Player p = e.getPlayer();
        PlayerData d = data(p);
        long switched = d.lastHeldChangeMs;
        if (switched == 0 || globallyExempt(p) || p.getGameMode() == GameMode.CREATIVE) return;
        d.lastHeldChangeMs = 0;
        long before = System.currentTimeMillis() - switched;
        Material block = e.getBlock().getType(), tool = p.getInventory().getItemInMainHand().getType();
        if (before > cfgI("switch-window-ms", 50) || !suits(tool, block)) {
            d.autoToolStreak = 0;
            return;
        }
        if (++d.autoToolStreak < cfgI("streak", 5)) return;
        d.autoToolStreak = 0;
        flag(p, String.format("switched to %s %d ms before digging %s, %d digs in a row", tool, before, block,
                cfgI("streak", 5)), 1.0);
    }

    /** Whether the tool is the kind that mines the block fastest. */
    static boolean suits(Material tool, Material block) {
        String t = tool.name(), b = block.name();
        if (t.endsWith("_PICKAXE")) return b.contains("STONE") || b.endsWith("_ORE") || b.contains("DEEPSLATE")
                || b.contains("BRICK") || b.contains("TERRACOTTA") || b.endsWith("CONCRETE") || b.contains("OBSIDIAN")
                || b.equals("ANDESITE") || b.equals("DIORITE") || b.equals("GRANITE") || b.equals("TUFF")
                || b.equals("NETHERRACK") || b.equals("BASALT") || b.equals("ANCIENT_DEBRIS") || b.endsWith("_BLOCK")
                && !b.equals("GRASS_BLOCK") && !b.equals("SNOW_BLOCK") && !b.equals("HAY_BLOCK") && !b.equals("MOSS_BLOCK");
        if (t.endsWith("_AXE")) return b.endsWith("_LOG") || b.endsWith("_WOOD") || b.endsWith("_PLANKS") || b.endsWith("_STEM")
                || b.contains("FENCE") || b.endsWith("CHEST") || b.equals("BARREL") || b.equals("BOOKSHELF")
                || b.equals("CRAFTING_TABLE") || b.contains("PUMPKIN") || b.equals("MELON");
        if (t.endsWith("_SHOVEL")) return b.contains("DIRT") || b.equals("GRASS_BLOCK") || b.endsWith("SAND") || b.endsWith("GRAVEL")
                || b.equals("CLAY") || b.startsWith("SNOW") || b.equals("MUD") || b.startsWith("SOUL_") || b.equals("PODZOL")
                || b.equals("MYCELIUM") || b.endsWith("CONCRETE_POWDER") || b.equals("FARMLAND");
        if (t.endsWith("_HOE")) return b.endsWith("LEAVES") || b.equals("HAY_BLOCK") || b.startsWith("SCULK") || b.equals("MOSS_BLOCK");
        return t.equals("SHEARS") && (b.endsWith("LEAVES") || b.equals("COBWEB") || b.endsWith("_WOOL"));
    }
}
