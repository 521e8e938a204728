/*
 * Drives the world checks through the harness with the PRO tier registered. The freecam check is
 * fed direct sample calls and rotation changes, and the x-ray check is fed block-damage and
 * block-break events. Each test starts a fresh harness with two ready players and stops it
 * afterwards. Flags are counted by adding the normal and shadow flag counts for a check id, so a
 * flag counts whichever way the check reports it.
 */
package dev.sentinel.checks.world;

import static dev.sentinel.checks.CombatChecksTest.call;
import static dev.sentinel.checks.CombatChecksTest.data;
import static dev.sentinel.checks.CombatChecksTest.ready;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sentinel.Harness;
import dev.sentinel.core.PlayerData;
import dev.sentinel.license.LicenseManager;

import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The world checks behind the gate (Tier.PRO, default settings). */
class WorldChecksTest {

    @TempDir Path dir;
    Harness h;
    Player alice, bob;

    @BeforeEach
    void start() {
        h = Harness.start(dir);
        h.plugin.checks().registerAll(LicenseManager.Tier.PRO);
        alice = ready(h, "Alice");
        bob = ready(h, "Bob");
    }

    @AfterEach
    void stop() { h.stop(); }

    @Test
    void freecamFlagsRepeatedUnexplainedFreezeThenResumeEpisodes() {
        // Fetches the registered FreecamA instance so the test can call sample directly.
        // orElseThrow fails the test if PRO registration did not add it.
        FreecamA f = (FreecamA) h.plugin.checks().getChecks().stream().filter(c -> c instanceof FreecamA).findFirst().orElseThrow();
        f.sample(alice, 10);
        freeze(f, 7, false);
        freeze(f, 7, false);
        freeze(f, 7, true);
        freeze(f, 3, false);
        assertEquals(0, flags("freecam-a"), "two episodes; a dig explains one freeze, another is too short");
        // One more unexplained seven-sample freeze, after the earlier episodes, is what takes the
        // count from zero to one.
        freeze(f, 7, false);
        assertEquals(1, flags("freecam-a"));
    }

    @Test
    void xrayFlagsSealedOreMiningAtMostOncePerCooldownAndNeverPunishesAlone() {
        for (int i = 0; i < 12; i++) mine(bob, i, 5, false);
        assertEquals(0, flags("xray-a"), "ores open to the sky");
        for (int i = 0; i < 12; i++) mine(alice, i, 1, true);
        assertEquals(1, flags("xray-a"), "twelve ores reached only by her own digging");
        // Twenty-eight more sealed ores in the same run still leave a single flag. The checkVl of
        // 1.0 below confirms that this one flag is all the violation level she got.
        for (int i = 12; i < 40; i++) mine(alice, i, 1, true);
        assertEquals(1, flags("xray-a"), "cooldown");
        PlayerData d = data(h, alice);
        assertEquals(1.0, d.checkVl.get("xray-a"));
        // The flag must neither take her offline nor push suspicion to 55.
        assertTrue(alice.isOnline() && d.suspicion < 55, "suspicion " + d.suspicion);
    }

    /** samples still samples, then a turn and one more sample; explained: a dig start midway. */
    private void freeze(FreecamA f, int samples, boolean explained) {
        for (int i = 0; i < samples; i++) {
            f.sample(alice, 10);
            // The dig lands on the fourth sample (i == 3), so only freezes of at least four
            // samples can be explained. The three-sample freeze never reaches it.
            if (explained && i == 3) dig(alice, alice.getWorld().getBlockAt(0, 63, 1));
        }
        // Turning yaw by five degrees ends the run of unchanged samples, and the sample after it
        // is taken with the new view.
        alice.setRotation(alice.getLocation().getYaw() + 5, 0);
        f.sample(alice, 10);
    }

    /** Stands on a diamond ore at (x, 63, z) and breaks it; sealed: the cell she stands in was dug by her. */
    private void mine(Player p, int x, int z, boolean sealed) {
        Block ore = p.getWorld().getBlockAt(x, 63, z);
        ore.setType(Material.DIAMOND_ORE);
        // Yaw is x * 7 mod 360, so each ore gets its own view (x = 3 gives 21), with pitch 80
        // looking steeply down.
        p.moveTo(new Location(p.getWorld(), x + 0.5, 64, z + 0.5, x * 7 % 360, 80));
        if (sealed) dig(p, ore.getRelative(0, 1, 0));
        h.host.tick(1);
        call(new BlockBreakEvent(ore, p));
    }

    private static void dig(Player p, Block b) {
        // A damage event with an empty hand and instant-break false marks the start of digging
        // that block.
        call(new BlockDamageEvent(p, b, new ItemStack(Material.AIR), false));
    }

    private long flags(String id) {
        // Each map defaults to 0 when the id never flagged, so an unflagged check sums to 0.
        return h.plugin.suspicion().flagCounts().getOrDefault(id, 0L) + h.plugin.suspicion().shadowFlagCounts().getOrDefault(id, 0L);
    }
}
