/*
 * Tests DupeWatch, registered for each test as a listener beside an opped staff player and the
 * watched player. The first test checks that picking up a high-value item stamps it with a
 * persistent-data watermark under the plugin's wm key and logs one dupe-watermark line, even when
 * the same item is picked up again, while a common item stays unstamped. The second checks that
 * quickly reopening one container alerts staff and logs evidence, and that the streak starts over
 * after a pause.
 */
package dev.sentinel.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sentinel.Harness;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Licensed: the dupe watch activateRuntime registers. */
class DupeWatchTest {

    @TempDir Path dir;
    private Harness h;
    private Player staff, alice;

    @BeforeEach
    void start() {
        h = Harness.start(dir);
        h.plugin.getServer().getPluginManager().registerEvents(new DupeWatch(h.plugin), h.plugin);
        staff = h.join("Staff");
        h.host.op("Staff");
        alice = h.join("Alice");
    }

    @AfterEach
    void stop() {
        h.stop();
    }

    private List<String> evidence() {
        return h.plugin.evidence().tail(alice.getUniqueId(), 10);
    }

    @Test
    void highValuePickupsAreWatermarkedOnce() {
        Item totem = alice.getWorld().dropItem(alice.getLocation(), new ItemStack(Material.TOTEM_OF_UNDYING));
        Item dirt = alice.getWorld().dropItem(alice.getLocation(), new ItemStack(Material.DIRT, 5));
        // The totem is picked up twice, and the second pickup must neither restamp it nor add
        // another evidence line.
        for (Item i : new Item[]{totem, dirt, totem}) Bukkit.getPluginManager().callEvent(new EntityPickupItemEvent(alice, i, 0));

        NamespacedKey wm = new NamespacedKey(h.plugin, "wm");
        String stamp = totem.getItemStack().getItemMeta().getPersistentDataContainer().get(wm, PersistentDataType.STRING);
        // The stamp is a 36-character id, then the player name, then a number, separated by pipes.
        assertTrue(stamp.matches("[0-9a-f-]{36}\\|Alice\\|\\d+"), stamp);
        assertNull(dirt.getItemStack().getItemMeta().getPersistentDataContainer().get(wm, PersistentDataType.STRING));
        assertEquals(1, evidence().size(), "stamped and logged once");
        assertTrue(evidence().get(0).contains("\"check\":\"dupe-watermark\"")
                && evidence().get(0).contains("stamped TOTEM_OF_UNDYING x1 wm=" + stamp.substring(0, 36)), evidence().get(0));
    }

    @Test
    void rapidContainerReopeningAlertsStaff() throws Exception {
        Inventory chest = Bukkit.createInventory(null, 27, "Chest");
        // Four open and close cycles are three reopens, which stays below the alert.
        for (int i = 0; i < 4; i++) { alice.openInventory(chest); alice.closeInventory(); }
        assertFalse(staff.receivedMessages().stream().anyMatch(m -> m.startsWith("[dupe?]")), "three quick reopens");
        alice.openInventory(chest);
        // The fifth open, which is the fourth reopen, raises the alert with this exact text.
        assertTrue(staff.receivedMessages().contains("[dupe?] Alice is rapidly recycling a container (possible dupe timing)."
                + " Review with /ac logs Alice"), staff.receivedMessages().toString());
        assertTrue(evidence().get(0).contains("dupe-container-recycle"));

        Thread.sleep(300);   // past dupe.container-recycle-ms: the streak starts over
        // Each cycle closes and then reopens, which gives four opens after the pause, one short of
        // the five that raised the first alert, so evidence stays at one line.
        for (int i = 0; i < 4; i++) { alice.closeInventory(); alice.openInventory(chest); }
        assertEquals(1, evidence().size());
    }
}
