/*
 * Drives /sentinel (alias /ac), /sus, /mods and /clientinfo in FREE mode, both from the console
 * and as players. Each test checks printed text, saved config and plugin state. Alice starts as op
 * and Bob as a plain player. console runs lines, gathers what the host printed and fails on any
 * visible closing tag. count tallies how often a phrase appears, which lets each alias be shown to
 * answer alike. Settings changes are checked both in the live config and in config.yml reloaded
 * from disk.
 */
package dev.sentinel.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sentinel.Harness;
import dev.sentinel.Sentinel;
import dev.sentinel.core.PresetManager;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.standin.HostOutput;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /sentinel (/ac), /sus and /mods in FREE mode: every subcommand, its aliases, admin gate and tab completion. */
class SentinelCommandTest {

    @TempDir Path dir;
    private Harness h;
    private Player alice, bob;

    @BeforeEach
    void start() {
        h = Harness.start(dir);
        alice = h.join("Alice");
        h.host.op("Alice");
        bob = h.host.join("Bob", "203.0.113.9", "vanilla");
    }

    @AfterEach
    void stop() {
        h.stop();
    }

    /** Runs console lines and returns what was printed (where no MiniMessage closing tag may show as text). */
    private String console(String... lines) {
        // Clearing first keeps startup output and earlier commands out of the result.
        HostOutput.clear();
        for (String line : lines) h.host.console(line);
        String out = String.join("\n", HostOutput.lines());
        assertFalse(java.util.regex.Pattern.compile("</[a-z_]+>").matcher(out).find(), "unmatched closing tag shown as text: " + out);
        return out;
    }

    private static int count(String text, String part) {
        // A limit of -1 keeps trailing empty pieces, so the piece count minus one is the number of
        // matches. quote makes the part literal: 'a.b' in 'a.b a.b' gives 3 pieces, so 2 matches.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void helpInfoStatsLicenceAndReloadAnswerUnderEveryAlias() throws Exception {
        // The bare command and an unknown subcommand both print the help line, hence a count of
        // two.
        String out = console("sentinel", "ac nonsense");
        assertEquals(2, count(out, "Commands: info, integrations, stats, checks"), out);
        // FREE mode runs ten checks, and the host reports TPS 20.0.
        assertTrue(console("ac info").contains("Sentinel v2.4.0 — 10 checks active, TPS 20.0"));
        out = console("ac integrations", "ac sources", "ac collab");
        assertEquals(3, count(out, "Sentinel collaboration profile"), out);
        assertTrue(console("ac stats").contains("Players tracked: 2 — combined suspicion: 0 — TPS: 20.00"));
        out = console("ac commands", "ac cmds", "ac help");
        assertEquals(3, count(out, "Sentinel commands (also on console; alias /ac)"), out);
        assertEquals(3, count(out, "/ac preset [name]"), out);
        out = console("ac license", "ac lic");
        assertEquals(2, count(out, "Free mode — 10 basic checks active. Run /ac activate <key>"), out);
        assertTrue(console("ac antixray").contains("Anti-X-Ray advisor is not running"));

        Path cfg = h.plugin.getDataFolder().toPath().resolve("config.yml");
        // Edits the file on disk so reload has a changed value to pick up:
        // suspicion.decay-per-minute goes from 3.0 to 7.5.
        Files.writeString(cfg, Files.readString(cfg).replace("decay-per-minute: 3.0", "decay-per-minute: 7.5"));
        assertTrue(console("ac reload").contains("Configuration reloaded."));
        assertEquals(7.5, h.plugin.getConfig().getDouble("suspicion.decay-per-minute"));
    }

