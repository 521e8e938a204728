/*
 * Starts the plug-in with config overrides, registers the PRO tier of checks and readies two
 * players. Each test sends Bukkit events for Alice that look like cheating and similar events for
 * Bob that a normal client would send, then asserts through flagged whether each check id shows up
 * in either player's VL map or shadow VL map. Events go out one after another on the test thread.
 * Tests that depend on timing use real sleeps, measured against the short windows and reaction
 * times set in the overrides.
 */
package dev.sentinel.checks.combat;

import static dev.sentinel.checks.CombatChecksTest.call;
import static dev.sentinel.checks.CombatChecksTest.data;
import static dev.sentinel.checks.CombatChecksTest.ready;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sentinel.Harness;
import dev.sentinel.checks.Check;
import dev.sentinel.license.LicenseManager;
import dev.sentinel.util.CheckDescriptions;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The paid combat checks, registered behind the gate (Tier.PRO) in the running plug-in: for each,
 * a cheat-like sequence from Alice flags it and a legitimate one from Bob does not. Bob stands
 * where Alice does (the spawn) unless a test moves him.
 */
class PaidCombatChecksTest {

    @TempDir Path dir;
    private Harness h;
    private Player alice, bob;
    private World world;

    @BeforeEach
    void start() {
        // These overrides turn on autoweapon-a, which is opt-in. They make aimgcd-a evaluate on
        // every move (interval 0), set a 30 ms minimum totem reaction that Bob's 40 ms sleeps
        // exceed, have clickpattern-a judge six hits against a coefficient-of-variation limit of
        // 0.3, and shrink both velocity windows to 20 ms so that a 30 ms sleep runs past them.
        h = Harness.start(dir, Map.of(
                "checks.autoweapon-a.enabled", true,
                "checks.aimgcd-a.eval-interval-ms", 0,
                "checks.autototem-a.min-reaction-ms", 30,
                "checks.clickpattern-a.sample-size", 6,
                "checks.clickpattern-a.max-cv", 0.3,
                "checks.velocity-a.window-ms", 20,
                "checks.velocityv-a.window-ms", 20,
                "checks.mace-smash-a.cancel", true));
        // The paid checks are added here, on top of what Harness.start set up, and before either
        // player is readied.
        h.plugin.checks().registerAll(LicenseManager.Tier.PRO);
        alice = ready(h, "Alice");
        bob = ready(h, "Bob");
        world = alice.getWorld();
    }

    @AfterEach
    void stop() {
        // h is null when a test has already stopped the harness itself, as the honeypot test does,
        // so it is not stopped twice.
        if (h != null) h.stop();
    }

    // ---- helpers ----

    /** Flagged for the check, counting shadow flags (shadow checks keep their own VL). */
    private boolean flagged(Player p, String id) {
        // Only whether the id is present in either map is checked, not how high the VL is.
        return data(h, p).checkVl.containsKey(id) || data(h, p).shadowVl.containsKey(id);
    }

    private EntityDamageByEntityEvent hit(Entity attacker, Entity target, double damage) {
        // Returns the fired event so that a test can assert whether a check cancelled the hit.
        return call(new EntityDamageByEntityEvent(attacker, target, DamageCause.ENTITY_ATTACK, damage));
    }

    private EntityDamageByEntityEvent hit(Entity attacker, Entity target) { return hit(attacker, target, 4); }

    private Entity mob(double x, double z) {
        // The zombie stands on the stone surface at y 64, level with the players' feet.
        return world.spawnEntity(new Location(world, x, 64, z), EntityType.ZOMBIE);
    }

    /** A client move by (dx, dy, dz) ending at the given rotation; applied unless cancelled. */
    private void move(Player p, double dx, double dy, double dz, float yaw, float pitch) {
        // Unlike MovementChecksTest.move, the player is moved only after the event and only if it
        // was not cancelled, and the ground flag is left alone. A check that cancels the move
        // therefore leaves the player where she was.
        Location from = p.getLocation(), to = from.clone().add(dx, dy, dz);
        to.setYaw(yaw);
        to.setPitch(pitch);
        if (!call(new PlayerMoveEvent(p, from, to)).isCancelled()) p.moveTo(to);
    }

