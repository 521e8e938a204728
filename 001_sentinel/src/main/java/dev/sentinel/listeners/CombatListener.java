/*
 * Routes entity-damage events to combat checks that are looked up by name in the plugin's check
 * registry. When a player without the bypass permission lands a hit, the handler first refreshes
 * ping and stores the attacker's yaw and pitch in the profile, then runs six attack checks in a
 * fixed order. Damage a player takes goes to the Velocity and AntiKB checks. On quit, the handler
 * drops per-player state held by three checks, the violation manager and the prevention engine.
 */
package dev.sentinel.listeners;

import dev.sentinel.SentinelAI;
import dev.sentinel.checks.combat.AimAssistCheck;
import dev.sentinel.checks.combat.AntiKBCheck;
import dev.sentinel.checks.combat.AutoClickerCheck;
import dev.sentinel.checks.combat.CriticalsCheck;
import dev.sentinel.checks.combat.KillAuraCheck;
import dev.sentinel.checks.combat.ReachCheck;
import dev.sentinel.checks.combat.TriggerBotCheck;
import dev.sentinel.checks.combat.VelocityCheck;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class CombatListener implements Listener {

    private final SentinelAI plugin;
    private final KillAuraCheck killAura;
    private final ReachCheck reach;
    private final AutoClickerCheck autoClicker;
    private final AimAssistCheck aimAssist;
    private final TriggerBotCheck triggerBot;
    private final CriticalsCheck criticals;
    private final VelocityCheck velocity;
    private final AntiKBCheck antiKB;

    public CombatListener(SentinelAI plugin) {
        this.plugin = plugin;
        // Each check is looked up once, here. A check that is not registered stays null for the
        // life of this listener, and every handler tests for null before using it. A registered
        // object of another class would make the cast throw ClassCastException.
        this.killAura = (KillAuraCheck) plugin.getCheckRegistry().get("KillAura");
        this.reach = (ReachCheck) plugin.getCheckRegistry().get("Reach");
        this.autoClicker = (AutoClickerCheck) plugin.getCheckRegistry().get("AutoClicker");
        this.aimAssist = (AimAssistCheck) plugin.getCheckRegistry().get("AimAssist");
        this.triggerBot = (TriggerBotCheck) plugin.getCheckRegistry().get("TriggerBot");
        this.criticals = (CriticalsCheck) plugin.getCheckRegistry().get("Criticals");
        this.velocity = (VelocityCheck) plugin.getCheckRegistry().get("Velocity");
        this.antiKB = (AntiKBCheck) plugin.getCheckRegistry().get("AntiKB");
    }

    // ── Outgoing hit (player attacking something) ──────────────────────────
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onAttack(EntityDamageByEntityEvent event) {
        // Only hits dealt directly by a player count. For projectile hits the damager is the
        // projectile entity, so they return here.
        if (!(event.getDamager() instanceof Player attacker))
            return;
        // Bypassed players skip everything, including the ping and rotation updates below.
        if (attacker.hasPermission("sentinelai.bypass"))
            return;

        // Update ping and rotation before checks
        plugin.getProfileManager().updatePing(attacker);
        // Rotation is stored before any check runs, so the profile already holds the attacker's
        // current yaw and pitch for this hit.
        plugin.getProfileManager().getProfile(attacker)
                .recordRotation(attacker.getLocation().getYaw(), attacker.getLocation().getPitch());

        // With ignoreCancelled false at LOWEST priority, these checks also see hits that other
        // handlers cancel.
        if (reach != null)
            reach.onAttack(event, attacker);
        if (killAura != null)
            killAura.onAttack(event, attacker);
        if (autoClicker != null)
            autoClicker.onAttack(event, attacker);
        if (aimAssist != null)
            aimAssist.onAttack(event, attacker);
        if (triggerBot != null)
            triggerBot.onAttack(event, attacker);
        if (criticals != null)
            criticals.onAttack(event, attacker);
    }

    // ── Incoming damage (player being hit — for Velocity / AntiKB check) ───
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamaged(EntityDamageByEntityEvent event) {
        // This runs at MONITOR with ignoreCancelled true, so only damage left uncancelled after
        // every other handler reaches Velocity and AntiKB.
        if (!(event.getEntity() instanceof Player victim))
            return;
        if (victim.hasPermission("sentinelai.bypass"))
            return;

        if (velocity != null)
            velocity.onDamage(event, victim);
        if (antiKB != null)
            antiKB.onDamage(event, victim);
    }

    // ── Player quit — cleanup all per-player state ─────────────────────────
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player p = event.getPlayer();
        // Only KillAura, AimAssist and TriggerBot keep per-player state that is cleared here.
        if (killAura != null)
            killAura.cleanupPlayer(p.getUniqueId());
        if (aimAssist != null)
            aimAssist.cleanup(p.getUniqueId());
        if (triggerBot != null)
            triggerBot.cleanup(p.getUniqueId());
        // SessionListener.onQuit clears these same managers, so each removal must tolerate a
        // player who is already removed. The profile is removed there, after it has been saved.
        plugin.getViolationManager().removePlayer(p.getUniqueId());
        plugin.getPreventionEngine().clear(p.getUniqueId());
    }
}
