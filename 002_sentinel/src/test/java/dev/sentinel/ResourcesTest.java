package dev.sentinel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sentinel.checks.Check;
import dev.sentinel.core.PresetManager;
import dev.sentinel.license.LicenseManager;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.standin.HostOutput;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** plugin.yml, config.yml and the presets, through the jobs that read them. */
class ResourcesTest {

    @TempDir Path dir;

    @Test
    void commandsAnswerUnderTheirAliasesToStaffOnly() {
        Harness h = Harness.start(dir);
        try {
            HostOutput.clear();
            h.host.console("ac info");
            h.host.console("client Steve"); // /mods alias: a Pro command, refused in Free mode
            String console = String.join("\n", HostOutput.lines());
            assertTrue(console.contains("Sentinel v2.4.0"), console);
            assertTrue(console.contains("requires Pro"), console);

            Player p = h.join("Steve");
            h.host.as("Steve", "sus");
            assertTrue(p.receivedMessages().stream().anyMatch(m -> m.contains("permission")), p.receivedMessages().toString());
            h.host.op("Steve");
            h.host.as("Steve", "ac info");
            assertTrue(p.receivedMessages().stream().anyMatch(m -> m.contains("v2.4.0")));
        } finally {
            h.stop();
        }
    }

    @Test
    void presetsApplyTheirProfileAndLeavePerCheckSettingsAlone() throws Exception {
        for (String name : PresetManager.NAMES) {
            try (InputStream in = Sentinel.class.getResourceAsStream("/presets/" + name + ".yml")) {
                YamlConfiguration y = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
                assertFalse(y.getKeys(false).isEmpty(), name);
                assertFalse(y.contains("checks") || y.contains("packet"), name + " touches per-check settings");
            }
        }
        Harness h = Harness.start(dir);
        try {
            h.host.console("ac preset pvp");
            assertEquals(45, h.plugin.getConfig().getInt("suspicion.thresholds.kick"));
            assertFalse(h.plugin.getConfig().getBoolean("checks.bhop-a.enabled", true));
            try (Stream<Path> files = Files.list(h.plugin.getDataFolder().toPath())) {
                assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("config-backup-")));
            }
        } finally {
            h.stop();
        }
    }

    @Test
    void optInChecksStayOffWhenThePaidSetRegisters() {
        Harness h = Harness.start(dir);
        try {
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
