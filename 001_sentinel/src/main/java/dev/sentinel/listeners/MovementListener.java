/*
 * Feeds player movement and state-change events into the movement checks and keeps up the profile
 * fields those checks rely on. Each real position change refreshes ping and honours a pending
 * prevention by cancelling the move and setting the player back. Otherwise it updates vertical
 * delta, ground state, tick counters and jump time, runs twelve checks and a crosshair scan, and
 * then stores the new location. Teleport, respawn, game-mode changes and switching flight off set
 * grace periods and reset counters or check state. Fall damage goes to NoFall and vehicle moves go
 * to BoatFly.
 */
package dev.sentinel.listeners;

import dev.sentinel.SentinelAI;
import dev.sentinel.checks.combat.TriggerBotCheck;
import dev.sentinel.checks.combat.VelocityCheck;
import dev.sentinel.checks.movement.AirJumpCheck;
import dev.sentinel.checks.movement.BlinkCheck;
import dev.sentinel.checks.movement.BoatFlyCheck;
import dev.sentinel.checks.movement.ElytraFlyCheck;
import dev.sentinel.checks.movement.FlyCheck;
import dev.sentinel.checks.movement.GlideCheck;
import dev.sentinel.checks.movement.JesusCheck;
import dev.sentinel.checks.movement.NoFallCheck;
import dev.sentinel.checks.movement.SpeedCheck;
import dev.sentinel.checks.movement.SpiderCheck;
import dev.sentinel.checks.movement.StepCheck;
import dev.sentinel.checks.movement.TimerCheck;
import dev.sentinel.models.PlayerProfile;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.event.vehicle.VehicleMoveEvent;

public class MovementListener implements Listener {

    private final SentinelAI plugin;

    private final FlyCheck fly;
    private final SpeedCheck speed;
    private final TimerCheck timer;
    private final NoFallCheck noFall;
    private final AirJumpCheck airJump;
    private final GlideCheck glide;
    private final SpiderCheck spider;
    private final JesusCheck jesus;
    private final ElytraFlyCheck elytraFly;
    private final StepCheck step;
    private final BlinkCheck blink;
    private final BoatFlyCheck boatFly;
    private final VelocityCheck velocity;
    private final TriggerBotCheck triggerBot;

    public MovementListener(SentinelAI plugin) {
        this.plugin = plugin;
        // Lookups happen once, at construction. A check missing from the registry stays null, and
        // every use below is guarded.
        this.fly = (FlyCheck) plugin.getCheckRegistry().get("Fly");
        this.speed = (SpeedCheck) plugin.getCheckRegistry().get("Speed");
        this.timer = (TimerCheck) plugin.getCheckRegistry().get("Timer");
        this.noFall = (NoFallCheck) plugin.getCheckRegistry().get("NoFall");
        this.airJump = (AirJumpCheck) plugin.getCheckRegistry().get("AirJump");
        this.glide = (GlideCheck) plugin.getCheckRegistry().get("Glide");
        this.spider = (SpiderCheck) plugin.getCheckRegistry().get("Spider");
        this.jesus = (JesusCheck) plugin.getCheckRegistry().get("Jesus");
        this.elytraFly = (ElytraFlyCheck) plugin.getCheckRegistry().get("ElytraFly");
        this.step = (StepCheck) plugin.getCheckRegistry().get("Step");
        this.blink = (BlinkCheck) plugin.getCheckRegistry().get("Blink");
        this.boatFly = (BoatFlyCheck) plugin.getCheckRegistry().get("BoatFly");
        this.velocity = (VelocityCheck) plugin.getCheckRegistry().get("Velocity");
        this.triggerBot = (TriggerBotCheck) plugin.getCheckRegistry().get("TriggerBot");
    }

