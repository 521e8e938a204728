/*
 * Uses helpers from the combat and movement check tests to cover rules that all checks share. It
 * checks which checks each tier registers and in which package, and that the bypass permission,
 * per-world disabling and the join grace suppress flags. It also checks that the per-check cancel
 * setting undoes the offending hit or move.
 */
package dev.sentinel.checks;

import static dev.sentinel.checks.CombatChecksTest.call;
import static dev.sentinel.checks.CombatChecksTest.flags;
import static dev.sentinel.checks.CombatChecksTest.place;
import static dev.sentinel.checks.CombatChecksTest.ready;
import static dev.sentinel.checks.MovementChecksTest.move;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sentinel.Harness;
import dev.sentinel.license.LicenseManager;
import dev.sentinel.util.CheckDescriptions;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the checks share: the free and paid sets, the exemption gates, and the cancel setting. */
class CheckRulesTest {

    @TempDir Path dir;

    @Test
    void freeModeRunsTheTenChecksAndProAddsThePlayerAndWorldOnesAllDescribedInTheirCategories() {
        Harness h = Harness.start(dir);
        try {
            // With no tier applied the FREE set runs: exactly these ten ids, each keyed to the
            // last segment of its class's package.
            assertEquals(Map.of("reach-a", "combat", "killaura-a", "combat", "killaura-b", "combat",
                    "autoclicker-a", "combat", "speed-a", "movement", "flight-a", "movement", "nofall-a", "movement",
                    "timer-a", "movement", "scaffold-a", "player", "fastbreak-a", "player"), pkgById(h));
            // Registering the PRO tier adds the paid checks to the same registry, so the map is
            // rebuilt before the paid ids are looked up.
            h.plugin.checks().registerAll(LicenseManager.Tier.PRO);
            Map<String, String> pkgById = pkgById(h);
            for (String id : ("autoarmor-a autocity-a autoeat-a autofish-a autointeract-a autorespawn-a automation-a "
                    + "blockreach-a burrow-a cheststealer-a fastplace-a fastsneak-a fastswap-a fastuse-a ghostblock-a "
                    + "illegalitems-a invcleaner-a inventorymove-a messageaura-a notebot-a nuker-a occlusion-a packetmine-a "
                    + "scaffold-b surround-a tower-a xcarry-a").split(" ")) {
                assertEquals("player", pkgById.get(id), id);
            }
            assertEquals("world", pkgById.get("freecam-a"));
            assertEquals("world", pkgById.get("xray-a"));
            // Every registered id, free or paid, must have a description entry.
            pkgById.keySet().forEach(id -> assertNotNull(CheckDescriptions.get(id), id));
        } finally {
            h.stop();
        }
    }

    @Test
    void bypassDisabledWorldsAndJoinGraceSilenceTheChecks() {
        // killaura-b is switched off in the world named world, the one both players stand in.
        Harness h = Harness.start(dir, Map.of("checks.killaura-b.disabled-worlds", List.of("world")));
        try {
            // ready ends the join and teleport grace, unlike the plain join used for Carol below.
            Player alice = ready(h, "Alice"), bob = ready(h, "Bob");
            alice.setPermission("sentinel.bypass", true);
            place(bob, 0, 5.5);
            for (int i = 0; i < 3; i++) hit(bob, alice);   // Alice stands 5 blocks behind Bob
            for (int i = 0; i < 3; i++) hit(alice, bob);
            assertEquals(0, flags(h, "killaura-b"), "disabled in this world");
            assertEquals(1, flags(h, "reach-a"), "only Bob's hits count");

            Player carol = h.join("Carol");                // still in the 5 s join grace
            // A jump followed by six level moves is the pattern that sets Alice back in the cancel
            // test, yet it raises nothing while Carol is still in her grace.
            move(carol, 0.2, 0.42, 0, false);
            for (int i = 0; i < 6; i++) move(carol, 0.2, 0, 0, false);
            assertEquals(0, flags(h, "flight-a"));
        } finally {
            h.stop();
        }
    }

    @Test
    void cancelSettingCancelsTheHitAndSetsTheMoveBack() {
        Harness h = Harness.start(dir, Map.of("checks.reach-a.cancel", true, "checks.flight-a.cancel", true));
        try {
            Player alice = ready(h, "Alice"), bob = ready(h, "Bob");
            place(bob, 0, 5.5);
            // At 4.7 blocks reach needs a second hit before it flags, so the first hit is allowed
            // and the second is cancelled within the same event call.
            assertFalse(hit(alice, bob).isCancelled(), "under the buffer");
            assertTrue(hit(alice, bob).isCancelled(), "flagged");

            // A grounded move marks the spot to return to; the jump and four level moves in the
            // air then trip flight-a.
            move(alice, 0.2, 0, 0, true);
            move(alice, 0.2, 0.42, 0, false);
            for (int i = 0; i < 4; i++) move(alice, 0.2, 0, 0, false);
            assertEquals(64.0, alice.getLocation().getY(), 1e-9, "back on the ground it left");
        } finally {
            h.stop();
        }
    }

    /**
     * Maps each check id to its package below dev.sentinel.checks; for example,
     * dev.sentinel.checks.combat gives combat. Collectors.toMap throws on a duplicate id.
     */
    private static Map<String, String> pkgById(Harness h) {
        return h.plugin.checks().getChecks().stream().collect(Collectors.toMap(
                Check::id, c -> c.getClass().getPackageName().substring("dev.sentinel.checks.".length())));
    }

    /**
     * Returns the event after dispatch so callers can read whether a listener cancelled it.
     */
    private static EntityDamageByEntityEvent hit(Player attacker, Player victim) {
        return call(new EntityDamageByEntityEvent(attacker, victim, DamageCause.ENTITY_ATTACK, 1.0));
    }
}
