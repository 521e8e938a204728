/*
 * Keeps a per-player count in PlayerData of unbroken moves in the gliding pose without an elytra;
 * any move that is not gliding, wears an elytra, is in creative or spectator, or is globally
 * exempt clears it.
 */
package dev.sentinel.checks.movement;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;

/** Moves made in the gliding pose with no elytra in the chest slot: ticks in a row flag. */
public class GlideA extends Check {

    public GlideA(Sentinel plugin) {
        super(plugin, "glide-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        PlayerData d = data(p);
        ItemStack chest = p.getInventory().getChestplate();
        // An empty chest slot is read as AIR, so the comparison and the flag message never handle
        // null.
        Material worn = chest == null ? Material.AIR : chest.getType();
        if (!p.isGliding() || worn == Material.ELYTRA || movementGloballyExempt(p)
                || p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) {
            d.glideNoElytraTicks = 0;
            return;
        }
        // With the default 5, moves one to four return here and the fifth flags.
        if (++d.glideNoElytraTicks < cfgI("ticks", 5)) return;
        // Starting over after a flag means a continuing glide flags again every five moves, not on
        // every move.
        d.glideNoElytraTicks = 0;
        flag(p, "gliding with " + worn + " in the chest slot", 1.0);
    }
}
