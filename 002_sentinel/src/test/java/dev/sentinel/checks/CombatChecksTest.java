/*
 * Each test gets a fresh harness with Alice and Bob joined, both past their join grace, and Bob
 * 2.5 blocks in front of Alice. Tests fire Bukkit events as the server would and count flags
 * through the plug-in's suspicion tracker. The static helpers ready, place, data, flags and call
 * are shared with the other check tests.
 */
package dev.sentinel.checks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.sentinel.Harness;
import dev.sentinel.core.PlayerData;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The free combat checks, in FREE mode: Alice attacks Bob, who stands in front of her (she looks along +z). */
public class CombatChecksTest {

    @TempDir Path dir;
    Harness h;
    Player alice, bob;

    @BeforeEach
    void start() {
        h = Harness.start(dir);
        alice = ready(h, "Alice");
        bob = ready(h, "Bob");
        // Bob stands 2.5 blocks ahead of the spawn, about 2 blocks from Alice to his hitbox.
        place(bob, 0, 2.5);
    }

    @AfterEach
    void stop() { h.stop(); }

    @Test
    void reachFlagsRepeatedHitsBeyondArmLength() {
        hit(); hit();
        assertEquals(0, flags(h, "reach-a"), "2 blocks to Bob's hitbox");
        place(bob, 0, 5.5);
        hit(); hit();
        assertEquals(1, flags(h, "reach-a"), "4.7 blocks, twice");
    }

    @Test
    void killAuraAFlagsHitsWhileAsleepOrMidBite() {
        alice.setFoodLevel(10);
        call(new PlayerInteractEvent(alice, Action.RIGHT_CLICK_AIR, new ItemStack(Material.COOKED_BEEF), null, null));
        // Moving the recorded start back 500 ms makes the eating half a second old when the hit
        // lands.
        data(h, alice).itemUseStart -= 500;
        hit();
        assertEquals(1, flags(h, "killaura-a"), "half a second into eating");
        // Finishing the item ends the eating state, so the next hit adds no flag.
        call(new PlayerItemConsumeEvent(alice, new ItemStack(Material.COOKED_BEEF)));
        hit();
        assertEquals(1, flags(h, "killaura-a"), "done eating");
        // Sleeping is the second state in which a hit flags killaura-a.
        alice.setSleeping(true);
        hit();
        assertEquals(2, flags(h, "killaura-a"), "asleep");
    }

    @Test
    void killAuraBFlagsRepeatedHitsBehindTheLookDirection() {
        hit(); hit();
        // Bob moves 2 blocks behind Alice, who still faces +z.
        place(bob, 0, -2);
        hit();
        assertEquals(0, flags(h, "killaura-b"), "in front, then one hit behind");
        hit();
        assertEquals(1, flags(h, "killaura-b"), "a second hit behind");
    }

    @Test
    void autoClickerFlagsRateAndMachineSteadyGapsButNotDigging() {
        // Sixteen swings within one second stay within the limit; the seventeenth exceeds it.
        for (int i = 0; i < 16; i++) swing();
        assertEquals(0, flags(h, "autoclicker-a"), "16 a second is the limit");
        swing();
        assertEquals(1, flags(h, "autoclicker-a"), "17 a second");

        // Nineteen seeded clicks plus this swing make 20. The gaps alternate between 70 and 130
        // ms, averaging 100 ms but varying, so no new flag.
        seedClicks(new long[]{70, 130});
        swing();
        assertEquals(1, flags(h, "autoclicker-a"), "20 clicks, gaps 70/130 ms");
        // The same 20 clicks with every gap exactly 100 ms are too regular and add a flag.
        seedClicks(new long[]{100});
        swing();
        assertEquals(2, flags(h, "autoclicker-a"), "20 clicks, every gap 100 ms");

        // Damaging a block marks Alice as digging, so the 30 swings that follow are not counted as
        // clicks.
        call(new BlockDamageEvent(alice, alice.getWorld().getBlockAt(0, 63, 1), new ItemStack(Material.AIR), false));
        for (int i = 0; i < 30; i++) swing();
        assertEquals(2, flags(h, "autoclicker-a"), "swings while digging are no clicks");
    }

    /** 19 past clicks ending 100 ms ago, gaps taken in turn from {@code gaps}. */
    private void seedClicks(long[] gaps) {
        PlayerData d = data(h, alice);
        d.clickTimes.clear();
        long t = System.currentTimeMillis() - 100;
        // i is incremented before the gap is chosen, so {70, 130} steps back 130, then 70, and so
        // on. addFirst puts each older time at the front, leaving the deque ordered oldest to
        // newest.
        for (int i = 0; i < 19; i++, t -= gaps[i % gaps.length]) d.clickTimes.addFirst(t);
    }

    private void hit() { call(new EntityDamageByEntityEvent(alice, bob, DamageCause.ENTITY_ATTACK, 1.0)); }

    private void swing() { call(new PlayerAnimationEvent(alice, PlayerAnimationType.ARM_SWING)); }

    /** Puts p at (dx, dz) from the spawn, facing +z. */
    static void place(Player p, double dx, double dz) {
        // Only the position is offset; the facing comes from the spawn location, which add leaves
        // unchanged.
        p.moveTo(p.getWorld().getSpawnLocation().add(dx, 0, dz));
    }

    /** Joins a player and ends the join/teleport grace the movement checks give. */
    public static Player ready(Harness h, String name) {
        Player p = h.join(name);
        PlayerData d = data(h, p);
        // Zeroing both times puts them far in the past, so the time-based graces have long
        // expired.
        d.joinTime = 0;
        d.lastTeleport = 0;
        return p;
    }

    public static PlayerData data(Harness h, Player p) { return h.plugin.playerData().get(p); }

    /**
     * Total flags per check id since start, or 0 if the check never flagged.
     */
    static long flags(Harness h, String id) { return h.plugin.suspicion().flagCounts().getOrDefault(id, 0L); }

    /**
     * Dispatch is synchronous, so every listener has run, and any cancellation is set, by the time
     * the event is returned.
     */
    public static <E extends Event> E call(E e) {
        Bukkit.getPluginManager().callEvent(e);
        return e;
    }
}
