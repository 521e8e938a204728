/*
 * Drives the inventory panel opened with /sentinel panel through Harness clicks and checks the
 * screen title, slot items, Steve's chat replies and plugin state after each button. Every test
 * starts on a fresh server where Steve is op and already has the main screen open, and Bob already
 * carries one Reach flag, so the player list, the stats item and the player detail screen have
 * data to show. The helpers read the top inventory of Steve's open view by slot index and strip
 * colour codes from display names before comparing. Slot numbers in the tests are button
 * positions; a raw slot past the top inventory's size lands in the player's own inventory.
 */
package dev.sentinel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sentinel.gui.AdminPanel;
import dev.sentinel.gui.PanelListener;

import java.nio.file.Path;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The inventory panel opened with /sentinel panel: every screen and button. */
class PanelTest {

    @TempDir Path dir;
    Harness h;
    Player admin, bob;

    @BeforeEach
    void start() {
        // Steve is opped after joining, and the panel is opened as the last step, so each test
        // begins on the main screen with Bob's flag already counted.
        h = Harness.start(dir);
        admin = h.join("Steve");
        h.host.op("Steve");
        bob = h.join("Bob");
        h.attack(bob, ChecksTest.mob(bob, 0, 6), 4);                   // Reach flag and alert
        h.host.as("Steve", "sentinel panel");
    }

    @AfterEach
    void stop() {
        h.stop();
    }

    String title() {
        return admin.getOpenInventory().getTitle();
    }

    ItemStack slot(int i) {
        return admin.getOpenInventory().getTopInventory().getItem(i);
    }

    /**
     * Throws a NullPointerException when the slot is empty, so a missing button fails the test at
     * the lookup.
     */
    String name(int i) {
        return ChatColor.stripColor(slot(i).getItemMeta().getDisplayName());
    }

    /**
     * Searches every message Steve has received since joining, so text sent by an earlier step of
     * the same test still matches.
     */
    boolean got(String text) {
        return admin.receivedMessages().stream().anyMatch(m -> m.contains(text));
    }

    @Test
    void mainScreenShowsPlayersStatsAndButtons() {
        assertEquals(PanelListener.getMainTitle(), title());
        assertEquals(Material.PLAYER_HEAD, slot(1).getType());
        // Slot 1 holds Bob's head; the flag from setup then shows in the lore of the stats item at
        // slot 48 as one flag.
        assertEquals("Bob", name(1));
        assertTrue(slot(48).getItemMeta().getLore().contains(ChatColor.translateAlternateColorCodes('&', "&7Flags: &c1")));
        assertTrue(h.click(admin, 50).isCancelled());                 // filler pane: nothing moves
        assertEquals(PanelListener.getMainTitle(), title());
        h.click(admin, 51);                                            // Clear All VLs
        assertTrue(got("All VLs cleared.") && h.profile(bob).getAllVL().isEmpty());
        h.click(admin, 47);                                            // Violation Log (from the DB)
        // The violation log is read from the database off the main thread, so the test ticks the
        // server until the reply arrives instead of checking at once.
        assertTrue(h.await(() -> got("Recent Detections:")));
        assertTrue(h.await(() -> admin.receivedMessages().stream().anyMatch(m -> m.contains("Bob | Reach"))));
        // The screen is reopened before each further button because Reload and Close leave no
        // panel open.
        h.host.as("Steve", "sentinel panel");
        h.click(admin, 49);                                            // Reload
        assertTrue(got("Reloaded."));
        assertFalse(title().equals(PanelListener.getMainTitle()));    // closed
        h.host.as("Steve", "sentinel panel");
        h.click(admin, 53);
        assertFalse(title().equals(PanelListener.getMainTitle()));
    }

    @Test
    void checksScreenTogglesChecks() {
        h.click(admin, 45);
        assertEquals(PanelListener.getChecksTitle(), title());
        assertEquals("KillAura", name(0));
        // Checks fill the screen from slot 0 in registry order, with KillAura first and
        // SignExploit at slot 27.
        assertEquals("SignExploit", name(27));
        h.click(admin, 0);
        assertFalse(h.plugin.getCheckRegistry().get("KillAura").isEnabled());
        assertEquals(Material.RED_CONCRETE, slot(0).getType());
        assertTrue(got("KillAura disabled."));
        // A second click turns KillAura back on, showing the button toggles rather than only
        // disabling.
        h.click(admin, 0);
        assertTrue(h.plugin.getCheckRegistry().get("KillAura").isEnabled());
        h.click(admin, 53);
        assertEquals(PanelListener.getMainTitle(), title());
    }

