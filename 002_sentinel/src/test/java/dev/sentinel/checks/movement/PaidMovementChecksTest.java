/*
 * Checks each paid movement check against Alice on the flat world by teleporting her, moving her
 * through MovementChecksTest.move (which puts her at the new position with the given ground flag
 * before the move event fires), or by firing vehicle, riptide, sneak and interact events. Each
 * test first runs a sequence a normal client produces and asserts no flag, then a cheat-like
 * sequence and asserts exactly one. flags adds the plug-in's normal and shadow flag counts for an
 * id. Several tests shift timestamps in PlayerData backwards so that time windows close without
 * waiting.
 */
package dev.sentinel.checks.movement;

import static dev.sentinel.checks.CombatChecksTest.call;
import static dev.sentinel.checks.CombatChecksTest.ready;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.sentinel.Harness;
import dev.sentinel.checks.MovementChecksTest;
import dev.sentinel.core.PlayerData;
import dev.sentinel.license.LicenseManager;

import java.nio.file.Path;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Boat;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRiptideEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.vehicle.VehicleMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The paid movement checks, registered behind the gate (Tier.PRO) with the two opt-in checks
 * switched on, on the flat world (stone below y 64). Alice starts at (0.5, 64, 0.5) facing +z.
 */
class PaidMovementChecksTest {

    @TempDir Path dir;
    Harness h;
    Player p;
    World w;

    @BeforeEach
    void start() {
        // bhop-a and autowalk-a are opt-in, so they are switched on here before the PRO checks are
        // registered.
        h = Harness.start(dir, Map.of("checks.bhop-a.enabled", true, "checks.autowalk-a.enabled", true));
        h.plugin.checks().registerAll(LicenseManager.Tier.PRO);
        p = ready(h, "Alice");
        w = p.getWorld();
    }

    @AfterEach
    void stop() { h.stop(); }

    @Test
    void exemptPlayersAreNotJudged() {
        // Both exemptions are tried in turn: being allowed to fly, and a teleport stamped just
        // now. A 3-block rise in one move passes under each.
        p.setAllowFlight(true);
        move(0, 3, 0, false);
        p.setAllowFlight(false);
        at(0.5, 64, 0.5);
        d().lastTeleport = System.currentTimeMillis();
        move(0, 3, 0, false);
        assertEquals(0, flags("vclip-a"), "may fly, then just teleported");
        // With the teleport time cleared and a standing move first, the same 3-block rise flags.
        d().lastTeleport = 0;
        at(0.5, 64, 0.5);
        move(0, 0, 0, true);
        move(0, 3, 0, false);
        assertEquals(1, flags("vclip-a"));
    }

    @Test
    void airJump() {
        jump(0.2, 0);
        assertEquals(0, flags("airjump-a"), "a vanilla jump");
        // After landing, Alice rises 0.42, dips 0.08 and rises 0.42 again without touching the
        // ground.
        move(0, 0.42, 0, false);
        move(0, -0.08, 0, false);
        move(0, 0.42, 0, false);
        assertEquals(1, flags("airjump-a"), "a second jump in mid-air");
    }

    @Test
    void antiVoid() {
        // y -70 is under the world floor. Falling there is left alone, but a 0.5 upward move
        // flags.
        at(0.5, -70, 0.5);
        move(0, -0.5, 0, false);
        move(0, -0.6, 0, false);
        assertEquals(0, flags("antivoid-a"), "falling in the void");
        move(0, 0.5, 0, false);
        assertEquals(1, flags("antivoid-a"), "rising under the floor");
    }

    @Test
    void autoJump() {
        // Every hop has eight airborne moves and lands a full block higher. One hop with ten
        // airborne moves breaks the run, and then eight identical hops flag.
        for (int i = 0; i < 7; i++) hop(8, 1.0);
        hop(10, 1.0);
        assertEquals(0, flags("autojump-a"), "one of eight jumps timed differently");
        for (int i = 0; i < 8; i++) hop(8, 1.0);
        assertEquals(1, flags("autojump-a"), "eight identical step-up jumps");
    }