    // ── Core movement handler ──────────────────────────────────────────────
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        // Bypassed players get no profile updates at all, so their ground state, ticks and last
        // location go stale while the permission lasts.
        if (player.hasPermission("sentinelai.bypass"))
            return;
        // A move that only turns the head skips ping, prevention and every check, but TriggerBot
        // still learns whether the crosshair is on an entity.
        if (!hasPositionChanged(event)) {
            scanCrosshairEntity(player); // still need rotation-only updates for TriggerBot
            return;
        }

        // Ping is refreshed before the prevention test, so it also updates on moves that end up
        // cancelled.
        plugin.getProfileManager().updatePing(player);

        // Pending prevention: cancel the move and set the player back
        if (plugin.getPreventionEngine().consumePrevention(player)) {
            // Returning here leaves ground state, deltas, tick counters and the last location as
            // they were, and no check sees the cancelled move.
            event.setCancelled(true);
            plugin.getSetbackManager().setback(player, "Prevention");
            return;
        }

        // The profile is fetched only after the early returns, so rotation-only and prevented
        // moves never touch it.
        PlayerProfile p = plugin.getProfileManager().getProfile(player);

        // ── Jump detection ─────────────────────────────────────────────
        double dy = event.getTo().getY() - event.getFrom().getY();
        // dy is the signed rise for this move. For example, from Y 64.0 to 64.42 gives 0.42, and
        // falling gives a negative value.
        p.setLastDeltaY(dy);

        // Detect jump initiation: was on ground last move, now rising
        boolean wasOnGround = p.isOnGround();
        // wasOnGround must be read from the profile before setOnGround below overwrites it with
        // the server's current value.
        boolean nowOnGround = player.isOnGround();

        // A jump means on ground last move, airborne now and rising more than 0.1. For example, dy
        // 0.42 counts, while a drop off a ledge (dy negative) or a 0.05 rise does not.
        if (wasOnGround && !nowOnGround && dy > 0.1) {
            // Player just left the ground going upward — this is a jump
            if (fly != null)
                fly.onJump(player);
            // The jump time is set even when FlyCheck is absent, so other readers of the profile
            // still get it.
            p.setLastJumpTime(System.currentTimeMillis());
        }

        // Ground state is written before the checks run, so they see this move's value rather than
        // the previous one.
        p.setOnGround(nowOnGround);

        if (nowOnGround) {
            // The location is cloned because Location is mutable and the event's object could be
            // changed later by other handlers.
            p.setLastGroundLocation(event.getTo().clone());
            // Ground ticks count consecutive grounded moves and reset to 0 on the first airborne
            // one. Air ticks are zeroed on ground, but this handler never increases them.
            p.setGroundTicks(p.getGroundTicks() + 1);
            p.setAirTicks(0);
        } else {
            p.setGroundTicks(0);
        }

        // ── Run all movement checks ────────────────────────────────────
        if (fly != null)
            fly.onMove(event);
        // Checks run in a fixed order after the profile has been updated for this move, but before
        // the last location changes.
        if (speed != null)
            speed.onMove(event);
        if (timer != null)
            timer.onMove(event);
        if (noFall != null)
            noFall.onMove(event);
        if (airJump != null)
            airJump.onMove(event);
        if (glide != null)
            glide.onMove(event);
        if (spider != null)
            spider.onMove(event);
        if (jesus != null)
            jesus.onMove(event);
        if (elytraFly != null)
            elytraFly.onMove(event);
        if (step != null)
            step.onMove(event);
        if (blink != null)
            blink.onMove(event);
        if (velocity != null)
            velocity.onMove(event);
        // The crosshair scan also runs on full moves, so TriggerBot gets updates whether or not
        // the player changed position.
        scanCrosshairEntity(player);

