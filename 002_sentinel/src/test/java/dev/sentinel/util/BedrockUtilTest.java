/*
 * Checks that a violation scores 10 for a player joined with the default brand but 7 for one
 * joined with the Geyser brand, so that player's violation weight is scaled by 0.7.
 */
package dev.sentinel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.sentinel.Harness;

import java.nio.file.Path;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BedrockUtilTest {

    @TempDir Path dir;

    @Test
    void geyserPlayersHaveTheirViolationsScaledDown() {
        Harness h = Harness.start(dir);
        try {
            Player java = h.join("Steve");
            Player bedrock = h.host.join("Pocket", "127.0.0.2", "Geyser");
            h.plugin.suspicion().violation("speed-a", 1.0, java, "x", 10);
            h.plugin.suspicion().violation("speed-a", 1.0, bedrock, "x", 10);
            assertEquals(10.0, h.plugin.playerData().get(java).suspicion, 1e-9);
            assertEquals(7.0, h.plugin.playerData().get(bedrock).suspicion, 1e-9);
        } finally {
            h.stop();
        }
    }
}