    @Test
    void suspicionViewsShowFlagsPerCheckCategoryAndShadow() {
        h.flag(bob, "reach-a", 2);
        h.flag(bob, "reach-a", 1);
        h.flag(bob, "speed-a", 1);
        h.plugin.suspicion().violation("badpackets-a", 5.0, bob, "NaN pitch", 1); // packet id, not a registered check
        h.plugin.suspicion().violation("speed-b", 1.0, bob, "shadowed", 1);       // in shadow-mode.checks

        String out = console("ac checks");
        // reach-a was flagged in two calls, so it shows flags:2; speed-a had one call.
        assertTrue(out.contains("reach-a w1 flags:2") && out.contains("speed-a w1 flags:1"), out);
        // Of the ten registered checks, two flagged, leaving eight silent. The unregistered
        // badpackets-a still gets its own line.
        assertTrue(out.contains("8 checks silent this session") && out.contains("badpackets-a flags:1"), out);
        // The four flags are reach-a twice, speed-a once and badpackets-a once. The shadowed
        // speed-b is left out of this total.
        assertTrue(out.contains("4 total flags this session"), out);
        // 'all' lists all ten registered checks, silent ones included.
        assertEquals(10, count(console("ac checks all"), " w1 flags:"));
        out = console("ac checks reach");
        assertTrue(out.contains("reach-a w1") && !out.contains("speed-a") && out.contains("filter: reach"), out);
        // speed-b is listed under shadow-mode.checks, so it appears in the shadow view as a
        // would-flag.
        assertTrue(console("ac shadow").contains("speed-b would-flag:1"));

        out = console("ac sus", "sus");
        assertEquals(2, count(out, "1. Bob "), out);
        // reach-a x3 sums the amounts 2 and 1. Either second entry is accepted because speed-a and
        // badpackets-a both flagged once and may tie.
        assertTrue(out.contains("reach-a x3, speed-a x1") || out.contains("reach-a x3, badpackets-a x1"), out);
        out = console("ac sus Bob");
        assertTrue(out.contains("Combat: Reach A") && out.contains("Movement: Speed A"), out);
        assertTrue(out.contains("Evidence: 5 suspicious actions") && out.contains("Recent: "), out);
        out = console("ac check Bob", "ac inspect Bob");
        assertEquals(2, count(out, "Bob — suspicion"), out);
        assertEquals(2, count(out, "reach-a: x3"), out);
        // With no name, check prints its usage line. Each unknown name prints 'Player not
        // online.', once for inspect and once for sus.
        out = console("ac check", "ac inspect Nobody", "ac sus Nobody");
        assertTrue(out.contains("Usage: /ac check <player>") && count(out, "Player not online.") == 2, out);
    }

    @Test
    void alertsToggleIsPerStaffMember() {
        // Alerts start on for staff, so this first toggle turns them off.
        h.host.as("Alice", "ac alerts");
        assertTrue(alice.receivedMessages().contains("Alerts disabled."));
        h.flag(bob, "reach-a", 4);
        // While alerts are off, Bob's reach-a flag must send Alice nothing that mentions it.
        assertFalse(alice.receivedMessages().stream().anyMatch(m -> m.contains("reach-a")));
        h.host.as("Alice", "ac alerts");
        assertTrue(alice.receivedMessages().contains("Alerts enabled."));
        h.flag(bob, "reach-a", 1);
        assertTrue(alice.receivedMessages().stream().anyMatch(m -> m.contains("reach-a")), alice.receivedMessages().toString());
    }