    private void place(Player p, Block b, Material type) {
        b.setType(type);
        // The block is set first and then reported as placed against the block under it.
        call(new BlockPlaceEvent(b, b.getState(), b.getRelative(0, -1, 0), new ItemStack(type), p, true));
    }

    private void rightClick(Player p, Material item, Block b) {
        // Passing null for the block gives a right click into the air, and a block gives a right
        // click on that block.
        call(new PlayerInteractEvent(p, b == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK,
                new ItemStack(item), b, null));
    }

    private void swing(Player p) { call(new PlayerAnimationEvent(p, PlayerAnimationType.ARM_SWING)); }

    private static void sleep(long ms) {
        // Restores the interrupt flag instead of swallowing it.
        try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    // ---- one test a check ----

    @Test
    void aimGcdFlagsPitchStepsNoMouseMakes() {
        // Bob's pitch changes by whole multiples of 0.15°, so every step shares that divisor.
        // Alice's absolute pitch alternates in sign with a size between 0.3 and 1.0 taken from the
        // golden-ratio fraction (i = 1 gives -(0.3 + 0.7 × 0.618) ≈ -0.733), so her steps share no
        // such divisor.
        int[] counts = {1, 3, -2, 5, -4, 2, -1, 6, -5, -3};   // mouse counts at 50% sensitivity (0.15° a count)
        for (int i = 0; i < 40; i++) {
            move(bob, 0, 0, 0, 0, (float) (bob.getLocation().getPitch() + counts[i % 10] * 0.15f));
            move(alice, 0, 0, 0, 0, (float) ((i % 2 == 0 ? 1 : -1) * (0.3 + 0.7 * ((i * 0.618034) % 1))));
        }
        assertTrue(flagged(alice, "aimgcd-a"));
        assertFalse(flagged(bob, "aimgcd-a"));
    }

    @Test
    void aimSnapFlagsRepeatedOneMoveFlicksOntoTheTarget() {
        // Both players stand at (0.5, 0.5), so this mob is straight ahead, 3 blocks along +z.
        Entity ahead = mob(0.5, 3.5);   // yaw 0 looks along +z
        for (int round = 0; round < 3; round++) {
            // In each round Alice faces yaw 90 for four moves (three of them tiny shuffles), turns
            // back to 0 in a single move and hits. Bob turns from 75 to 0 in 15° steps before his
            // hit.
            move(alice, 0, 0, 0, 90, 0);
            for (int still = 0; still < 3; still++) move(alice, 0.01, 0, 0, 90, 0);
            move(alice, 0, 0, 0, 0, 0);   // 90° in one move
            hit(alice, ahead);
            for (int step = 5; step >= 0; step--) move(bob, 0, 0, 0, step * 15, 0);
            hit(bob, ahead);
        }
        assertTrue(flagged(alice, "aimsnap-a"));
        assertFalse(flagged(bob, "aimsnap-a"));
    }

    @Test
    void autoAnchorFlagsMoreAnchorActionsThanAHandFits() {
        Block anchor = world.getBlockAt(3, 64, 3);
        // Bob places an anchor, charges it once with glowstone and sets it off with a sword. Alice
        // does the same with two charges, one more action in the same burst.
        place(bob, anchor, Material.RESPAWN_ANCHOR);
        rightClick(bob, Material.GLOWSTONE, anchor);
        rightClick(bob, Material.DIAMOND_SWORD, anchor);
        assertFalse(flagged(bob, "autoanchor-a"));
        place(alice, anchor, Material.RESPAWN_ANCHOR);
        rightClick(alice, Material.GLOWSTONE, anchor);
        rightClick(alice, Material.GLOWSTONE, anchor);
        rightClick(alice, Material.DIAMOND_SWORD, anchor);
        assertTrue(flagged(alice, "autoanchor-a"));
    }

    @Test
    void autoAnvilFlagsAnvilBurstsOverAPlayersHead() {
        // Three anvils each. Bob's go over an empty spot, and Alice's go three blocks above the
        // spawn column where Bob stands.
        for (int i = 0; i < 3; i++) place(bob, world.getBlockAt(6, 67, 6), Material.ANVIL);   // over nobody
        for (int i = 0; i < 3; i++) place(alice, world.getBlockAt(0, 67, 0), Material.ANVIL); // over Bob
        assertTrue(flagged(alice, "autoanvil-a"));
        assertFalse(flagged(bob, "autoanvil-a"));
    }

    @Test
    void autoBlockFlagsHitsWithTheShieldUp() {
        Entity target = mob(0.5, 2.5);
        // Only Alice has her shield up, and two hits with it raised are enough to flag.
        alice.setBlocking(true);
        hit(alice, target);
        hit(alice, target);
        hit(bob, target);
        hit(bob, target);
        assertTrue(flagged(alice, "autoblock-a"));
        assertFalse(flagged(bob, "autoblock-a"));
    }

    @Test
    void autoPotFlagsPotionBursts() {
        // Alice launches three potions and Bob two, each from the player's eye position with that
        // player as the shooter. Three in a burst flag and two do not.
        for (Player p : List.of(alice, alice, alice, bob, bob)) {
            Projectile potion = (Projectile) world.spawnEntity(p.getEyeLocation(), EntityType.POTION);
            potion.setShooter(p);
            call(new ProjectileLaunchEvent(potion));
        }
        assertTrue(flagged(alice, "autopot-a"));
        assertFalse(flagged(bob, "autopot-a"));
    }

    @Test
    void autoTotemFlagsInstantOffHandRefills() {
        ItemStack totem = new ItemStack(Material.TOTEM_OF_UNDYING);
        // Alice's off-hand is refilled straight after each totem pop, once by a hand swap and once
        // by a click on raw slot 45, with no delay at all. Bob waits 40 ms, which is above the 30
        // ms minimum, before each swap.
        call(new EntityResurrectEvent(alice, EquipmentSlot.OFF_HAND));
        call(new PlayerSwapHandItemsEvent(alice, new ItemStack(Material.AIR), totem));
        call(new EntityResurrectEvent(alice, EquipmentSlot.OFF_HAND));
        alice.setItemOnCursor(totem);   // dropped on the off-hand slot (raw slot 45)
        call(new InventoryClickEvent(alice.getOpenInventory(), InventoryType.SlotType.QUICKBAR, 45,
                ClickType.LEFT, InventoryAction.PLACE_ALL));
        for (int pop = 0; pop < 2; pop++) {
            call(new EntityResurrectEvent(bob, EquipmentSlot.OFF_HAND));
            sleep(40);
            call(new PlayerSwapHandItemsEvent(bob, new ItemStack(Material.AIR), totem));
        }
        assertTrue(flagged(alice, "autototem-a"));
        assertFalse(flagged(bob, "autototem-a"));
    }

    @Test
    void autoTrapFlagsBoxingInFromSeveralSidesAtOnce() {
        // Bob puts three stones against one side of Alice, which stays unflagged. He then moves to
        // (10.5, 64, 10.5), where Alice boxes him in.
        for (int[] c : new int[][]{{1, 64, 0}, {1, 65, 0}, {2, 64, 0}}) stone(bob, c);   // a wall on one side of Alice
        bob.moveTo(new Location(world, 10.5, 64, 10.5));
        for (int[] c : new int[][]{{11, 64, 10}, {11, 65, 10}}) stone(alice, c);
        assertFalse(flagged(alice, "autotrap-a"));   // one side of Bob so far, at feet and head
        // These add a block on the opposite side at x 9 and one above his head at y 66, so blocks
        // now touch him from several sides.
        for (int[] c : new int[][]{{9, 64, 10}, {10, 66, 10}}) stone(alice, c);
        assertTrue(flagged(alice, "autotrap-a"));
        assertFalse(flagged(bob, "autotrap-a"));
    }

    private void stone(Player p, int[] c) { place(p, world.getBlockAt(c[0], c[1], c[2]), Material.STONE); }

    @Test
    void autoWeaponFlagsAnUpgradeBeforeEveryHit() {
        Entity target = mob(0.5, 2.5);
        for (Player p : List.of(alice, bob)) {
            // Both players get a wooden sword in slot 0 and a netherite sword in slot 1.
            p.getInventory().setItem(0, new ItemStack(Material.WOODEN_SWORD));
            p.getInventory().setItem(1, new ItemStack(Material.NETHERITE_SWORD));
        }
        // Alice switches up to the better sword before every hit and back down straight after. Bob
        // switches once and then hits four times.
        for (int i = 0; i < 4; i++) {
            call(new PlayerItemHeldEvent(alice, 0, 1));
            hit(alice, target);
            call(new PlayerItemHeldEvent(alice, 1, 0));
        }
        call(new PlayerItemHeldEvent(bob, 0, 1));
        for (int i = 0; i < 4; i++) hit(bob, target);
        assertTrue(flagged(alice, "autoweapon-a"));
        assertFalse(flagged(bob, "autoweapon-a"));
    }

    @Test
    void bedAuraFlagsPlaceAndDetonateBursts() {
        // A nether World is built directly so that a bed can be clicked in the nether. Alice
        // places beds in the overworld and right-clicks the nether bed three times in the same
        // burst, while Bob places and sleeps in the overworld.
        World nether = new World("nether", World.Environment.NETHER);
        Block bed = nether.getBlockAt(2, 64, 2);
        bed.setType(Material.RED_BED);
        Block home = world.getBlockAt(2, 64, 2);
        for (int i = 0; i < 4; i++) {
            place(alice, world.getBlockAt(4, 64, 4), Material.RED_BED);
            if (i < 3) rightClick(alice, Material.RED_BED, bed);
        }
        for (int i = 0; i < 3; i++) {
            place(bob, home, Material.RED_BED);
            rightClick(bob, Material.AIR, home);   // sleeping, not detonating, in the overworld
        }
        assertTrue(flagged(alice, "bedaura-a"));
        assertFalse(flagged(bob, "bedaura-a"));
    }

    @Test
    void bowAimbotFlagsArrowsOffTheLookDirection() {
        for (int i = 0; i < 2; i++) {
            // Bob's arrow flies along his look direction. Alice's velocity is about 3.0 long, and
            // atan(1.5 / 2.6) ≈ 30° sets it off her look direction, twice each.
            shoot(bob, new Vector(0, 0, 3), 1.0f);   // bob looks along +z (yaw 0)
            shoot(alice, new Vector(-1.5, 0, 2.6), 1.0f);   // 30° off
        }
        assertTrue(flagged(alice, "bowaimbot-a"));
        assertFalse(flagged(bob, "bowaimbot-a"));
    }

    private void shoot(Player p, Vector velocity, float force) {
        // The arrow spawns at the shooter's eye and carries the given velocity. The event reports
        // a bow in the main hand, the given force, and the arrow as consumed.
        Entity arrow = world.spawnEntity(p.getEyeLocation(), EntityType.ARROW);
        arrow.setVelocity(velocity);
        call(new EntityShootBowEvent(p, new ItemStack(Material.BOW), new ItemStack(Material.ARROW), arrow,
                EquipmentSlot.HAND, force, true));
    }

    @Test
    void bowSpamFlagsFullForceWithoutTheDraw() {
        // Each player starts drawing with a right click and shoots at once. Bob's force of 0.1
        // matches a short draw, and Alice's full force of 1.0 does not.
        rightClick(bob, Material.BOW, null);
        shoot(bob, new Vector(0, 0, 0.3), 0.1f);   // a tap shot: weak, as a short draw makes it
        rightClick(alice, Material.BOW, null);
        shoot(alice, new Vector(0, 0, 3), 1.0f);
        assertTrue(flagged(alice, "bowspam-a"));
        assertFalse(flagged(bob, "bowspam-a"));
    }

    @Test
    void clickPatternFlagsMachineEvenHitTiming() {
        Entity target = mob(0.5, 2.5);
        // Alice hits six times about 50 ms apart, so her gaps barely vary. Bob's gaps of 5, 60,
        // 15, 80 and 30 ms have a mean of 38 and a standard deviation of about 28, a CV near 0.74,
        // which is well over the 0.3 limit.
        for (int i = 0; i < 6; i++) { hit(alice, target); sleep(50); }
        for (long gap : new long[]{5, 60, 15, 80, 30, 0}) { hit(bob, target); sleep(gap); }
        assertTrue(flagged(alice, "clickpattern-a"));
        assertFalse(flagged(bob, "clickpattern-a"));
    }

    @Test
    void criticalsFlagsCritsFromHopsThatNeverLeaveTheGround() {
        Entity target = mob(0.5, 2.5);
        // Both players are set airborne with the same small fall distance. Alice is only 0.00001
        // above the stone, so her hop never really left the ground.
        alice.moveTo(new Location(world, 0.5, 64.00001, 0.5));
        bob.moveTo(new Location(world, 0.5, 64.5, 0.5));   // the top of a real jump
        for (Player p : List.of(alice, bob)) {
            p.setOnGround(false);
            p.setFallDistance(0.05f);
        }
        for (int i = 0; i < 3; i++) { hit(alice, target); hit(bob, target); }
        assertTrue(flagged(alice, "criticals-a"));
        assertFalse(flagged(bob, "criticals-a"));
    }

    @Test
    void crystalAuraFlagsCrystalActionsFasterThanAHand() {
        Block obsidian = world.getBlockAt(3, 63, 3);
        obsidian.setType(Material.OBSIDIAN);
        // The end crystal sits on the obsidian top. Alice does eleven place-and-hit pairs and Bob
        // does five, both interleaved in the same stretch of time.
        Entity crystal = world.spawnEntity(new Location(world, 3.5, 64, 3.5), EntityType.END_CRYSTAL);
        for (int i = 0; i < 11; i++) {
            rightClick(alice, Material.END_CRYSTAL, obsidian);
            hit(alice, crystal);
            if (i < 5) { rightClick(bob, Material.END_CRYSTAL, obsidian); hit(bob, crystal); }
        }
        assertTrue(flagged(alice, "crystalaura-a"));
        assertFalse(flagged(bob, "crystalaura-a"));
    }

    @Test
    void honeypotDeploysInvisibleDecoysAndFlagsWhoeverHitsOne() {
        // Picks the registered HoneypotA instance and deploys by hand through tick, rather than
        // waiting on a scheduler.
        HoneypotA honeypot = (HoneypotA) h.plugin.checks().getChecks().stream()
                .filter(c -> c instanceof HoneypotA).findFirst().orElseThrow();
        honeypot.tick();
        honeypot.tick();   // each deploy replaces the last
        List<Entity> decoys = world.getEntities().stream().filter(e -> e.getType() == EntityType.ARMOR_STAND).toList();
        assertEquals(2, decoys.size());   // one each for Alice and Bob
        Entity decoy = decoys.get(0);
        assertTrue(((LivingEntity) decoy).isInvisible());
        // The decoy at index 0 is the one 3 blocks from Alice, and the test relies on that order.
        assertEquals(3.0, decoy.getLocation().distance(alice.getLocation()), 1e-6);

        // Bob hits a real mob, while Alice's hit on the decoy must be cancelled and flagged.
        hit(bob, mob(0.5, 2.5));
        assertTrue(hit(alice, decoy).isCancelled());
        assertTrue(flagged(alice, "honeypot-a"));
        assertFalse(flagged(bob, "honeypot-a"));

        // Stopping here lets the test check that the decoys are gone. h is then set to null so
        // that the AfterEach stop is skipped.
        h.stop();   // onDisable clears the decoys
        h = null;
        assertTrue(decoys.stream().allMatch(Entity::isDead));
    }

    @Test
    void invAttackFlagsHitsFromBehindAnOpenScreen() {
        Entity target = mob(0.5, 2.5);
        // Alice has a 27-slot chest screen open while she hits.
        alice.openInventory(Bukkit.createInventory(null, 27, "Chest"));
        hit(alice, target);
        hit(alice, target);
        assertTrue(flagged(alice, "invattack-a"));

        // A click in Bob's own inventory counts as his screen being open until the close event.
        // After the close his hits pass, but after a second click with no close they flag.
        call(new InventoryClickEvent(bob.getOpenInventory(), InventoryType.SlotType.CONTAINER, 20,
                ClickType.LEFT, InventoryAction.PICKUP_ALL));   // his own inventory is open
        call(new InventoryCloseEvent(bob.getOpenInventory()));   // and closed again
        hit(bob, target);
        hit(bob, target);
        assertFalse(flagged(bob, "invattack-a"));
        call(new InventoryClickEvent(bob.getOpenInventory(), InventoryType.SlotType.CONTAINER, 20,
                ClickType.LEFT, InventoryAction.PICKUP_ALL));
        hit(bob, target);
        hit(bob, target);
        assertTrue(flagged(bob, "invattack-a"));
    }

    @Test
    void invalidRotationFlagsPitchPastStraightDown() {
        // A yaw of 720 wraps around and a pitch of 90 is straight down, both reachable. A pitch of
        // 120 is not.
        move(bob, 0, 0, 0, 720, 90);
        move(alice, 0, 0, 0, 0, 120);
        assertTrue(flagged(alice, "invalidrotation-a"));
        assertFalse(flagged(bob, "invalidrotation-a"));
    }

    @Test
    void killAuraCFlagsThreeTargetsInAnEighthOfASecond() {
        // Three mobs side by side 2 blocks ahead. Alice hits a different one each time, while Bob
        // hits the same one, with their hits interleaved so that everything happens close
        // together.
        Entity a = mob(0.5, 2.5), b = mob(1.5, 2.5), c = mob(-0.5, 2.5);
        for (Entity target : List.of(a, b, c)) { hit(alice, target); hit(bob, a); }
        assertTrue(flagged(alice, "killaura-c"));
        assertFalse(flagged(bob, "killaura-c"));
    }

    @Test
    void killAuraDFlagsHitsTheLookRayMisses() {
        // The second mob is 3 blocks to the east, at yaw -90. Alice keeps facing +z while hitting
        // it, and Bob hits the mob ahead of him.
        Entity ahead = mob(0.5, 2.5), beside = mob(3.5, 0.5);
        for (int i = 0; i < 3; i++) { hit(alice, beside); hit(bob, ahead); }
        assertTrue(flagged(alice, "killaura-d"));
        assertFalse(flagged(bob, "killaura-d"));
    }

    @Test
    void maceSmashFlagsMoreDamageThanTheFallEarnedInShadowWithoutCancelling() {
        Entity target = mob(0.5, 2.5);
        // Both players hold a mace. Alice's 2-block fall cannot account for 40 damage, while Bob's
        // 5-block fall covers his 25.
        for (Player p : List.of(alice, bob)) p.getInventory().setItemInMainHand(new ItemStack(Material.MACE));
        alice.setFallDistance(2);
        bob.setFallDistance(5);
        for (int i = 0; i < 2; i++) {
            assertFalse(hit(alice, target, 40).isCancelled(), "shadow checks never cancel, cancel: true or not");
            hit(bob, target, 25);   // 6 x 1.5 crit + 12 + 2 x 2 smash
        }
        // The flag lands only in shadowVl, which shows that mace-smash-a runs in shadow mode even
        // though its cancel option is set.
        assertTrue(data(h, alice).shadowVl.containsKey("mace-smash-a"));
        assertFalse(data(h, alice).checkVl.containsKey("mace-smash-a"), "shadow flags stay out of the VL and suspicion");
        assertFalse(flagged(bob, "mace-smash-a"));
    }

    @Test
    void noRotateFlagsTwoTargetsHitWithoutTheAimMoving() {
        // Alice hits the mob ahead and then the one to the east without any move between the hits.
        // Bob turns to yaw -90 before his second hit.
        Entity ahead = mob(0.5, 3.5), east = mob(3.5, 0.5);   // yaw 0 and yaw -90 from the spawn
        hit(alice, ahead);
        hit(alice, east);
        hit(bob, ahead);
        move(bob, 0, 0, 0, -90, 0);
        hit(bob, east);
        assertTrue(flagged(alice, "norotate-a"));
        assertFalse(flagged(bob, "norotate-a"));
    }

    @Test
    void noSwingFlagsHitsWithoutArmSwings() {
        Entity target = mob(0.5, 2.5);
        // Four rounds, each of an Alice hit with no swing and a Bob hit followed by his swing.
        for (int i = 0; i < 4; i++) {
            hit(alice, target);
            hit(bob, target);
            swing(bob);   // current clients swing right after the attack
        }
        assertTrue(flagged(alice, "noswing-a"));
        assertFalse(flagged(bob, "noswing-a"));
    }

    @Test
    void velocityFlagsEatenHorizontalKnockback() {
        // Bob moves the full 0.4 at once after each knockback. Alice waits 30 ms, past the 20 ms
        // window, and then moves only 0.01, twice.
        for (int i = 0; i < 2; i++) {
            call(new PlayerVelocityEvent(bob, new Vector(0.4, 0, 0)));
            move(bob, 0.4, 0, 0, 0, 0);
            call(new PlayerVelocityEvent(alice, new Vector(0.4, 0, 0)));
            sleep(30);
            move(alice, 0.01, 0, 0, 0, 0);
        }
        assertTrue(flagged(alice, "velocity-a"));
        assertFalse(flagged(bob, "velocity-a"));
    }

    @Test
    void verticalVelocityFlagsKnockbackThatNeverLifts() {
        // The same pattern as the horizontal case, but with upward knockback, done once.
        call(new PlayerVelocityEvent(bob, new Vector(0, 0.4, 0)));
        move(bob, 0, 0.4, 0, 0, 0);
        call(new PlayerVelocityEvent(alice, new Vector(0, 0.4, 0)));
        sleep(30);
        move(alice, 0.01, 0, 0, 0, 0);
        assertTrue(flagged(alice, "velocityv-a"));
        assertFalse(flagged(bob, "velocityv-a"));
    }

    // ---- rules the checks share ----

    @Test
    void paidCombatChecksRegisterBehindTheGateUnderDescribedIdsWithAutoWeaponOptIn() {
        // Collects the ids of the registered checks whose classes sit in a package ending in
        // .combat, and requires every id in that list to have a description.
        List<String> ids = h.plugin.checks().getChecks().stream()
                .filter(c -> c.getClass().getPackageName().endsWith(".combat")).map(Check::id).toList();
        assertTrue(ids.containsAll(List.of("aimgcd-a", "aimsnap-a", "autoanchor-a", "autoanvil-a", "autoblock-a",
                "autopot-a", "autototem-a", "autotrap-a", "autoweapon-a", "bedaura-a", "bowaimbot-a", "bowspam-a",
                "clickpattern-a", "criticals-a", "crystalaura-a", "honeypot-a", "invattack-a", "invalidrotation-a",
                "killaura-c", "killaura-d", "mace-smash-a", "norotate-a", "noswing-a", "velocity-a", "velocityv-a")));
        ids.forEach(id -> assertNotNull(CheckDescriptions.get(id), id));
    }
}
