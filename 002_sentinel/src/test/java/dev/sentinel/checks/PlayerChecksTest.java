/*
 * Drives the free player checks through a plug-in started by Harness, firing Bukkit events for
 * Alice and asserting either per-check flag counts or the item-use state kept in her PlayerData.
 * Each test gets a fresh Harness in its own temporary directory and stops it afterwards, so counts
 * start at zero every time. Private helpers build the place, dig and right-click events, and the
 * shared call, data, flags and ready helpers come from CombatChecksTest.
 */
package dev.sentinel.checks;

import static dev.sentinel.checks.CombatChecksTest.call;
import static dev.sentinel.checks.CombatChecksTest.data;
import static dev.sentinel.checks.CombatChecksTest.flags;
import static dev.sentinel.checks.CombatChecksTest.ready;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sentinel.Harness;
import dev.sentinel.core.PlayerData;

import io.papermc.paper.event.player.PlayerStopUsingItemEvent;

import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The free player checks and the two listeners every tier registers, in FREE mode. */
class PlayerChecksTest {

    @TempDir Path dir;
    Harness h;
    Player p;

    @BeforeEach
    void start() {
        h = Harness.start(dir);
        p = ready(h, "Alice");
    }

    @AfterEach
    void stop() { h.stop(); }

    @Test
    void scaffoldFlagsBridgingUnderFeetWhileLookingAhead() {
        Block under = p.getWorld().getBlockAt(0, 63, 0);
        // Pitch 80 is looking almost straight down, the way a player bridging by hand looks at the
        // block being placed under them, so three such places draw no flag.
        p.setRotation(0, 80);
        for (int i = 0; i < 3; i++) place(under);
        assertEquals(0, flags(h, "scaffold-a"), "looking 80° down");
        // At pitch 5 the check needs a run of three places before it flags: the first two give
        // nothing, and the third gives one flag.
        p.setRotation(0, 5);
        place(under);
        place(under);
        assertEquals(0, flags(h, "scaffold-a"));
        place(under);
        assertEquals(1, flags(h, "scaffold-a"), "third place under the feet looking 5° down");
    }

    @Test
    void fastBreakFlagsBreakingStoneByHandBeforeItsMiningTime() {
        Block stone = p.getWorld().getBlockAt(0, 63, 1);
        dig(stone);
        // Each blockDamage value is an array whose first slot is treated as the dig start time in
        // milliseconds. Moving it back 2000 ms, instead of sleeping, makes the break read as 2 s
        // after the dig began, which is past the lenient bound.
        data(h, p).blockDamage.values().forEach(s -> s[0] -= 2000);   // 2.25 s by hand, 1.8 s with leniency
        call(new BlockBreakEvent(stone, p));
        assertEquals(0, flags(h, "fastbreak-a"), "broken after 2 s");
        // A fresh dig stores a new start time of now, so the break that follows comes almost at
        // once, far under the mining time.
        dig(stone);
        call(new BlockBreakEvent(stone, p));
        assertEquals(1, flags(h, "fastbreak-a"), "broken at once");
    }

    @Test
    void itemUseTrackerFollowsUsesThatCanStart() {
        PlayerData d = data(h, p);
        use(Material.COOKED_BEEF);
        assertFalse(d.usingItem, "a full player cannot eat beef");
        use(Material.GOLDEN_APPLE);
        assertTrue(d.usingItem && d.itemUseType == Material.GOLDEN_APPLE);
        // Moving from hotbar slot 0 to slot 1 has to clear the use that the golden apple started.
        call(new PlayerItemHeldEvent(p, 0, 1));
        assertFalse(d.usingItem, "slot change ends it");
        use(Material.SHIELD);
        assertTrue(d.usingItem);
        call(new PlayerStopUsingItemEvent(p, new ItemStack(Material.SHIELD), 10));
        assertFalse(d.usingItem, "released");
        use(Material.STONE);
        assertFalse(d.usingItem, "stone is not used");
    }

    @Test
    void autoReconnectWatchRecordsOnlyAQuickRejoin() {
        // Bob joins and stays online while Alice quits and rejoins at once. Only Alice's UUID
        // therefore gets a fast-reconnect entry, and p still gives her UUID after the rejoin.
        h.join("Bob");
        h.host.quit("Alice");
        h.join("Alice");
        assertEquals(1, h.plugin.bans().history(p.getUniqueId(), "fast-reconnect"));
        assertEquals(0, h.plugin.bans().history(h.host.server().getPlayerExact("Bob").getUniqueId(), "fast-reconnect"));
    }

    private void place(Block b) {
        // The placed block is against its neighbour at z + 1, and canBuild is true, so nothing
        // else stops the place.
        call(new BlockPlaceEvent(b, b.getState(), b.getRelative(0, 0, 1), new ItemStack(Material.STONE), p, true));
    }

    private void dig(Block b) {
        // An empty hand (AIR) and instaBreak false mean the break is timed against the bare-hand
        // mining time.
        call(new BlockDamageEvent(p, b, new ItemStack(Material.AIR), false));
    }

    private void use(Material m) {
        // A right click into the air, with no clicked block and no face, holding the given item.
        call(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, new ItemStack(m), null, null));
    }
}