    @Test
    void clientPolicyCommandsWriteTheSettingsTheFingerprintReads() {
        // With no argument the command reports the current mode, blacklist by default.
        assertTrue(console("ac clientmode").contains("Client mode is blacklist."));
        assertTrue(console("ac client-mode vanilla").contains("Client mode set to vanilla-only."));
        assertTrue(console("ac clientmode bogus").contains("Unknown mode."));
        assertTrue(console("ac strict").contains("Strict mode ON."));
        assertTrue(console("ac clientmode").contains("Client mode is vanilla-only."));
        assertTrue(console("ac strict off").contains("Strict mode OFF."));
        assertTrue(console("ac strict on").contains("Strict mode ON."));
        console("ac clientmode whitelist");
        // Switching to whitelist right after strict was turned on leaves strict-mode false.
        assertFalse(h.plugin.getConfig().getBoolean("fingerprint.strict-mode"));

        // Names match ignoring case. The second allow finds the name already present, and the
        // capitalised disallow removes it, so only the later-added name remains.
        String out = console("ac allowclient Meteor Client", "ac allow meteor client", "ac allow list",
                "ac allowclient Wurst", "ac disallow METEOR CLIENT", "ac deny Baritone", "ac denyclient");
        assertTrue(out.contains("Allowed Meteor Client.") && out.contains("meteor client is already allowed."), out);
        assertTrue(out.contains("Allowed clients (join even when detected): Meteor Client"), out);
        assertTrue(out.contains("Removed METEOR CLIENT from the allow-list.") && out.contains("Baritone was not in the allow-list."), out);
        assertTrue(out.contains("Usage: /ac denyclient <mod>"), out);

        // Reading config.yml back from disk shows the commands saved their changes, not just set
        // them in memory.
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(h.plugin.getDataFolder().toPath().resolve("config.yml").toFile());
        assertEquals("whitelist", saved.getString("fingerprint.mode"));
        assertFalse(saved.getBoolean("fingerprint.strict-mode"));
        assertEquals(List.of("Wurst"), saved.getStringList("fingerprint.allowed-clients"));

        // vanilla-only, written by the command, keeps a Fabric client out at the fingerprint check
        console("ac clientmode vanilla-only");
        Player fab = h.host.join("Fab", "198.51.100.4", "fabric");
        // Ticks past the fingerprint check delay (60 if unset) so the check runs on the
        // fabric-brand join.
        h.host.tick(h.plugin.getConfig().getInt("fingerprint.check-delay-ticks", 60) + 1);
        assertFalse(fab.isOnline());
    }

    @Test
    void adminSubcommandsNeedSentinelAdmin() {
        Player carol = h.host.join("Carol", "198.51.100.7", "vanilla");
        // Carol has sentinel.alerts but not sentinel.admin, so each of the seven admin subcommands
        // must refuse her.
        carol.setPermission("sentinel.alerts", true);
        for (String sub : List.of("clientmode off", "allowclient X", "denyclient X", "strict", "preset pvp",
                "activate SENT-AAAA", "unban Bob")) {
            h.host.as("Carol", "ac " + sub);
        }
        assertEquals(7, carol.receivedMessages().stream().filter(m -> m.startsWith("You need sentinel.admin")).count(),
                carol.receivedMessages().toString());
        // The refusals changed nothing: the mode is still blacklist and the allow-list is empty.
        assertTrue(console("ac clientmode").contains("Client mode is blacklist."));
        assertTrue(h.plugin.getConfig().getStringList("fingerprint.allowed-clients").isEmpty());

        h.host.as("Bob", "ac info");
        h.host.as("Bob", "sus");
        h.host.as("Bob", "mods");
        // Bob lacks even the base permission, so all three commands refuse him.
        assertEquals(3, bob.receivedMessages().stream().filter(m -> m.contains("do not have permission")).count());
    }

