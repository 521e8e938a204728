package dev.sentinel.checks;

import static dev.sentinel.checks.CombatChecksTest.call;
import static dev.sentinel.checks.CombatChecksTest.data;
import static dev.sentinel.checks.CombatChecksTest.flags;
import static dev.sentinel.checks.CombatChecksTest.ready;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.sentinel.Harness;
import dev.sentinel.core.PlayerData;

import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The free movement checks, in FREE mode, on the flat world (stone below y 64). */
public class MovementChecksTest {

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
    void flightFlagsHoveringButNotAVanillaJump() {
        move(p, 0.2, 0, 0, true);
        double v = 0.42, y = 64;
        do {                                   // a jump: dy' = (dy - 0.08) * 0.98 until it lands
            double dy = Math.max(v, 64 - y);
            y += dy;
            move(p, 0.2, dy, 0, y <= 64);
            v = (v - 0.08) * 0.98;
        } while (y > 64);
        assertEquals(0, flags(h, "flight-a"), "vanilla jump arc");
        move(p, 0.2, 0.42, 0, false);
        for (int i = 0; i < 3; i++) move(p, 0.2, 0, 0, false);
        assertEquals(0, flags(h, "flight-a"), "hovering: under the arc once, then two moves over it (buffer 3)");
        move(p, 0.2, 0, 0, false);
        assertEquals(1, flags(h, "flight-a"), "a third move over the arc");
    }

    @Test
    void noFallFlagsGroundClaimsInMidAir() {
        for (int i = 0; i < 5; i++) move(p, 0.2, 0, 0, true);
        assertEquals(0, flags(h, "nofall-a"), "walking on stone");
        p.moveTo(p.getLocation().add(0, 6, 0));
        move(p, 0, -0.5, 0, true);
        move(p, 0, -0.5, 0, true);
        assertEquals(0, flags(h, "nofall-a"));
        move(p, 0, -0.5, 0, true);
        assertEquals(1, flags(h, "nofall-a"), "third false ground claim in a row");
    }

    @Test
    void speedFlagsFastWindowsAndSingleLongMoves() {
        window(0.28);                          // sprinting, about 5.9 blocks/s
        window(0.28);
        assertEquals(0, flags(h, "speed-a"));
        window(0.55);                          // 11.5 blocks/s, each move under the one-move limit
        assertEquals(0, flags(h, "speed-a"), "one fast second is a strike");
        window(0.55);
        assertEquals(1, flags(h, "speed-a"), "two");
        move(p, 1.0, 0, 0, true);
        move(p, 1.0, 0, 0, true);
        assertEquals(2, flags(h, "speed-a"), "two moves of a block each");
    }

    @Test
    void timerFlagsThreeSecondsOfTooManyMoves() {
        for (int i = 0; i < 3; i++) second(20);
        assertEquals(0, flags(h, "timer-a"), "20 moves a second");
        second(35);
        second(35);
        assertEquals(0, flags(h, "timer-a"));
        second(35);
        assertEquals(1, flags(h, "timer-a"), "35 a second, three seconds running");
    }

    /** 21 moves of `step` on the ground, the last one a second after the window opened. */
    private void window(double step) {
        for (int i = 0; i < 20; i++) move(p, step, 0, 0, true);
        data(h, p).windowStart -= 1000;
        move(p, step, 0, 0, true);
    }

    /** n small moves closing a window that opened a second ago. */
    private void second(int n) {
        PlayerData d = data(h, p);
        for (int i = 1; i < n; i++) move(p, 0.05, 0, 0, true);
        d.moveSecondStart -= 1000;
        move(p, 0.05, 0, 0, true);
    }

    /**
     * One move as the server sees it: the player is already at the new position with the client's
     * ground flag when PlayerMoveEvent fires.
     */
    public static PlayerMoveEvent move(Player p, double dx, double dy, double dz, boolean onGround) {
        Location from = p.getLocation(), to = from.clone().add(dx, dy, dz);
        p.moveTo(to);
        p.setOnGround(onGround);
        return call(new PlayerMoveEvent(p, from, to));
    }
}
