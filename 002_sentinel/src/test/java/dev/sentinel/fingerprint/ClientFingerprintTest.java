/*
 * Checks how joining clients are judged by the brand and plugin channels they send, with the
 * fingerprint check running 60 ticks after each join. Setup adds one custom channel signature and
 * an opped staff account. Helpers join players with a chosen brand and channels, then read kicks
 * from console output, staff messages and suspicion. Tests change fingerprint config at runtime to
 * cover the blacklist, whitelist and strict policies and the kick-then-ban ladder.
 */
package dev.sentinel.fingerprint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sentinel.Harness;
import dev.sentinel.api.event.SentinelPunishmentEvent;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.standin.HostOutput;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Client brand and channels, checked check-delay-ticks (60) after a join (FREE mode). */
class ClientFingerprintTest {

    @TempDir Path dir;
    Harness h;
    Player mod;

    @BeforeEach
    void start() {
        // A CHANNEL signature matching any channel that contains evilmod, checked ahead of the
        // built-in ones.
        h = Harness.start(dir, Map.of("fingerprint.signatures",
                List.of(Map.of("name", "HouseRule", "type", "CHANNEL", "contains", "evilmod"))));
        mod = h.host.join("Mod", "10.0.0.9", "vanilla");
        h.host.op("Mod");
    }

    @AfterEach
    void stop() { h.stop(); }

    Player join(String name, String brand, String... channels) {
        // The last octet is the name length plus 20, so Cheater (7) gets 27, and names of equal
        // length share one address.
        return h.host.join(name, "10.0.0." + (name.length() + 20), brand, channels);
    }

    boolean online(String name) { return h.host.server().getPlayerExact(name) != null; }

    boolean kickedWith(String name, String text) {
        return HostOutput.lines().stream().anyMatch(l -> l.startsWith("[kick " + name + "] ") && l.contains(text));
    }

    boolean modSaw(String text) { return mod.receivedMessages().stream().anyMatch(m -> m.contains(text)); }

    double suspicion(Player p) { return h.plugin.playerData().get(p).suspicion; }