    @Test
    void presetsListAndApplyEachOfTheNine() throws Exception {
        String out = console("ac preset");
        for (String name : PresetManager.NAMES) assertTrue(out.contains(" " + name), name);
        assertTrue(console("ac preset bogus").contains("Unknown preset 'bogus'."));
        Path data = h.plugin.getDataFolder().toPath();
        for (String name : PresetManager.NAMES) {
            // Names are upper-cased to show that preset lookup ignores case.
            assertTrue(console("ac preset " + name.toUpperCase()).contains("Preset '" + name + "' applied."), name);
            YamlConfiguration preset = YamlConfiguration.loadConfiguration(new InputStreamReader(
                    Sentinel.class.getResourceAsStream("/presets/" + name + ".yml"), StandardCharsets.UTF_8));
            assertFalse(preset.getKeys(false).isEmpty(), name);
            // A preset file must not contain the checks or packet sections.
            assertFalse(preset.contains("checks") || preset.contains("packet"), name + " touches per-check settings");
            YamlConfiguration saved = YamlConfiguration.loadConfiguration(data.resolve("config.yml").toFile());
            for (String key : preset.getKeys(true)) {
                // Section nodes are skipped so that only leaf values are compared, both live and
                // as saved.
                if (preset.get(key) instanceof ConfigurationSection) continue;
                assertEquals(preset.get(key), h.plugin.getConfig().get(key), name + ": " + key);
                assertEquals(preset.get(key), saved.get(key), name + ": " + key);
            }
            // one backup a second: clear it so the next preset in this same second gets its own
            try (var files = Files.list(data)) {
                List<Path> backups = files.filter(f -> f.getFileName().toString().startsWith("config-backup-")).toList();
                assertFalse(backups.isEmpty(), name + ": config backed up");
                for (Path f : backups) Files.delete(f);
            }
        }
        // bhop-a.enabled stays false after all nine presets. The default of true makes a missing
        // key fail here too.
        assertFalse(h.plugin.getConfig().getBoolean("checks.bhop-a.enabled", true), "per-check settings left alone");
    }

    @Test
    void unbanLiftsASentinelBanOnlineAndOffline() throws Exception {
        UUID bobId = bob.getUniqueId();
        h.await(() -> h.plugin.records().lookupByName("Bob") != null);
        assertTrue(console("ac unban Bob").contains("Bob is not banned."));
        // A ban is written straight into the ban store and the record marked banned. Bob then
        // quits, so his rejoin is refused and join returns null.
        h.plugin.bans().recordBan(bobId, "Bob", "Cheating (reach-a)", "ABCD2345", 0);
        h.plugin.records().setStatus(bobId, "banned");
        h.host.quit("Bob");
        assertNull(h.host.join("Bob", "203.0.113.9", "vanilla"));

        console("ac unban Bob");
        // Unbanning an offline player finishes asynchronously, so the output line is polled.
        h.await(() -> HostOutput.lines().contains("Unbanned Bob."));
        assertFalse(h.plugin.bans().isBanned(bobId));
        h.await(() -> "unbanned".equals(h.plugin.records().lookupByName("Bob").status));
        assertNotNull(h.host.join("Bob", "203.0.113.9", "vanilla"));

        String out = console("ac unban", "ac unban Nobody");
        // The unknown-name reply arrives after an async record lookup and is polled, while the
        // usage line is checked from the immediate output.
        h.await(() -> HostOutput.lines().contains("No record for Nobody."));
        assertTrue(out.contains("Usage: /ac unban <player>"), out);
    }

    @Test
    void activateRefusesAMadeUpKeyAndNothingUnlocks() {
        assertTrue(console("ac activate").contains("Usage: /ac activate <key>"));
        String out = console("ac activate SENT-ABCD EFGH-2345-WXYZ");
        assertTrue(out.contains("✘ Activation failed."), out);
        // After the failed activation, every paid part must still be absent and FREE mode
        // unchanged.
        assertFalse(h.plugin.license().isActivated());
        assertEquals(10, h.plugin.checks().getChecks().size());
        assertFalse(Files.exists(h.plugin.getDataFolder().toPath().resolve("license.dat")));
        assertNull(h.plugin.ai());
        assertNull(h.plugin.clientProbe());
        assertTrue(console("ac lookup Bob").contains("requires Pro"));
        assertTrue(console("ac license").contains("Free mode"));
    }

