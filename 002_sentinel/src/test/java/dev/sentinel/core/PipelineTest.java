/*
 * Runs the violation pipeline on a harness server where one player is asleep, so each attack she
 * makes on a second player is a killaura-a flag. The Seen listener records every alert and
 * violation event and can cancel violations through its veto field. Assertions then read player
 * data, the evidence log, staff messages and the record store. Each test calls start with its own
 * config overrides, and stop tears the harness down afterwards.
 */
package dev.sentinel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sentinel.Harness;
import dev.sentinel.api.event.SentinelAlertEvent;
import dev.sentinel.api.event.SentinelViolationEvent;
import dev.sentinel.store.RecordStore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.player.PlayerMoveEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Flag → VL/suspicion → evidence → staff alert, and the modes that divert a flag (FREE mode, killaura-a: hits while asleep). */
class PipelineTest {

    @TempDir Path dir;
    Harness h;
    Player mod, alice, bob;
    final Seen seen = new Seen();

    /**
     * Registered once per test; veto is read on each violation event, so setting it before a hit
     * cancels that flag.
     */
    public static final class Seen implements Listener {
        final List<SentinelAlertEvent> alerts = new ArrayList<>();
        final List<SentinelViolationEvent> violations = new ArrayList<>();
        boolean veto;

        @EventHandler public void on(SentinelAlertEvent e) { alerts.add(e); }
        @EventHandler public void on(SentinelViolationEvent e) { violations.add(e); e.setCancelled(veto); }

        long count(SentinelAlertEvent.Kind kind) { return alerts.stream().filter(a -> a.getKind() == kind).count(); }
    }

    /**
     * The listener is registered before anyone joins and the staff account is opped to receive
     * alerts. Sleeping is set last, so every later hit counts as attacking while asleep.
     */
    void start(Map<String, Object> config) {
        h = Harness.start(dir, config);
        Bukkit.getPluginManager().registerEvents(seen, h.plugin);
        mod = h.host.join("Mod", "10.0.0.9", "vanilla");
        h.host.op("Mod");
        alice = h.join("Alice");
        bob = h.join("Bob");
        alice.setSleeping(true);
    }

    @AfterEach
    void stop() { h.stop(); }

    /**
     * One melee hit from the sleeping player on the other; each call is one killaura-a flag of VL
     * 1.
     */
    void hit() { Bukkit.getPluginManager().callEvent(new EntityDamageByEntityEvent(alice, bob, DamageCause.ENTITY_ATTACK, 1.0)); }

    PlayerData data() { return h.plugin.playerData().get(alice); }

    List<String> modLines(String part) { return mod.receivedMessages().stream().filter(m -> m.contains(part)).toList(); }

    @Test
    void aFlagAddsWeightedSuspicionAndVlAndAlertsStaffWithHoverTextOncePastTheBuffer() throws Exception {
        // With weight 2.0, three flags give VL 3 and suspicion 3 × 2.0 = 6, which the alert
        // reports as score 6.
        start(Map.of("checks.killaura-a.weight", 2.0));
        hit(); hit();
        assertEquals(0, seen.count(SentinelAlertEvent.Kind.VIOLATION), "VL 2 is under the buffer of 3");
        hit();
        assertEquals(6.0, data().suspicion, 1e-9);
        assertEquals(3.0, data().checkVl.get("killaura-a"), 1e-9);
        assertEquals(List.of("Alice failed killaura-a (x3, score 6, 0ms)\n  ↳ attacked PLAYER while asleep"), modLines("failed"));
        assertTrue(seen.alerts.get(seen.alerts.size() - 1).getMiniMessage()
                .contains("<hover:show_text:\"Attacking while dead, asleep, or mid-bite"), "check id carries its description");
        assertEquals(3, h.plugin.evidence().tail(alice.getUniqueId(), 10).size());
        RecordStore.Record r = null;
        // Record store writes land asynchronously, so this polls every 10 ms, up to 200 tries,
        // until the alert count appears.
        for (int i = 0; i < 200 && (r == null || r.alertCount == 0); i++, Thread.sleep(10)) r = h.plugin.records().lookupByName("Alice");
        assertEquals(1, r.alertCount);
        assertEquals(6.0, r.peakSuspicion, 1e-9);

        // verbose (a Pro command; the toggle it runs): every flag of any check alerts
        assertTrue(h.plugin.alerts().toggleVerbose(mod));
        // With verbose on, a single nofall-a flag alerts at x1.
        h.plugin.suspicion().violation("nofall-a", 1.0, alice, "first", 1);
        assertEquals(1, modLines("failed nofall-a (x1").size());

        // /ac alerts opts out (notices marked to ignore the opt-out still arrive: see StaffWatchTest)
        h.host.as("Mod", "ac alerts");
        hit();
        // The staff member still has only the two earlier failed lines, yet a third VIOLATION
        // alert event was fired for this hit.
        assertEquals(2, modLines("failed").size());
        assertEquals(3, seen.count(SentinelAlertEvent.Kind.VIOLATION), "still raised and logged");
    }

    @Test
    void aCancelledViolationEventLeavesNoTrace() {
        start(Map.of());
        seen.veto = true;
        for (int i = 0; i < 3; i++) hit();
        // The third event shows what the flag would have done: no stored VL yet and a projected
        // suspicion of 1.0. None of it is kept once the event is cancelled.
        SentinelViolationEvent e = seen.violations.get(2);
        assertEquals(0.0, e.getCurrentCheckViolationLevel(), 1e-9);
        assertEquals(1.0, e.getProjectedSuspicion(), 1e-9);
        assertEquals(0.0, data().suspicion, 1e-9);
        assertTrue(data().checkVl.isEmpty());
        assertTrue(h.plugin.evidence().tail(alice.getUniqueId(), 5).isEmpty());
        assertFalse(h.plugin.suspicion().flagCounts().containsKey("killaura-a"));
        assertEquals(0, seen.count(SentinelAlertEvent.Kind.VIOLATION));
    }

