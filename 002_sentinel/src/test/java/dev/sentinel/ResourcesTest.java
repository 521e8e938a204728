/*
 * Starts the plug-in with its shipped config.yml and registers the paid check set. It asserts that
 * two core paid checks appear, while each check the default config leaves opt-in stays
 * unregistered.
 */
package dev.sentinel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sentinel.checks.Check;
import dev.sentinel.license.LicenseManager;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** config.yml, through the job that reads it (plugin.yml and the presets: SentinelCommandTest). */
class ResourcesTest {

    @TempDir Path dir;

    @Test
    void optInChecksStayOffWhenThePaidSetRegisters() {
        Harness h = Harness.start(dir);
        try {
            // The opt-in list is judged against whatever registerAll keeps after reading
            // config.yml, so a default switched on there makes this loop fail.
            h.plugin.checks().registerAll(LicenseManager.Tier.PRO);
            Set<String> ids = h.plugin.checks().getChecks().stream().map(Check::id).collect(Collectors.toSet());
            assertTrue(ids.contains("speed-b") && ids.contains("reach-a"), ids.toString());
            for (String optIn : List.of("autoweapon-a", "bhop-a", "autowalk-a", "antiafk-a", "autotool-a", "fastheal-a")) {
                assertFalse(ids.contains(optIn), optIn);
            }
        } finally {
            h.stop();
        }
    }
}
