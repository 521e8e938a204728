/*
 * Starts each test with a server where Steve is online as operator, then runs /sentinel from the
 * console or as a named player. It checks the console log or the player's received messages. The
 * tests cover subcommand output, the split between the view and admin permissions, tab completion,
 * VL inspection and reset, punishment, reload, lockdown and blacklist removal.
 */
package dev.sentinel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /sentinel from the console and in game: subcommands, permissions and tab completion. */
class CommandsTest {

    @TempDir Path dir;
    /**
     * Set afresh before each test, and the server is stopped after it, so no player or state
     * carries over between tests.
     */
    Harness h;
    Player admin;

    @BeforeEach
    void start() {
        h = Harness.start(dir);
        admin = h.join("Steve");
        h.host.op("Steve");
    }

    @AfterEach
    void stop() {
        h.stop();
    }

    /**
     * Matches a substring in any message the player has received so far, not only the newest.
     */
    boolean got(Player p, String text) {
        return p.receivedMessages().stream().anyMatch(m -> m.contains(text));
    }

    @Test
    void statusListsEveryCheckAndBareOrUnknownShowsHelp() {
        h.host.console("sentinel status");
        assertTrue(h.printed("Checks: 28"));
        assertTrue(h.printed("DB: SQLITE"));
        assertTrue(h.printed("- SignExploit: ON"));
        h.host.console("sentinel");
        assertTrue(h.printed("/sentinel unblacklist <ip>"));
        h.host.as("Steve", "sentinel bogus");
        assertTrue(got(admin, "/sentinel panel"));
    }

    @Test
    void permissionsGateViewAndAdmin() {
        Player guest = h.join("Guest");
        h.host.as("Guest", "sentinel status");
        // A player with no permissions gets only the refusal and no status output.
        assertEquals(List.of("No permission."), guest.receivedMessages().stream().filter(m -> m.contains("No perm") || m.contains("Checks")).toList());
        Player viewer = h.join("Viewer");
        // sentinelai.view is enough for status, but each admin subcommand's next message is the
        // refusal.
        viewer.setPermission("sentinelai.view", true);
        h.host.as("Viewer", "sentinel status");
        assertTrue(got(viewer, "Checks: 28"));
        for (String sub : List.of("reload", "lockdown", "unblacklist 1.2.3.4", "punish Guest", "reset Guest", "panel")) {
            int before = viewer.receivedMessages().size();
            h.host.as("Viewer", "sentinel " + sub);
            assertEquals("No permission.", viewer.receivedMessages().get(before), sub);
        }
        // The panel and alerts subcommands need a player, so both are refused from the console.
        h.host.console("sentinel panel");
        h.host.console("sentinel alerts");
        assertEquals(2, h.out().stream().filter(l -> l.equals("In-game only.")).count());
    }

    @Test
    void tabCompletesSubcommandsPlayersAndActions() {
        // Subcommands complete by prefix and player names ignoring case. After punish and a name,
        // the action list completes. A subcommand with no argument completions returns nothing,
        // and so does a player without permission.
        assertEquals(List.of("reload", "reset"), h.host.tabComplete(h.host.server().getConsoleSender(), "sentinel re"));
        assertEquals(List.of("Steve"), h.host.tabComplete(admin, "sentinel info st"));
        assertEquals(List.of("tempban"), h.host.tabComplete(admin, "sentinel punish Steve t"));
        assertEquals(List.of(), h.host.tabComplete(admin, "sentinel status x"));
        Player guest = h.join("Guest");
        assertEquals(List.of(), h.host.tabComplete(guest, "sentinel "));
    }

    @Test
    void infoVlResetAndPunishOnlinePlayers() {
        Player bob = h.join("Bob");
        // Four attacks from six blocks away leave a Reach VL of 1.00.
        h.attack(bob, ChecksTest.mob(bob, 0, 6), 4);                   // Reach
        h.host.as("Steve", "sentinel info Bob");
        assertTrue(got(admin, "Live: Bob"));
        assertTrue(got(admin, "- Reach: "));
        h.host.as("Steve", "sentinel violations Bob");
        assertTrue(got(admin, "Reach: 1.00") && got(admin, "Total: 1.00"));
        h.host.as("Steve", "sentinel vl Nobody");
        assertTrue(got(admin, "Player not online."));
        h.host.as("Steve", "sentinel reset Bob");
        assertTrue(got(admin, "Reset VL for Bob"));
        assertTrue(h.profile(bob).getAllVL().isEmpty());
        h.host.as("Steve", "sentinel vl Bob");
        assertTrue(got(admin, "None recorded."));
        h.host.as("Steve", "sentinel punish Bob warn");
        // The warning reaches Bob only after the next tick.
        assertTrue(got(admin, "Punished Bob (warn)"));
        h.host.tick(1);
        assertTrue(got(bob, "SentinelAI flagged you for suspicious behaviour. (KillAura)"));
        h.host.as("Steve", "sentinel punish");
        assertTrue(got(admin, "Usage: /sentinel punish <player> [action]"));
    }

    @Test
    void punishRefusesAnOfflineNameThatBeginsAnOnlinePlayersName() {
        Player alexander = h.join("Alexander");
        h.host.as("Steve", "sentinel punish Alex warn");
        assertTrue(got(admin, "Player not online."));
        h.host.tick(1);
        assertFalse(got(alexander, "flagged you"));
    }

    @Test
    void reloadRereadsTheConfigAndUndoesPanelToggles() throws Exception {
        h.plugin.getCheckRegistry().get("Speed").setEnabled(false);
        // The plug-in's config sits under plugins/SentinelAI inside the test's temporary
        // directory.
        File file = dir.resolve("plugins/SentinelAI/config.yml").toFile();
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        cfg.set("checks.fly.enabled", false);
        cfg.save(file);
        h.host.as("Steve", "sentinel reload");
        assertTrue(got(admin, "Reloaded v1.2.0."));
        assertTrue(h.plugin.getCheckRegistry().get("Speed").isEnabled());
        assertFalse(h.plugin.getCheckRegistry().get("Fly").isEnabled());
    }

    @Test
    void lockdownAndUnblacklist() {
        // With no lockdown active, the lockdown subcommand only reports that fact.
        h.host.console("sentinel lockdown");
        assertTrue(h.printed("No lockdown currently active."));
        assertEquals(null, h.host.join("Bot42", "10.1.1.1", null));      // bot name blacklists the IP
        assertEquals(null, h.host.join("Alice", "10.1.1.1", null));
        h.host.console("sentinel unblacklist 10.1.1.1");
        assertTrue(h.printed("Removed 10.1.1.1 from blacklist."));
        // Once the address is removed from the blacklist, the same login that was refused before
        // passes.
        assertNotNull(h.host.join("Alice", "10.1.1.1", null));
    }
}