    @Test
    void suspicionAndEveryVlDecayOnceAMinute() {
        start(Map.of());
        for (int i = 0; i < 4; i++) hit();
        // speed-b is shadowed by default, so this adds shadow VL 1 but no suspicion.
        h.plugin.suspicion().violation("speed-b", 1.0, alice, "shadowed", 1);
        // One tick short of 1200 nothing has decayed. At tick 1200 suspicion drops from 4 to 1,
        // the killaura-a VL from 4 to 3 and the shadow VL from 1 to 0.
        h.host.tick(1199);
        assertEquals(4.0, data().suspicion, 1e-9);
        h.host.tick(1);
        assertEquals(1.0, data().suspicion, 1e-9);
        assertEquals(3.0, data().checkVl.get("killaura-a"), 1e-9);
        assertEquals(0.0, data().shadowVl.get("speed-b"), 1e-9);
        // Another 1200 ticks would take suspicion from 1 below zero, but it stops at zero.
        h.host.tick(1200);
        assertEquals(0.0, data().suspicion, 1e-9, "never below zero");
    }

    @Test
    void testModeOnlyReportsAndEndsOnQuit() {
        start(Map.of());
        // toggle returns the new state: true when turned on, false when turned off.
        assertTrue(h.plugin.testMode().toggle(alice.getUniqueId()));
        hit();
        assertEquals(List.of("[test] Alice would fail killaura-a (x1, test mode — no action)\n  ↳ attacked PLAYER while asleep"),
                modLines("[test]"));
        assertEquals(0.0, data().suspicion, 1e-9);
        assertTrue(seen.violations.isEmpty(), "no event, no VL");
        assertTrue(h.plugin.evidence().tail(alice.getUniqueId(), 1).get(0).contains("\"testmode\":true"));
        assertFalse(h.plugin.testMode().toggle(alice.getUniqueId()), "toggled off");
        // Turned on again so the quit below can show that leaving ends test mode.
        h.plugin.testMode().toggle(alice.getUniqueId());
        h.host.quit("Alice");
        assertFalse(h.plugin.testMode().isActive(alice.getUniqueId()));
    }

    @Test
    void shadowChecksKeepTheirOwnVlAndAlertFromTheirOwnBuffer() {
        // cancel is enabled here to show that shadow mode outweighs it.
        start(Map.of("checks.killaura-a.shadow", true, "checks.killaura-a.cancel", true));
        EntityDamageByEntityEvent e = null;
        for (int i = 0; i < 4; i++) {
            e = new EntityDamageByEntityEvent(alice, bob, DamageCause.ENTITY_ATTACK, 1.0);
            Bukkit.getPluginManager().callEvent(e);
        }
        assertFalse(e.isCancelled(), "a shadow check never cancels");
        assertEquals(0.0, data().suspicion, 1e-9);
        assertEquals(4.0, data().shadowVl.get("killaura-a"), 1e-9);
        assertEquals(4L, h.plugin.suspicion().shadowFlagCounts().get("killaura-a"));
        // One shadow notice appears, at the fourth flag.
        assertEquals(List.of("[shadow] Alice would fail killaura-a (x4, no action taken)\n  ↳ attacked PLAYER while asleep"),
                modLines("[shadow]"));
        // Lookup ignores case: the shipped shadow entry speed-b matches Speed-B.
        assertTrue(h.plugin.shadow().isShadow("Speed-B"), "the shipped list");
        // The all switch is read live from config and makes an unlisted check shadow too.
        h.plugin.getConfig().set("shadow-mode.all", true);
        assertTrue(h.plugin.shadow().isShadow("reach-a"));
    }

    @Test
    void setbacksSkipHighPingRepeatsWithinTheIntervalAndTheDisabledSwitch() {
        start(Map.of());
        SetbackManager sb = h.plugin.setbacks();
        Location ground = alice.getLocation().clone();
        // Lifts the player into the air so a setback has a ground spot to return her to.
        alice.moveTo(ground.clone().add(3, 5, 0));
        alice.setPing(300);
        assertFalse(sb.setback(alice, "t"), "ping over setbacks.max-ping");
        alice.setPing(50);
        // Clearing the last teleport time keeps the minimum interval from blocking this first
        // setback.
        data().lastTeleport = 0;
        assertTrue(sb.setback(alice, "t"));
        assertEquals(ground, alice.getLocation(), "the anchor stored at join");
        assertTrue(data().lastTeleport > 0, "the teleport handler ran");
        // The teleport forgot the anchor; the client's first move after it anchors again.
        Bukkit.getPluginManager().callEvent(new PlayerMoveEvent(alice, ground, ground.clone()));
        alice.moveTo(ground.clone().add(3, 5, 0));
        assertFalse(sb.setback(alice, "t"), "within setbacks.min-interval-ms");
        h.plugin.getConfig().set("setbacks.min-interval-ms", 0);
        h.plugin.getConfig().set("setbacks.enabled", false);
        // Even with the interval at zero, the disabled switch alone refuses the setback.
        assertFalse(sb.setback(alice, "t"));
        h.plugin.getConfig().set("setbacks.enabled", true);
        Location air = alice.getLocation().clone();
        // A move that starts in mid-air does not replace the anchor, so the setback still lands on
        // the ground spot.
        Bukkit.getPluginManager().callEvent(new PlayerMoveEvent(alice, air, air.clone().add(0.1, 0, 0)));
        assertTrue(sb.setback(alice, "t"));
        assertEquals(ground, alice.getLocation(), "a move from mid-air is no anchor");
    }
}
