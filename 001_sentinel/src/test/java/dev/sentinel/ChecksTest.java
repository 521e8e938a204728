/*
 * Runs every check through the plug-in's real listeners by feeding it synthetic moves, attacks,
 * block, book and sign events. checks() gives each check's name, a legitimate scenario, a cheat
 * scenario and optional config overrides. The parameterized test runs the legitimate scenario with
 * one player and needs no history entry for that check, then runs the cheat with a second player
 * and needs one. Helpers build the scenes (mobs, columns, ice, water, boats) at offsets from the
 * player's position. Other tests pin the registry's size and categories, a wall below y = 0, and a
 * bypass rider.
 */
package dev.sentinel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sentinel.models.PlayerProfile;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.vehicle.VehicleMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Every check through the real listeners: a legitimate sequence by one player leaves the check
 * silent, a cheat-like one by another flags it.
 */
class ChecksTest {

    /**
     * Scenarios may throw, so they can sleep for real time gaps or reach profile fields by
     * reflection.
     */
    interface Scenario { void run(Harness h, Player p) throws Exception; }

    @TempDir Path dir;

    /**
     * The table holds 27 checks, one short of the 28 that are registered.
     */
    static Stream<Arguments> checks() {
        return Stream.of(
            // ── combat ──
            check("KillAura", (h, p) -> h.attack(p, mob(p, 0, 2), 4),          // in front
                              (h, p) -> h.attack(p, mob(p, 0, -2), 4)),        // behind
            check("Reach", (h, p) -> { h.attack(p, mob(p, 0, 2.5), 4);
                                       h.attack(p, mob(p, 0, 3.2), 4); },             // 2.9 to its hitbox
                           (h, p) -> h.attack(p, mob(p, 0, 6), 4)),
            check("AutoClicker", (h, p) -> hits(h, p, mob(p, 0, 2), 3),
                                 (h, p) -> hits(h, p, mob(p, 0, 2), 20)),
            check("AimAssist", (h, p) -> hits(h, p, mob(p, 1.2, 2), 10),        // ~31° off
                               (h, p) -> hits(h, p, mob(p, 0, 2), 10)),        // dead centre
            check("TriggerBot", (h, p) -> { Entity m = mob(p, 0, 2); h.move(p, 0, 0, 0.01, true);
                                            // The legitimate hits come after one small move and a
                                            // 100 ms pause. In the cheat, each hit comes right
                                            // after a tiny move whose direction flips each time.
                                            Thread.sleep(100); hits(h, p, m, 8); },
                                (h, p) -> { Entity m = mob(p, 0, 2);
                                            for (int i = 0; i < 8; i++) { h.move(p, 0, 0, i % 2 == 0 ? 0.01 : -0.01, true); h.attack(p, m, 1); } }),
            check("Criticals", (h, p) -> { p.getAttribute(Attribute.ATTACK_DAMAGE).setBaseValue(6);    // an iron sword
                                           hits(h, p, mob(p, 0, 2), 3);                     // on the ground
                                           up(p, 2); h.move(p, 0, -0.2, 0, false);          // crits, falling
                                           for (int i = 0; i < 3; i++) h.attack(p, mob(p, 0, 2), 9); },
                               (h, p) -> hits(h, p, mob(p, 0, 2), 3)),
            check("Velocity", (h, p) -> { knock(h, p, 0.3); Thread.sleep(60); h.move(p, 0.25, 0, 0.25, true); },
                              (h, p) -> { knock(h, p, 0.3); Thread.sleep(60); h.move(p, 0.01, 0, 0.01, true); }),
            check("AntiKB", (h, p) -> { knock(h, p, 0.3); h.host.tick(1); },
                            (h, p) -> { knock(h, p, 0); h.host.tick(1); }),
            // ── movement ──
            check("Fly", ChecksTest::jump,
                         (h, p) -> { for (int i = 0; i < 5; i++) h.move(p, 0, 0.42, 0, false); }),
            check("Speed", (h, p) -> { for (int i = 0; i < 10; i++) h.move(p, 0, 0, 0.25, true);
                                       knock(h, p, 0.4); Thread.sleep(60);                   // knocked back
                                       for (int i = 0; i < 2; i++) h.move(p, 0.4, 0, 0.4, true);
                                       Thread.sleep(250); ice(p);                            // on ice, then on land
                                       for (int i = 0; i < 8; i++) h.move(p, 0, 0, 0.6, true);
                                       // Shifting one block in x steps off the ice strip, which is
                                       // one block wide, so the last walk is on plain ground right
                                       // after the ice.
                                       p.moveTo(p.getLocation().add(1, 0, 0)); walk(h, p, 3, true); },
                           (h, p) -> { for (int i = 0; i < 3; i++) h.move(p, 0, 0, 0.9, true); }),
            check("Timer", (h, p) -> timer(h, p, 20), (h, p) -> timer(h, p, 40)),
            check("NoFall", (h, p) -> fall(h, p, false), (h, p) -> fall(h, p, true)),
            check("AirJump", ChecksTest::jump,
                             (h, p) -> { h.move(p, 0, 0.42, 0, false); h.move(p, 0, 0.33, 0, false);
                                         h.move(p, 0, -0.08, 0, false); h.move(p, 0, 0.42, 0, false); }),
            check("Glide", (h, p) -> { up(p, 20); double v = 0; for (int i = 0; i < 10; i++) { v = (v - 0.08) * 0.98; h.move(p, 0, v, 0, false); } },
                           (h, p) -> { up(p, 20); for (int i = 0; i < 8; i++) h.move(p, 0, -0.05, 0, false); }),
            check("Spider", (h, p) -> { column(p, 0, 0, Material.LADDER); climb(h, p); },
                            (h, p) -> { column(p, 1, 0, Material.STONE); climb(h, p); }),
            check("Jesus", (h, p) -> { pond(p); p.moveTo(p.getLocation().add(0, -0.5, 0)); walk(h, p, 12, false); },
                           (h, p) -> { pond(p); walk(h, p, 12, false); }),
            check("ElytraFly", (h, p) -> { up(p, 30); p.setGliding(true); for (int i = 0; i < 10; i++) h.move(p, 1.0, -0.3, 0, false); },
                               (h, p) -> { up(p, 30); p.setGliding(true); for (int i = 0; i < 3; i++) h.move(p, 5.0, 0, 0, false); }),
            check("Step", (h, p) -> { walk(h, p, 2, true); for (int i = 0; i < 5; i++) h.move(p, 0, 0.5, 0.2, true); },
                          (h, p) -> { walk(h, p, 2, true); for (int i = 0; i < 5; i++) h.move(p, 0, 1.0, 0.2, true); }),
            // On ice, where Speed stands aside, so the burst reaches Blink.
            check("Blink", (h, p) -> { ice(p); h.move(p, 0, 0, 0.2, true); Thread.sleep(150); h.move(p, 0, 0, 0.2, true); },
                           (h, p) -> { ice(p); h.move(p, 0, 0, 0.2, true); Thread.sleep(150); h.move(p, 0, 0, 5, true); },
                           Map.of("checks.blink.min-gap-ms", 100)),
            check("BoatFly", (h, p) -> { pond(p); boat(h, p, 63.6, 0); },
                             (h, p) -> boat(h, p, 70, 0.1)),
            // ── world ──
            check("Nuker", (h, p) -> { for (int i = 1; i <= 3; i++) { h.call(new BlockBreakEvent(at(p, i, -1, 1), p)); h.host.tick(1); } },
                           (h, p) -> { for (int i = 1; i <= 3; i++) h.call(new BlockBreakEvent(at(p, i, -1, 1), p)); }),
            check("Scaffold", (h, p) -> { for (int i = 1; i <= 3; i++) { place(h, p, at(p, 0, 0, i), at(p, 0, -1, i));
                                              p.setOnGround(false);                 // now and then a jump-pillar
                                              place(h, p, at(p, 0, -1, 0), at(p, 1, -1, 0)); p.setOnGround(true); } },
                              (h, p) -> { p.moveTo(p.getLocation().add(0, 0.5, 0)); p.setOnGround(false);
                                          for (int i = 0; i < 3; i++) place(h, p, at(p, 0, -1, 0), at(p, 1, -1, 0)); }),
            check("FastBreak", (h, p) -> { p.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND_PICKAXE));
                                           Block b = at(p, 1, -1, 1); h.call(new BlockDamageEvent(p, b, p.getInventory().getItemInMainHand(), false));
                                           Thread.sleep(300); h.call(new BlockBreakEvent(b, p));
                                           Block g = at(p, 2, -1, 1); g.setType(Material.GLASS);  // 0.45 s by hand
                                           h.call(new BlockDamageEvent(p, g, new ItemStack(Material.AIR), false));
                                           Thread.sleep(500); h.call(new BlockBreakEvent(g, p)); },
                               (h, p) -> { Block b = at(p, 1, -1, 1); h.call(new BlockDamageEvent(p, b, new ItemStack(Material.AIR), false));
                                           h.call(new BlockBreakEvent(b, p)); }),
            check("FastPlace", (h, p) -> { place(h, p, at(p, 0, 0, 1), at(p, 0, -1, 1)); Thread.sleep(120); place(h, p, at(p, 1, 0, 1), at(p, 1, -1, 1)); },
                               (h, p) -> { place(h, p, at(p, 0, 0, 1), at(p, 0, -1, 1)); place(h, p, at(p, 1, 0, 1), at(p, 1, -1, 1)); }),
            check("AirPlace", (h, p) -> place(h, p, at(p, 0, 0, 2), at(p, 0, -1, 2)),
                              (h, p) -> place(h, p, at(p, 0, 2, 2), at(p, 0, 3, 2))),
            // ── exploit ──
            check("BookExploit", (h, p) -> book(h, p, "Notes", Collections.nCopies(2, "Hello there")),
                                 (h, p) -> book(h, p, "Notes", Collections.nCopies(101, "x"))),
            check("SignExploit", (h, p) -> sign(h, p, "Hello"), (h, p) -> sign(h, p, "W".repeat(200))));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("checks")
    void flagsCheatAndStaysQuietOnLegit(String check, Scenario legit, Scenario cheat, Map<String, Object> cfg) throws Exception {
        // Each run gets a fresh server, and the case's config overrides are applied at start.
        Harness h = Harness.start(dir, cfg);
        try {
            Player honest = h.join("Honest");
            legit.run(h, honest);
            assertFalse(flagged(h, honest, check), check + " flagged a legitimate sequence: " + h.profile(honest).getAllVL());
            honest.kickPlayer("");
            Player cheater = h.join("Cheater");
            cheater.moveTo(cheater.getLocation().add(16, 0, 0));     // away from blocks the legit run set
            cheat.run(h, cheater);
            assertTrue(flagged(h, cheater, check), check + " missed the cheat: " + h.profile(cheater).getAllVL());
        } finally {
            h.stop();
        }
    }

    @Test
    void registersAll28ChecksWithPacketValidationInert() {
        Harness h = Harness.start(dir);
        try {
            assertEquals(28, h.plugin.getCheckRegistry().size());
            assertTrue(h.printed("Registered 28 checks across 4 categories."));
            assertEquals("PacketValidation", h.plugin.getCheckRegistry().get("packetvalidation").getName());
            assertEquals(List.of(8L, 12L, 5L, 3L), Stream.of(dev.sentinel.api.Check.CheckCategory.values())
                    .map(c -> h.plugin.getCheckRegistry().all().stream().filter(k -> k.getCategory() == c).count()).toList());
        } finally {
            h.stop();
        }
    }

    /** Below y = 0 the eye row is still the one the eyes are in. */
    @Test
    void spiderSeesAWallBelowZero() {
        // The player drops 74 blocks, and a 3 × 3 × 4 space around them is cleared so that only
        // the built stone wall stands beside the climb.
        Harness h = Harness.start(dir);
        try {
            Player p = h.join("Caver");
            p.moveTo(p.getLocation().add(0, -74, 0));
            for (int x = -1; x <= 1; x++)
                for (int z = -1; z <= 1; z++) for (int y = 0; y < 4; y++) at(p, x, y, z).setType(Material.CAVE_AIR);
            column(p, 1, 0, Material.STONE);
            at(p, 1, 3, 0).setType(Material.CAVE_AIR);      // a wall three blocks high
            climb(h, p);
            assertTrue(flagged(h, p, "Spider"));
        } finally {
            h.stop();
        }
    }

    /** A bypass rider is not checked (the vehicle listener makes no bypass test of its own). */
    @Test
    void boatFlyHonoursBypassOfTheRider() {
        // With sentinelai.bypass, the same boat flight that flags the cheater in the table leaves
        // no BoatFly entry.
        Harness h = Harness.start(dir);
        try {
            Player p = h.join("Rider");
            p.setPermission("sentinelai.bypass", true);
            boat(h, p, 70, 0.1);
            assertFalse(flagged(h, p, "BoatFly"));
        } finally {
            h.stop();
        }
    }

    // ── helpers ──

    static Arguments check(String name, Scenario legit, Scenario cheat) {
        // Cases without their own config get an empty override map.
        return check(name, legit, cheat, Map.of());
    }

    static Arguments check(String name, Scenario legit, Scenario cheat, Map<String, Object> cfg) {
        return Arguments.of(name, legit, cheat, cfg);
    }

    /**
     * True when any recorded violation has exactly this check name, matched with case.
     */
    static boolean flagged(Harness h, Player p, String check) {
        return h.profile(p).getHistory().stream().anyMatch(e -> e.check().equals(check));
    }

    /**
     * Spawns the zombie dx and dz away from the player, at the height of the player's feet.
     */
    static Entity mob(Player p, double dx, double dz) {
        return p.getWorld().spawnEntity(p.getLocation().add(dx, 0, dz), EntityType.ZOMBIE);
    }

    /**
     * Offsets are taken from the player's block coordinates, so dy = -1 is the block under the
     * feet.
     */
    static Block at(Player p, int dx, int dy, int dz) {
        Location l = p.getLocation();
        return p.getWorld().getBlockAt(l.getBlockX() + dx, l.getBlockY() + dy, l.getBlockZ() + dz);
    }

    /**
     * Each hit deals 6 damage.
     */
    static void hits(Harness h, Player p, Entity victim, int n) {
        for (int i = 0; i < n; i++) h.attack(p, victim, 6);
    }

    /** A zombie hits the player; after the damage event the server sets its knockback, v on both horizontal axes. */
    static void knock(Harness h, Player p, double v) {
        // The zombie deals 2 damage first, so velocity is set after the damage event, as the
        // server would set it.
        h.attack(mob(p, 1, 1), p, 2);
        p.setVelocity(new Vector(v, 0.36, v));
        h.host.tick(1);
    }

    /** A vanilla jump: 0.42 up, then (dy - 0.08) * 0.98 a move, landing where it started. */
    static void jump(Harness h, Player p) {
        // Velocity starts at 0.42, then (0.42 - 0.08) * 0.98 = 0.3332, then 0.2481, and so on.
        // When the next step would reach ground level or below, a final grounded move closes the
        // remaining gap exactly.
        double ground = p.getLocation().getY(), v = 0.42;
        while (true) {
            double y = p.getLocation().getY();
            if (y + v <= ground) { h.move(p, 0, ground - y, 0.1, true); return; }
            h.move(p, 0, v, 0.1, false);
            v = (v - 0.08) * 0.98;
        }
    }

    /**
     * Every step is 0.2 along z.
     */
    static void walk(Harness h, Player p, int moves, boolean onGround) {
        for (int i = 0; i < moves; i++) h.move(p, 0, 0, 0.2, onGround);
    }

    /**
     * Teleports up and marks the player airborne, so the next move counts as a move in the air.
     */
    static void up(Player p, double dy) {
        p.moveTo(p.getLocation().add(0, dy, 0));
        p.setOnGround(false);
    }

    /** Nine rises of 0.1 (too small to count as a jump) beside the column. */
    static void climb(Harness h, Player p) {
        for (int i = 0; i < 9; i++) h.move(p, 0, 0.1, 0, false);
    }

    /**
     * Four blocks stacked from feet level upward, at offset dx, dz from the player.
     */
    static void column(Player p, int dx, int dz, Material m) {
        for (int y = 0; y < 4; y++) at(p, dx, y, dz).setType(m);
    }

    static void ice(Player p) {
        // A strip one block wide under the player, from one block behind to eight ahead along z.
        // It covers the eight 0.6 moves of the Speed scenario.
        for (int z = -1; z <= 8; z++) at(p, 0, -1, z).setType(Material.ICE);
    }

    /** Water one block deep under and around the player. */
    static void pond(Player p) {
        // Ten blocks along z from 3 behind to 6 ahead, enough for twelve walks of 0.2.
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 6; z++) at(p, x, -1, z).setType(Material.WATER);
    }

    /**
     * The step 1000 / movesPerSecond is integer division: 50 ms at 20 moves a second gives 180
     * entries in nine seconds, and 25 ms at 40 gives 360. The single real move afterwards makes
     * the check read that history.
     */
    static void timer(Harness h, Player p, int movesPerSecond) throws Exception {
        PlayerProfile pr = h.profile(p);
        Field join = PlayerProfile.class.getDeclaredField("joinTime");
        join.setAccessible(true);
        join.setLong(pr, System.currentTimeMillis() - 20_000);      // past the 12 s join immunity
        Field f = PlayerProfile.class.getDeclaredField("moveTimestamps");
        f.setAccessible(true);
        @SuppressWarnings("unchecked") Deque<Long> ts = (Deque<Long>) f.get(pr);
        long now = System.currentTimeMillis();
        for (long t = now - 9000; t < now; t += 1000 / movesPerSecond) ts.addLast(t);  // 9 s of earlier moves
        h.move(p, 0, 0, 0.1, true);
    }

    /** Five blocks of fall, then fall damage that arrives cancelled or not. */
    static void fall(Harness h, Player p, boolean damageCancelled) {
        up(p, 5);
        // Five drops of one block each, of which only the last move is grounded.
        for (int i = 0; i < 5; i++) h.move(p, 0, -1, 0, i == 4);
        EntityDamageEvent e = new EntityDamageEvent(p, EntityDamageEvent.DamageCause.FALL, 2);
        e.setCancelled(damageCancelled);
        h.call(e);
    }

    static void boat(Harness h, Player p, double y, double dy) {
        // The boat spawns at the player's x and z but at height y, with the player as its
        // passenger.
        Location start = p.getLocation();
        start.setY(y);
        Boat boat = (Boat) p.getWorld().spawnEntity(start, EntityType.BOAT);
        boat.addPassenger(p);
        for (int i = 0; i < 12; i++) {
            // The event fires before the boat moves, so its location during the event is still the
            // event's from.
            Location from = boat.getLocation(), to = from.clone().add(0.3, dy, 0);
            h.call(new VehicleMoveEvent(boat, from, to));
            boat.moveTo(to);
        }
    }

    static void place(Harness h, Player p, Block placed, Block against) {
        // The player holds stone in hand, and the final true lets the place go ahead.
        h.call(new BlockPlaceEvent(placed, placed.getState(), against, new ItemStack(Material.STONE), p, true));
    }

    static void book(Harness h, Player p, String title, List<String> pages) {
        // The book goes from empty to titled with the given pages, and the true marks the edit as
        // signing.
        BookMeta before = (BookMeta) ItemStack.newMeta(Material.WRITABLE_BOOK);
        BookMeta after = (BookMeta) ItemStack.newMeta(Material.WRITABLE_BOOK);
        after.setTitle(title);
        after.setPages(pages);
        h.call(new PlayerEditBookEvent(p, 0, before, after, true));
    }

    static void sign(Harness h, Player p, String line) {
        // Only the first line has text, and the sign is the block one ahead of the player at feet
        // level.
        h.call(new SignChangeEvent(at(p, 0, 0, 1), p, new String[] {line, "", "", ""}));
    }
}