    @Test
    void autoWalk() {
        // 700 moves of 0.2 along +z with a 0.5° turn every 50 moves, so the yaw never holds still
        // for long. The next 600 moves with a fixed yaw flag.
        for (int i = 0; i < 700; i++) {
            if (i % 50 == 0) turn(0.5f);
            move(0, 0, 0.2, true);
        }
        assertEquals(0, flags("autowalk-a"), "the yaw drifts now and then");
        for (int i = 0; i < 600; i++) move(0, 0, 0.2, true);
        assertEquals(1, flags("autowalk-a"), "600 moves, 120 blocks, yaw fixed");
    }

    @Test
    void bhop() {
        for (double step : new double[]{0.33, 0.5}) {
            // Each pass opens a fresh window, makes three hops each led by a ground step, then
            // pushes the window start back 2 s so that the next ground move closes it. Only the
            // faster 0.5 pass flags.
            d().bhopWindowStart = System.currentTimeMillis();
            d().bhopWindowDist = 0;
            for (int i = 0; i < 3; i++) {
                move(step, 0, 0, true);
                jump(step, 0);
            }
            d().bhopWindowStart -= 2000;
            move(step, 0, 0, true);
        }
        assertEquals(1, flags("bhop-a"), "about 6.6 then 10 blocks/s over three hops");
    }

    @Test
    void boatFly() {
        // The boat is built directly at the spawn with Alice as its passenger.
        Boat boat = new Boat(new Location(w, 0.5, 64, 0.5));
        boat.addPassenger(p);
        for (int i = 0; i < 12; i++) ride(boat, 0.3, 0);
        // The boat is lifted to y 70, and nine level moves in the air stay under the limit. A 0.04
        // drop resets the count, and ten level moves after it flag.
        boat.moveTo(new Location(w, 0.5, 70, 0.5));
        for (int i = 0; i < 9; i++) ride(boat, 0.3, 0);
        assertEquals(0, flags("boatfly-a"), "on the ground, then nine moves held in the air");
        ride(boat, 0.3, -0.04);
        for (int i = 0; i < 10; i++) ride(boat, 0.3, 0);
        assertEquals(1, flags("boatfly-a"), "ten moves held in the air");
    }

