/*
 * Drives AntiEsp through the harness tick loop to check line-of-sight hiding between two players
 * 12 blocks apart on the x axis. A stone wall at x = 6 blocks their sight. Hiding waits for
 * HIDE_AFTER blocked passes, while revealing happens on the first clear pass, and a spectator
 * bypasses hiding. Every pass count here is doubled into ticks, so the test expects one visibility
 * pass every two ticks.
 */
package dev.sentinel.world;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sentinel.Harness;

import java.nio.file.Path;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Pro: AntiEsp built and started as activateRuntime does with antiesp.enabled. */
class AntiEspTest {

    @TempDir Path dir;

    @Test
    void hidesBehindAWallAndRevealsWhenSightReturns() {
        Harness h = Harness.start(dir);
        AntiEsp esp = new AntiEsp(h.plugin);
        try {
            Player viewer = h.host.join("Viewer", "203.0.113.7", "vanilla");
            Player target = h.host.join("Target", "203.0.113.8", "vanilla");
            World w = viewer.getWorld();
            viewer.moveTo(new Location(w, 0.5, 64, 0.5));
            target.moveTo(new Location(w, 12.5, 64, 0.5));
            esp.start();

            // With no blocks between the players, even a full hiding delay leaves the target
            // visible.
            h.host.tick(2 * AntiEsp.HIDE_AFTER);
            assertTrue(viewer.canSee(target), "open field: visible");

            setWall(w, Material.STONE);
            // 2 * (HIDE_AFTER - 1) ticks stops one pass short of the threshold, so both players
            // must still see each other. The next two ticks reach it.
            h.host.tick(2 * (AntiEsp.HIDE_AFTER - 1));
            assertTrue(viewer.canSee(target), "hysteresis: not hidden before " + AntiEsp.HIDE_AFTER + " blocked passes");
            h.host.tick(2);
            assertFalse(viewer.canSee(target), "behind a wall: hidden");
            assertFalse(target.canSee(viewer), "per viewer, both ways behind the wall");

            viewer.setGameMode(GameMode.SPECTATOR);
            h.host.tick(2);
            assertTrue(viewer.canSee(target), "spectators see everything");
            viewer.setGameMode(GameMode.SURVIVAL);
            h.host.tick(2 * AntiEsp.HIDE_AFTER);
            assertFalse(viewer.canSee(target));

            // Glass replaces the wall block at y = 65 on the straight line from x 0.5 to 12.5 at z
            // 0.5. One clear pass must reveal, with no hysteresis in that direction.
            w.getBlockAt(6, 65, 0).setType(Material.GLASS);   // a window at eye height
            h.host.tick(2);
            assertTrue(viewer.canSee(target), "revealed on the first clear pass");

            setWall(w, Material.STONE);
            h.host.tick(2 * AntiEsp.HIDE_AFTER);
            // stop() is called inside the try so the assertion sees its effect. The finally block
            // calls it again, so a second call must not fail.
            esp.stop();
            assertTrue(viewer.canSee(target) && target.canSee(viewer), "stop shows everyone again");
        } finally {
            esp.stop();
            h.stop();
        }
    }

    /** A 9-wide, 4-high wall at x = 6 between the two players. */
    private static void setWall(World w, Material m) {
        // The wall spans z -4 to 4 and y 64 to 67, covering both players' sight lines at z 0.5
        // from foot to eye height.
        for (int z = -4; z <= 4; z++) for (int y = 64; y < 68; y++) w.getBlockAt(6, y, z).setType(m);
    }
}
