/*
 * Checks that AntiXrayAdvisor rereads the platform's anti-xray YAML under the world container on
 * every statuses() call. The file layout changes in three steps: no config, then a global defaults
 * file that disables anti-xray, then a per-world file under world/ that overrides it to enabled.
 * inspect() is also checked to print its advice to the console with the plugin and anti-xray
 * prefixes.
 */
package dev.sentinel.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sentinel.Harness;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.standin.HostOutput;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Licensed: the advisor activateRuntime builds, as /ac antixray reads it. */
class AntiXrayAdvisorTest {

    @TempDir Path dir;

    @Test
    void readsPaperSettingPerWorldWithWorldOverride() throws Exception {
        Harness h = Harness.start(dir);
        try {
            AntiXrayAdvisor advisor = new AntiXrayAdvisor(h.plugin);
            Path root = h.plugin.getServer().getWorldContainer().toPath();
            AntiXrayAdvisor.Status st = advisor.statuses().get(0);
            assertEquals("world", st.world());
            // While no config file exists, read() is false and enabled() carries no meaning.
            assertFalse(st.read(), "no Paper config yet");

            Files.createDirectories(root.resolve("config"));
            Files.writeString(root.resolve("config/paper-world-defaults.yml"),
                    "anticheat:\n  anti-xray:\n    enabled: false\n    engine-mode: 1\n");
            st = advisor.statuses().get(0);
            assertTrue(st.read() && !st.enabled(), st.toString());
            // When a world is disabled, the first recommendation line names anti-xray.
            assertTrue(advisor.recommendation().iterator().next().contains("anti-xray"));
            advisor.inspect();   // what activateRuntime runs on the next tick
            // The console output gives one status line per world, followed by numbered steps, and
            // the third step is a restart.
            assertTrue(HostOutput.lines().containsAll(List.of("[Sentinel] [anti-xray] world: anti-xray OFF",
                    "[Sentinel] [anti-xray] 3. Restart the server.")), "console advice");

            Files.createDirectories(root.resolve("world"));
            Files.writeString(root.resolve("world/paper-world.yml"),
                    "anticheat:\n  anti-xray:\n    enabled: true\n    engine-mode: default\n");
            // The world file switches anti-xray on but gives engine-mode as default. The summary
            // still reports engine-mode 1, so the value from the defaults file applies when the
            // world file says default.
            st = advisor.statuses().get(0);
            assertTrue(st.read() && st.enabled(), st.toString());
            assertEquals("anti-xray ON (engine-mode 1)", st.summary());
        } finally {
            h.stop();
        }
    }
}