    @Test
    void elytraFly() {
        at(0.5, 100, 0.5);
        p.setGliding(true);
        // The firework click records a boost, so level-climbing flight is excused until
        // lastFireworkMs is cleared.
        call(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, new ItemStack(Material.FIREWORK_ROCKET), null, null));
        for (int i = 0; i < 10; i++) move(0, 0.3, 1.0, false);
        assertEquals(0, flags("elytrafly-a"), "boosted by a firework");
        d().lastFireworkMs = 0;
        double h = 1.0;
        // Horizontal speed shrinks by 5% each move (1.0 down to 0.95^10 ≈ 0.60), so climbing 0.3 a
        // move is paid for with lost speed.
        for (int i = 0; i < 10; i++) move(0, 0.3, h *= 0.95, false);
        assertEquals(0, flags("elytrafly-a"), "climbing on lost speed");
        for (int i = 0; i < 8; i++) move(0, 0.3, 1.0, false);
        assertEquals(1, flags("elytrafly-a"), "climbing 2.4 blocks without losing speed");
    }

    @Test
    void elytraSpeed() {
        at(0.5, 150, 0.5);
        p.setGliding(true);
        // Each dive move is sqrt(2² + 3²) ≈ 3.6 long. Level moves of 5 blocks flag on the third.
        for (int i = 0; i < 5; i++) move(0, -2.0, 3.0, false);
        assertEquals(0, flags("elytraspeed-a"), "3.6 blocks a move in a dive");
        for (int i = 0; i < 3; i++) move(0, 0, 5.0, false);
        assertEquals(1, flags("elytraspeed-a"));
    }

    @Test
    void entitySpeed() {
        // The horse's movement speed is set to 0.3. Moves of 0.6 pass and moves of 1.2 flag.
        AbstractHorse horse = new AbstractHorse(EntityType.HORSE, new Location(w, 0.5, 64, 0.5));
        horse.getAttribute(Attribute.MOVEMENT_SPEED).setBaseValue(0.3);
        horse.addPassenger(p);
        for (int i = 0; i < 5; i++) ride(horse, 0.6, 0);
        assertEquals(0, flags("entityspeed-a"), "a gallop at this horse's speed");
        for (int i = 0; i < 5; i++) ride(horse, 1.2, 0);
        assertEquals(1, flags("entityspeed-a"));
    }

    @Test
    void fastClimb() {
        // A ladder column at x 0, z 0 from y 64 to 79, where Alice stands.
        for (int y = 64; y < 80; y++) w.setType(0, y, 0, Material.LADDER);
        climbSecond(0.1176);
        assertEquals(0, flags("fastclimb-a"), "2.35 blocks/s");
        climbSecond(0.3);
        assertEquals(1, flags("fastclimb-a"), "6 blocks/s");
    }

    @Test
    void fastFall() {
        at(0.5, 100, 0.5);
        // The loop starts at (0 - 0.08) × 0.98 = -0.0784 and follows gravity until the drop
        // reaches a block a move. Then drops of 2 and 4 flag.
        for (double v = -0.0784; v > -1; v = (v - 0.08) * 0.98) move(0, v, 0, false);
        assertEquals(0, flags("fastfall-a"), "a free fall");
        move(0, -2, 0, false);
        move(0, -4, 0, false);
        assertEquals(1, flags("fastfall-a"));
    }

    @Test
    void flightB() {
        jump(0.2, 0);
        at(0.5, 70, 0.5);
        // 39 moves that alternate ±0.05 in height, claiming ground on every third, keep Alice in a
        // 0.05-block band. The 40th move flags.
        for (int i = 0; i < 39; i++) move(0.1, i % 2 == 0 ? 0.05 : -0.05, 0, i % 3 == 0);
        assertEquals(0, flags("flight-b"), "a jump, then 39 moves hovering");
        move(0.1, 0, 0, false);
        assertEquals(1, flags("flight-b"), "40 moves in a 0.05-block band");
    }

    @Test
    void glide() {
        // Gliding with an elytra in the chest slot passes. With the slot emptied, five gliding
        // moves flag.
        p.getInventory().setChestplate(new ItemStack(Material.ELYTRA));
        p.setGliding(true);
        for (int i = 0; i < 6; i++) move(0, -0.5, 1, false);
        assertEquals(0, flags("glide-a"));
        p.getInventory().setChestplate(null);
        for (int i = 0; i < 5; i++) move(0, -0.5, 1, false);
        assertEquals(1, flags("glide-a"), "gliding with an empty chest slot");
    }

    @Test
    void highJump() {
        // 0.42 + 0.6 + 0.5 = 1.52 above the take-off in three moves.
        jump(0.2, 0);
        assertEquals(0, flags("highjump-a"));
        move(0, 0.42, 0, false);
        move(0, 0.6, 0, false);
        move(0, 0.5, 0, false);
        assertEquals(1, flags("highjump-a"), "1.52 above the take-off");
    }

    @Test
    void jesus() {
        // Water one layer deep replaces the stone at y 63. At y 63.4 Alice is in it and swims, and
        // at y 64 with the ground flag she walks on top.
        for (int x = -2; x < 8; x++) for (int z = -2; z < 3; z++) w.setType(x, 63, z, Material.WATER);
        at(0.5, 63.4, 0.5);
        for (int i = 0; i < 10; i++) move(0.2, 0, 0, false);
        assertEquals(0, flags("jesus-a"), "swimming");
        at(0.5, 64, 0.5);
        for (int i = 0; i < 8; i++) move(0.2, 0, 0, true);
        assertEquals(1, flags("jesus-a"), "walking on the surface");
    }

    @Test
    void keepSprint() {
        // Twelve sprinting moves without eating set a baseline. Then, with eat making an item use
        // that began a second ago, ten sprinting moves flag.
        p.setSprinting(true);
        for (int i = 0; i < 12; i++) move(0, 0, 0.28, true);
        assertEquals(0, flags("keepsprint-a"));
        eat();
        for (int i = 0; i < 10; i++) move(0, 0, 0.28, true);
        assertEquals(1, flags("keepsprint-a"), "sprinting while eating");
    }

    @Test
    void longJump() {
        // A jump lasts 12 moves, so 0.36 a move covers 4.32 blocks and 0.8 a move covers 9.6. One
        // long jump is tolerated and a second flags.
        jump(0.36, 0);
        jump(0.36, 0);
        jump(0.8, 0);
        assertEquals(0, flags("longjump-a"), "sprint jumps, then one long one");
        jump(0.8, 0);
        assertEquals(1, flags("longjump-a"), "9.6 blocks in a jump, twice");
    }

    @Test
    void noSlow() {
        // While eating, moves of 0.04 pass and moves of 0.2 flag.
        eat();
        for (int i = 0; i < 10; i++) move(0, 0, 0.04, true);
        assertEquals(0, flags("noslow-a"));
        for (int i = 0; i < 5; i++) move(0, 0, 0.2, true);
        assertEquals(1, flags("noslow-a"), "walking at full speed while eating");
    }

    @Test
    void noSlowSneak() {
        p.setSneaking(true);
        // The sneak start is moved back a second, so the moves below are judged as sneaking, not
        // as the first moments of a sneak.
        call(new PlayerToggleSneakEvent(p, true));
        d().sneakStartMs -= 1000;
        for (int i = 0; i < 10; i++) move(0.06, 0, 0, true);
        assertEquals(0, flags("noslowsneak-a"));
        for (int i = 0; i < 6; i++) move(0.2, 0, 0, true);
        assertEquals(1, flags("noslowsneak-a"), "walking speed while sneaking");
    }

    @Test
    void noWeb() {
        // Cobweb fills x 0 to 3 at feet and head height along z 0.
        for (int x = 0; x < 4; x++) for (int y = 64; y < 66; y++) w.setType(x, y, 0, Material.COBWEB);
        for (int i = 0; i < 5; i++) move(0.05, 0, 0, true);
        assertEquals(0, flags("noweb-a"));
        for (int i = 0; i < 3; i++) move(0.3, 0, 0, true);
        assertEquals(1, flags("noweb-a"), "walking speed in a web");
    }

    @Test
    void omniSprint() {
        p.setSprinting(true);
        // Facing +z at yaw 0, the move (0.2, 0, 0.2) is 45° off forward and passes. Sprinting
        // along -z, straight backwards, flags.
        for (int i = 0; i < 10; i++) move(0.2, 0, 0.2, true);
        assertEquals(0, flags("omnisprint-a"), "forward and sideways, 45° off");
        for (int i = 0; i < 8; i++) move(0, 0, -0.28, true);
        assertEquals(1, flags("omnisprint-a"), "sprinting backwards");
    }

    @Test
    void phase() {
        // A 2-high stone wall from x 2 to 5. Five steps from x 0.5 end at 1.5, short of it, and
        // then Alice is put at 2.5, inside it.
        for (int x = 2; x < 6; x++) for (int y = 64; y < 66; y++) w.setType(x, y, 0, Material.STONE);
        for (int i = 0; i < 5; i++) move(0.2, 0, 0, true);
        assertEquals(0, flags("phase-a"));
        at(2.5, 64, 0.5);
        for (int i = 0; i < 3; i++) move(0.2, 0, 0, true);
        assertEquals(1, flags("phase-a"), "walking inside a wall");
    }

    @Test
    void riptide() {
        // The first riptide is in water and the second in rain. With the block cleared and the
        // storm off, the third is dry and flags.
        w.setType(0, 64, 0, Material.WATER);
        call(new PlayerRiptideEvent(p, new ItemStack(Material.TRIDENT)));
        w.setType(0, 64, 0, Material.AIR);
        w.setStorm(true);
        call(new PlayerRiptideEvent(p, new ItemStack(Material.TRIDENT)));
        assertEquals(0, flags("riptide-a"), "in water, then in the rain");
        w.setStorm(false);
        call(new PlayerRiptideEvent(p, new ItemStack(Material.TRIDENT)));
        assertEquals(1, flags("riptide-a"), "dry");
    }

    @Test
    void safeWalk() {
        // The stone under x 2 to 4 is removed, so the edge is at x 2. Six steps of 0.2 from x 0.5
        // end at 1.7, and a zero move there is a dead stop at the edge. Three rounds while
        // sneaking pass, and the three without sneaking give one flag.
        for (int x = 2; x < 5; x++) for (int z = -2; z < 3; z++) w.setType(x, 63, z, Material.AIR);
        for (boolean sneak : new boolean[]{true, false}) {
            p.setSneaking(sneak);
            for (int i = 0; i < 3; i++) {
                at(0.5, 64, 0.5);
                for (int j = 0; j < 6; j++) move(0.2, 0, 0, true);
                move(0, 0, 0, true);
            }
        }
        assertEquals(1, flags("safewalk-a"), "three dead stops on the edge without sneaking");
    }

    @Test
    void speedB() {
        for (int i = 0; i < 10; i++) move(0.28, 0, 0, true);
        assertEquals(0, flags("speed-b"));
        for (int i = 0; i < 3; i++) move(0.5, 0, 0, true);
        assertEquals(1, flags("speed-b"), "0.5 a move where friction allows 0.42");
        // speed-b runs in shadow mode by default, so its one flag comes only from the shadow
        // counts that flags adds in.
        assertEquals(0, h.plugin.suspicion().flagCounts().getOrDefault("speed-b", 0L), "shadow mode by default");
    }

    @Test
    void spiderA() {
        // Alice stands against the wall, and a vanilla jump beside it passes. Eight moves of 0.2
        // up, 1.6 in all, flag.
        wall();
        jump(0, 0);
        assertEquals(0, flags("spider-a"), "a jump beside the wall");
        for (int i = 0; i < 8; i++) move(0, 0.2, 0, false);
        assertEquals(1, flags("spider-a"), "1.6 up the wall");
    }

    @Test
    void spiderB() {
        wall();
        jump(0, 0);
        // After the jump, three 0.2 rises in the air are given a buffer, and a fourth flags.
        for (int i = 0; i < 3; i++) move(0, 0.2, 0, false);
        assertEquals(0, flags("spider-b"), "a jump, then 0.42 and two rises over what gravity allows");
        move(0, 0.2, 0, false);
        assertEquals(1, flags("spider-b"), "a third");
    }

    @Test
    void spin() {
        // A 180° flick, then 19 quarter turns, broken by a 10° turn, pass. Twenty quarter turns in
        // a row flag.
        turn(180);
        for (int i = 0; i < 19; i++) turn(90);
        turn(10);
        assertEquals(0, flags("spin-a"), "a flick, then 19 quarter turns");
        for (int i = 0; i < 20; i++) turn(-90);
        assertEquals(1, flags("spin-a"), "20 quarter turns the same way");
    }

    @Test
    void sprintHack() {
        p.setSprinting(true);
        for (int i = 0; i < 12; i++) move(0, 0, 0.28, true);
        // Sprinting at food level 6 flags.
        p.setFoodLevel(6);
        for (int i = 0; i < 10; i++) move(0, 0, 0.28, true);
        assertEquals(1, flags("sprinthack-a"), "sprinting at food 6");
    }

    @Test
    void step() {
        // A one-block step at x 1. Alice jumps onto it from x 0.4 and then steps along its top.
        w.setType(1, 64, 0, Material.STONE);
        at(0.4, 64, 0.5);
        jump(0.05, 0);
        move(0.2, 0, 0, true);
        assertEquals(0, flags("step-a"), "jumping onto the block");
        at(0.5, 64, 0.5);
        // Climbing the full block within a single ground move flags.
        move(0.5, 1.0, 0, true);
        assertEquals(1, flags("step-a"), "a full block in one move");
    }

    @Test
    void strafe() {
        at(0.5, 100, 0.5);
        double v = 0.3;
        // v = v × 0.91 + 0.026 eases from 0.3 towards about 0.289 while Alice falls 0.1 a move,
        // matching air drag.
        for (int i = 0; i < 10; i++) move(v = v * 0.91 + 0.026, -0.1, 0, false);
        assertEquals(0, flags("strafe-a"));
        // The move direction switches between +z and +x on every move, a 90° turn each time with
        // no drag.
        for (int i = 0; i < 3; i++) move(i % 2 == 0 ? 0 : 0.3, -0.1, i % 2 == 0 ? 0.3 : 0, false);
        assertEquals(1, flags("strafe-a"), "turning 90° in the air each move");
    }

    @Test
    void vclip() {
        jump(0, 0);
        assertEquals(0, flags("vclip-a"));
        // A standing move, then a 3-block drop in one move while still claiming ground.
        move(0, 0, 0, true);
        move(0, -3, 0, true);
        assertEquals(1, flags("vclip-a"), "three blocks down from standing");
    }

    @Test
    void waterSpeed() {
        // A row of water at y 64 along z 0 from x 0 to 11, so Alice's feet are in it the whole
        // way.
        for (int x = 0; x < 12; x++) w.setType(x, 64, 0, Material.WATER);
        for (int i = 0; i < 10; i++) move(0.2, 0, 0, false);
        assertEquals(0, flags("waterspeed-a"));
        for (int i = 0; i < 8; i++) move(0.5, 0, 0, false);
        assertEquals(1, flags("waterspeed-a"), "0.5 blocks a move in water");
    }

    // ---- helpers ----

    private PlayerData d() { return h.plugin.playerData().get(p); }

    private long flags(String id) {
        // Sums both counts, so a check flags here whether it runs live or in shadow mode.
        return h.plugin.suspicion().flagCounts().getOrDefault(id, 0L)
                + h.plugin.suspicion().shadowFlagCounts().getOrDefault(id, 0L);
    }

    /**
     * Teleports Alice without any move event, so no check sees the jump in position.
     */
    private void at(double x, double y, double z) { p.moveTo(new Location(w, x, y, z)); }

    private void move(double dx, double dy, double dz, boolean onGround) { MovementChecksTest.move(p, dx, dy, dz, onGround); }

    private void turn(float degrees) {
        // Only the yaw changes. Alice is moved first and then the event is fired, the same order
        // move uses.
        Location from = p.getLocation(), to = from.clone();
        to.setYaw(from.getYaw() + degrees);
        p.moveTo(to);
        call(new PlayerMoveEvent(p, from, to));
    }

    /** A vanilla jump (dy' = (dy - 0.08) * 0.98) until it lands on whatever block is under it. */
    private void jump(double vx, double vz) {
        // Starts at 0.42 and applies gravity each move until a move claims the ground. That ground
        // flag is also what ends the loop.
        double v = 0.42;
        do {
            Location at = p.getLocation(), next = at.clone().add(vx, v, vz);
            // Landing is tested only while falling. When the next spot would be standing, dy is
            // cut so the feet end on top of that block: from y 64.12 with v -0.445, next is
            // 63.675, floor(63.625) + 1 = 64, so dy is -0.12.
            boolean lands = v < 0 && Motion.standing(next);
            move(vx, lands ? Math.floor(next.getY() - 0.05) + 1 - at.getY() : v, vz, lands);
            v = (v - 0.08) * 0.98;
        } while (!p.isOnGround());
    }

    /** A jump of {@code air} airborne moves landing {@code rise} higher. */
    private void hop(int air, double rise) {
        // The first move rises 0.42, the next air - 1 moves are level, and the last move climbs
        // rise - 0.42 (0.58 for a full block) while claiming ground.
        move(0.2, 0.42, 0, false);
        for (int i = 1; i < air; i++) move(0.2, 0, 0, false);
        move(0.2, rise - 0.42, 0, true);
    }

    private void ride(Vehicle v, double dx, double dy) {
        // The vehicle is moved first and then the event is fired, with no motion along z.
        Location from = v.getLocation(), to = from.clone().add(dx, dy, 0);
        v.moveTo(to);
        call(new VehicleMoveEvent(v, from, to));
    }

    /** Climbs 20 moves of {@code dy} on the ladder, closing a window that opened a second ago. */
    private void climbSecond(double dy) {
        at(0.5, 64, 0.5);
        // The climb window is reset by hand. Then 19 climbs, a start pushed back one second, and a
        // 20th climb that closes the window: 20 × 0.1176 ≈ 2.35 blocks and 20 × 0.3 = 6.
        d().climbWindowUp = 0;
        d().climbWindowStart = System.currentTimeMillis();
        for (int i = 0; i < 19; i++) move(0, dy, 0, false);
        d().climbWindowStart -= 1000;
        move(0, dy, 0, false);
    }

    private void eat() {
        // Food 10 leaves Alice hungry enough for beef to start, since a full player cannot eat it.
        // The start is then moved back a second, so the use is well under way.
        p.setFoodLevel(10);
        call(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, new ItemStack(Material.COOKED_BEEF), null, null));
        d().itemUseStart -= 1000;
    }

    /** A stone wall along x = 1; Alice stands against it at x 0.7. */
    private void wall() {
        // Stone from y 64 to 79 at x 1, z -1 to 1, right beside the spot where Alice is put.
        for (int y = 64; y < 80; y++) for (int z = -1; z < 2; z++) w.setType(1, y, z, Material.STONE);
        at(0.7, 64, 0.5);
    }
}
