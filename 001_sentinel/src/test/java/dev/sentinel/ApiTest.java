/*
 * Gets SentinelAPI the way another plug-in would, from Bukkit's ServicesManager, and checks each
 * call against the plug-in's state. A flag adds VL to a named check only when that check exists
 * and is enabled, and a reset clears one check or all of them. Grace holds the checks off. Ping,
 * TPS and version are read back.
 */
package dev.sentinel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sentinel.api.SentinelAPI;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The public API as another plug-in gets it: from Bukkit's ServicesManager. */
class ApiTest {

    @TempDir Path dir;

    @Test
    void apiFromTheServicesManager() {
        Harness h = Harness.start(dir);
        try {
            SentinelAPI api = Bukkit.getServicesManager().load(SentinelAPI.class);
            Player bob = h.join("Bob");
            // A flag of 0.7 is logged with its VL and shown as 70% confidence.
            api.flag(bob, "Reach", "external", 0.7);
            assertEquals(0.7, api.getVL(bob, "Reach"), 1e-9);
            assertTrue(h.printed("Bob | Reach | [API] external | VL:0.7 | Conf:70%"));
            api.flag(bob, "Nope", "x", 1);                             // unknown check: ignored
            h.plugin.getCheckRegistry().get("Fly").setEnabled(false);
            api.flag(bob, "Fly", "x", 1);                              // disabled check: ignored
            assertEquals(0.7, api.getTotalVL(bob), 1e-9);
            assertFalse(api.isCheckEnabled("Fly"));
            // Check names are matched ignoring case, so "speed" finds Speed.
            assertTrue(api.isCheckEnabled("speed"));
            assertFalse(api.isCheckEnabled("Nope"));
            api.resetVL(bob, "Reach");
            assertEquals(0, api.getTotalVL(bob));
            api.flag(bob, "Step", "a", 0.4);
            api.flag(bob, "Spider", "b", 0.4);
            api.resetAllVL(bob);
            assertEquals(0, api.getTotalVL(bob));
            // Grace is given in milliseconds, so this is five seconds.
            api.setGrace(bob, 5000);
            assertTrue(api.isInGrace(bob));
            // Four attacks on a zombie six blocks away flag Reach outside grace, as CommandsTest
            // shows, but here the Reach VL stays at 0.
            h.attack(bob, ChecksTest.mob(bob, 0, 6), 4);               // checks hold off during grace
            assertEquals(0, api.getVL(bob, "Reach"));
            bob.setPing(120);
            h.move(bob, 0, 0, 0.1, true);
            assertEquals(60, api.getPing(bob));                        // average of 0 (at the attack) and 120
            assertEquals(20.0, api.getTPS());
            assertEquals("1.2.0", api.getVersion());
        } finally {
            h.stop();
        }
    }
}