        // The last location is written last, so any check reading it during this move sees the
        // previous position.
        p.setLastLocation(event.getTo().clone());
    }

    // ── Fall damage (for NoFall check) ─────────────────────────────────────
    // Cancelled events must arrive: NoFallCheck flags a long fall whose damage was cancelled.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onFallDamage(EntityDamageEvent event) {
        // Every EntityDamageEvent on a player arrives here, not just falls; this handler filters
        // by no damage cause.
        if (!(event.getEntity() instanceof Player player))
            return;
        if (player.hasPermission("sentinelai.bypass"))
            return;
        if (noFall != null)
            noFall.onDamage(event, player);
    }

    // ── Vehicle movement (for BoatFly) ─────────────────────────────────────
    @EventHandler
    public void onVehicleMove(VehicleMoveEvent event) {
        // No player or bypass filter is applied here; every vehicle move is passed to BoatFly.
        if (boatFly != null)
            boatFly.onVehicleMove(event);
    }

    // ── Flight toggle ─────────────────────────────────────────────────────
    @EventHandler
    public void onToggleFlight(PlayerToggleFlightEvent event) {
        // Flight toggles have no bypass test, so the profile is updated for every player.
        PlayerProfile p = plugin.getProfileManager().getProfile(event.getPlayer());
        // Only switching flight off resets air ticks and sets a grace; switching it on leaves the
        // profile untouched.
        if (!event.isFlying()) {
            p.setAirTicks(0);
            p.setGrace(600L); // grace after disabling flight
        }
    }

    // ── Teleport grace ─────────────────────────────────────────────────────
    @EventHandler
    public void onTeleport(PlayerTeleportEvent event) {
        Player player = event.getPlayer();
        PlayerProfile p = plugin.getProfileManager().getProfile(player);

        // Give a generous grace period after teleports
        p.setGrace(3000L);
        p.setAirTicks(0);
        p.setGroundTicks(0);
        // Teleport time is recorded in wall-clock milliseconds, which matches the jump and respawn
        // times.
        p.setLastTeleportTime(System.currentTimeMillis());

        // Reset teleport-sensitive check state for this player
        if (fly != null)
            fly.resetState(player);
        if (noFall != null)
            noFall.resetPlayer(player.getUniqueId());
        // Clearing the prevention stops a setback queued before the teleport from firing on the
        // first move after it.
        plugin.getPreventionEngine().clear(player.getUniqueId());
    }

    // ── Respawn ────────────────────────────────────────────────────────────
    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        PlayerProfile p = plugin.getProfileManager().getProfile(player);
        // Unlike a teleport, a respawn leaves ground ticks, fly state and pending prevention as
        // they are.
        p.setGrace(4000L);
        p.setAirTicks(0);
        p.setLastRespawnTime(System.currentTimeMillis());
        if (noFall != null)
            noFall.resetPlayer(player.getUniqueId());
    }

    // ── Game mode change ───────────────────────────────────────────────────
    @EventHandler
    public void onGameModeChange(PlayerGameModeChangeEvent event) {
        // A game-mode change resets only fly state, not NoFall or the tick counters.
        plugin.getProfileManager().getProfile(event.getPlayer()).setGrace(2000L);
        if (fly != null)
            fly.resetState(event.getPlayer());
    }

    // ── Helpers ────────────────────────────────────────────────────────────
    private boolean hasPositionChanged(PlayerMoveEvent e) {
        // Coordinates are compared exactly as doubles. For example, from (10, 64, 10) to (10, 64,
        // 10) with a new yaw returns false.
        return e.getFrom().getX() != e.getTo().getX()
                || e.getFrom().getY() != e.getTo().getY()
                || e.getFrom().getZ() != e.getTo().getZ();
    }

    /**
     * Notifies TriggerBotCheck whenever the player's crosshair is on a living
     * entity within 4 blocks.
     */
    private void scanCrosshairEntity(Player player) {
        // Without a TriggerBot check there is nothing to notify, so the ray trace is skipped
        // entirely.
        if (triggerBot == null)
            return;
        // Looks for an entity under the crosshair up to 4 blocks away; a null result fails the
        // instanceof test below.
        Entity target = player.getTargetEntity(4, false);
        // Non-living targets such as items, and the player itself, do not count as a crosshair
        // hit.
        if (target instanceof LivingEntity && !target.equals(player)) {
            triggerBot.onCrosshairEntity(player);
        }
    }
}