    @Test
    void antiBotScreenLiftsLockdownAndClearsBlacklist() {
        assertNull(h.host.join("Bot1", "10.0.0.7", null));           // blacklists 10.0.0.7
        h.plugin.getAntiBotManager().blacklistIP("10.0.0.8", 60_000);
        h.host.as("Steve", "sentinel panel");
        h.click(admin, 46);
        assertEquals(PanelListener.getBotTitle(), title());
        assertTrue(slot(4).getItemMeta().getLore().stream().anyMatch(l -> ChatColor.stripColor(l).equals("Blacklisted IPs: 2")));
        h.click(admin, 12);                                            // Clear Blacklist
        assertTrue(got("Blacklist cleared."));
        assertTrue(h.plugin.getAntiBotManager().getBlacklist().isEmpty());
        // The threshold is changed in the live config without a reload, and the next join is
        // expected to read it.
        h.plugin.getConfig().set("antibot.attack-threshold", 1);
        h.host.join("Carl", "10.0.0.9", null);                         // one join now counts as an attack
        assertTrue(h.plugin.getAntiBotManager().isLockdownActive());
        h.click(admin, 10);
        assertTrue(got("Lockdown lifted."));
        assertFalse(h.plugin.getAntiBotManager().isLockdownActive());
        // Slot 26 is the last slot of the 27-slot anti-bot screen and returns to the main screen.
        h.click(admin, 26);
        assertEquals(PanelListener.getMainTitle(), title());
    }

    @Test
    void aClickInTheOwnInventoryUnderTheAntiBotScreenIsNoButton() {
        h.plugin.getAntiBotManager().blacklistIP("10.0.0.8", 60_000);
        h.click(admin, 46);
        admin.getInventory().setItem(12, new ItemStack(Material.STONE));
        // In a view whose top has 27 slots, raw slots from 27 on map to the player's main
        // inventory starting at slot 9, so raw 30 is own slot 12, the same index as the Clear
        // Blacklist button; the blacklist must keep its one entry.
        h.click(admin, 27 + 3);                                        // own slot 12, below the 27 panel slots
        assertEquals(1, h.plugin.getAntiBotManager().getBlacklist().size());
        assertFalse(got("Blacklist cleared."));
    }

    @Test
    void theOlderChecksPanelOpensWithMoreChecksThanSlots() {
        // With 28 checks and 27 slots, the first slot still shows KillAura and the last slot keeps
        // the Back button instead of a check.
        new AdminPanel(h.plugin).openChecksPanel(admin);               // 28 checks, 27 slots
        assertEquals("KillAura", name(0));
        assertEquals("Back", name(26));
    }

    @Test
    void playerDetailResetsPunishesAndGoesBack() {
        h.click(admin, 1);                                             // Bob's head
        assertEquals("Player: Bob", ChatColor.stripColor(title()));
        assertEquals("Reach", name(9));
        // Slot 9 starts the list of Bob's flagged checks; lime wool marks the Reach entry.
        assertEquals(Material.LIME_WOOL, slot(9).getType());
        h.click(admin, 49);
        assertEquals(PanelListener.getMainTitle(), title());
        h.click(admin, 1);
        h.click(admin, 53);                                            // Close
        assertFalse(title().contains("Player: Bob"));
        h.host.as("Steve", "sentinel panel");
        h.click(admin, 1);
        h.click(admin, 47);                                            // Reset Violations
        assertTrue(got("Reset VL for Bob") && h.profile(bob).getAllVL().isEmpty());
        h.click(admin, 45);                                            // Manual Punish: kick
        // The kick happens on a later tick, so one tick runs before Bob's online state and the
        // console kick line are checked.
        h.host.tick(1);
        assertFalse(bob.isOnline());
        assertTrue(h.printed("[kick Bob] Kicked by SentinelAI"));
    }

    @Test
    void clicksWithoutAdminAreLeftAlone() {
        Player guest = h.join("Guest");
        // The guest is not op; the click is expected to pass through uncancelled and the screen to
        // stay on the main panel.
        new PanelListener(h.plugin).openMain(guest);
        assertFalse(h.click(guest, 45).isCancelled());
        assertEquals(PanelListener.getMainTitle(), guest.getOpenInventory().getTitle());
    }
}
