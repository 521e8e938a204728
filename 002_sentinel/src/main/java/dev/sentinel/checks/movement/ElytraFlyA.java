package dev.sentinel.checks.movement;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * A glide climbs only by trading horizontal speed for height (and loses 1% to drag each move), so
 * a rising glide move that keeps at least keep-ratio of the last move's horizontal speed is
 * unexplained. ticks such moves in a row, climbing at least min-gain, flag; a firework used within
 * firework-grace-ms explains any climb.
 */
public class ElytraFlyA extends Check {

    public ElytraFlyA(Sentinel plugin) {
        super(plugin, "elytrafly-a");
    }

    // Air clicks arrive cancelled, so cancelled events are read too; only a denied item use is skipped.
    @EventHandler(priority = EventPriority.MONITOR)
    public void onRocket(PlayerInteractEvent e) {
        if (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (e.useItemInHand() == Event.Result.DENY || e.getMaterial() != Material.FIREWORK_ROCKET) return;
        if (e.getPlayer().isGliding()) data(e.getPlayer()).lastFireworkMs = System.currentTimeMillis();
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        Location from = e.getFrom(), to = e.getTo();
        if (to == null) return;
        PlayerData d = data(p);
        double h = Motion.horizontal(from, to), prevH = d.elytraPrevHSpeed, dy = to.getY() - from.getY();
        d.elytraPrevHSpeed = h;
        if (!p.isGliding() || movementGloballyExempt(p) || Motion.glideExempt(p, d)
                || d.recentVelocity(cfgI("velocity-grace-ms", 1000))
                || System.currentTimeMillis() - d.lastFireworkMs < cfgI("firework-grace-ms", 3000)
                || dy <= 0.01 || h < prevH * cfgD("keep-ratio", 0.99)) {
            d.elytraClimbTicks = 0;
            d.elytraPrevY = to.getY();
            return;
        }
        if (++d.elytraClimbTicks < cfgI("ticks", 8) || to.getY() - d.elytraPrevY < cfgD("min-gain", 1.0)) return;
        flag(p, String.format("climbed %.2f over %d glide moves without losing speed (%.3f a move)",
                to.getY() - d.elytraPrevY, d.elytraClimbTicks, h), 1.0);
        d.elytraClimbTicks = 0;
        d.elytraPrevY = to.getY();
        correctMovement(p, from);
    }
}