    @Test
    void aCheatClientIsKickedWithAWarningThenBannedWhenItReturns() throws Exception {
        List<SentinelPunishmentEvent> events = new ArrayList<>();
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler public void on(SentinelPunishmentEvent e) { events.add(e); }
        }, h.plugin);
        Player p = join("Cheater", "meteor-client");
        // At tick 59 the check has not run yet; the 60th tick triggers it.
        h.host.tick(59);
        assertTrue(online("Cheater"));
        h.host.tick(1);
        assertTrue(kickedWith("Cheater", "Disallowed client detected: Meteor Client\nProtected by Sentinel"));
        assertTrue(modSaw("Cheater joined with Meteor Client (brand 'meteor-client') — kicked with warning"));
        // The warning kick is counted in history, and that count turns the next detection into a
        // ban.
        assertEquals(1, h.plugin.bans().history(p.getUniqueId(), "fingerprint-kick"));
        assertTrue(events.isEmpty(), "the warning kick fires no punishment event");

        join("Cheater", "meteor-client");
        // Waits past the 60-tick delay for the second join.
        h.host.tick(61);
        assertEquals(SentinelPunishmentEvent.Action.BAN, events.get(0).getAction());
        assertEquals("Disallowed client: Meteor Client", events.get(0).getReason());
        assertTrue(h.plugin.bans().isBanned(p.getUniqueId()));
        // A null join means the ban refused the login, even though the brand now sent is a plain
        // one.
        assertNull(join("Cheater", "vanilla"));
        assertTrue(h.plugin.evidence().tail(p.getUniqueId(), 9).stream()
                .anyMatch(l -> l.contains("\"check\":\"fingerprint\"") && l.contains("matched Meteor Client")));
    }

    @Test
    void blacklistModeActsOnSignaturesSpoofsAndLateChannelsAndOnlyWeighsTheRest() {
        // Five players checked in one pass: a plain modded client, a configured signature, a
        // vanilla brand with a mod channel, an advisory channel and no brand at all.
        join("Fab", "fabric", "fabric:registry");
        join("Sig", "fabric", "evilmod:main");
        join("Spoof", "vanilla", "somemod:sync");
        Player amb = join("Amb", "custom", "rise:main");
        Player bare = join("Bare", null);
        h.host.tick(60);
        assertTrue(kickedWith("Sig", "HouseRule"), "a configured signature comes first");
        assertTrue(kickedWith("Spoof", "Spoofed client (brand=vanilla + 1 mod channels)"));
        assertTrue(online("Amb") && online("Bare") && online("Fab"));
        // An advisory match only adds suspicion (8 here) and a staff note; a missing brand adds
        // 10.
        assertEquals(8.0, suspicion(amb), 1e-9);
        assertTrue(modSaw("Amb matched Rise? (channel namespace 'rise') — advisory only, not punished"));
        assertEquals(10.0, suspicion(bare), 1e-9);
        assertTrue(modSaw("Bare joined using no brand sent"));
        assertTrue(modSaw("Fab joined using fabric"));
        assertFalse(modSaw("Fab joined using fabric (unrecognised"));
        Bukkit.getPluginManager().callEvent(new PlayerRegisterChannelEvent(amb, "rise:main"));
        assertEquals(8.0, suspicion(amb), 1e-9, "a channel registered again is not weighed again");

        Bukkit.getPluginManager().callEvent(new PlayerRegisterChannelEvent(amb, "wurst:hack"));
        assertTrue(kickedWith("Amb", "Disallowed client detected: Wurst"), "a late channel is checked at once");
    }

    @Test
    void staffSeeBrandsAndChannelsAsSent() {
        // Tag-like markup in brands and channels reaches staff as literal text, and a tag inside a
        // brand does not stop the brand matching.
        join("Tag", "<red>tag</red>");
        join("Chan", "custom", "<b>printer:y");
        join("Met", "meteor<b>x");
        h.host.tick(60);
        assertTrue(modSaw("Tag joined using <red>tag</red> (unrecognised"));
        assertTrue(modSaw("Chan matched Printer mod (channel '<b>printer:y')"));
        assertTrue(modSaw("Met joined with Meteor Client (brand 'meteor<b>x')"));
    }

    @Test
    void allowListPoliciesAndTheClientWhitelist() {
        // In whitelist mode only the listed brand passes; anything else is kicked as a non-vanilla
        // client.
        h.plugin.getConfig().set("fingerprint.mode", "whitelist");
        h.plugin.getConfig().set("fingerprint.allowed-brands", List.of("fabric"));
        join("Fab", "fabric");
        join("Lunar", "lunarclient:1.20");
        h.host.tick(60);
        assertTrue(online("Fab"));
        assertTrue(kickedWith("Lunar", "a non-vanilla client (lunarclient:1.20)"));

        h.plugin.getConfig().set("fingerprint.mode", "blacklist");
        h.plugin.getConfig().set("fingerprint.strict-mode", true);       // the legacy switch means vanilla-only
        h.plugin.getConfig().set("fingerprint.allowed-clients", List.of("meteor"));
        // Under strict mode a modded brand and a missing brand are both kicked, vanilla passes,
        // and an allowed client is spared.
        join("Fab2", "fabric");
        join("Van", "vanilla");
        join("Nobrand", null);
        join("Met", "meteor-client");
        h.host.tick(60);
        assertTrue(kickedWith("Fab2", "a non-vanilla client (fabric)"));
        assertTrue(kickedWith("Nobrand", "an unidentified client (sent no brand)"));
        assertTrue(online("Van"));
        assertTrue(online("Met"), "allowed-clients spares a matched client");

        h.plugin.getConfig().set("fingerprint.strict-mode", false);
        // With the ladder off, the first detection bans at once instead of kicking with a warning.
        h.plugin.getConfig().set("fingerprint.kick-then-ban", false);
        Player w = join("Wu", "wurst");
        h.host.tick(61);
        assertTrue(h.plugin.bans().isBanned(w.getUniqueId()), "no warning kick when the ladder is off");
    }
}