    @Test
    void paidSubcommandsAnswerWithTheirRefusalInFreeMode() {
        List<String> pro = List.of("mods Bob", "client Bob", "logs Bob", "history Bob", "lookup Bob", "export",
                "alts Bob", "replay Bob", "replays Bob", "verbose", "freeze Bob", "blocklog", "bl 1 2 3", "binspect",
                "containerlog 1 2 3", "cl", "chestlog", "rollback t:1h", "rb t:1h", "restore t:1h", "testmode Bob",
                "test Bob", "appeal ABCD2345", "reset Bob full", "probe Bob", "ai", "intel overview");
        // All paid subcommands run in one console batch, and each prints the refusal once, so the
        // count must equal the list size.
        String out = console(pro.stream().map(s -> "ac " + s).toArray(String[]::new));
        assertEquals(pro.size(), count(out, "That command requires Pro or Ultimate. Your license is Free mode."), out);
        out = console("ac dailyreport", "ac report 12");
        assertEquals(2, count(out, "That command requires Ultimate. Your license is Free mode."), out);
        // The standalone /mods and /clientinfo commands refuse the same way, with or without a
        // name.
        out = console("mods Bob", "clientinfo Bob", "client");
        assertEquals(3, count(out, "requires Pro or Ultimate"), out);
        h.host.as("Alice", "ac verbose");
        h.host.as("Alice", "mods");
        assertEquals(2, alice.receivedMessages().stream().filter(m -> m.contains("requires Pro")).count());
        // The refused freeze and testmode must not have touched Bob, and the refused export must
        // not create an exports folder.
        assertFalse(h.plugin.freeze().isFrozen(bob.getUniqueId()) || h.plugin.testMode().isActive(bob.getUniqueId()));
        assertFalse(Files.exists(h.plugin.getDataFolder().toPath().resolve("exports")));
    }

    @Test
    void tabCompletionOffersSubcommandsNamesAndOptions() {
        var c = h.host.server().getConsoleSender();
        // An empty argument offers 38 subcommand names and aliases.
        assertEquals(38, h.host.tabComplete(c, "ac ").size());
        // Completion filters by the prefix 'c' and keeps its own order, which is not alphabetical.
        assertEquals(List.of("checks", "check", "clientmode", "commands", "containerlog"), h.host.tabComplete(c, "sentinel c"));
        assertEquals(List.of("Alice", "Bob"), h.host.tabComplete(c, "ac inspect "));
        assertEquals(List.of("Bob"), h.host.tabComplete(c, "ac unban B"));
        assertEquals(List.of("Alice", "Bob", "view"), h.host.tabComplete(c, "ac replay "));
        assertEquals(List.of("Bob"), h.host.tabComplete(c, "ac replay view B"));
        // After r:10, a partial 't' offers the three time options.
        assertEquals(List.of("t:30m", "t:2h", "t:1d"), h.host.tabComplete(c, "ac rollback r:10 t"));
        // The u: prefix completes player names ignoring case, so 'a' gives u:Alice.
        assertEquals(List.of("u:Alice"), h.host.tabComplete(c, "ac rb u:a"));
        assertEquals(List.of("#preview"), h.host.tabComplete(c, "ac restore #"));
        assertEquals(List.of("overview", "report", "patterns", "export", "ask", "Alice", "Bob"), h.host.tabComplete(c, "ac ai "));
        console("ac allow Jesus Mod");
        // The allow-list entry added just before is offered for deny, matched ignoring case.
        assertEquals(List.of("Jesus Mod"), h.host.tabComplete(c, "ac deny j"));
        assertEquals(List.of("full"), h.host.tabComplete(c, "ac reset Bob f"));
        assertEquals(List.of("vanilla-only"), h.host.tabComplete(c, "ac client-mode v"));
        assertEquals(List.of("survival", "skyblock"), h.host.tabComplete(c, "ac preset s"));
        assertEquals(List.of("on", "off"), h.host.tabComplete(c, "ac strict "));
        assertEquals(List.of("reach-a"), h.host.tabComplete(c, "ac checks r"));
        assertEquals(List.of("Bob"), h.host.tabComplete(c, "clientinfo b"));
        // A subcommand that takes no arguments offers nothing.
        assertEquals(List.of(), h.host.tabComplete(c, "ac info x"));
    }
}
