/*
 * Checks that ContainerLogger records opens of block-backed containers and the item differences
 * between open and close, and that show() renders them. A chest starts with 10 diamonds and 5
 * stone. The first session takes 7 diamonds and adds 2 sand, which logs an open, a take and a put.
 * An inventory with no block behind it logs nothing. A second open ended by quitting logs only the
 * open.
 */
package dev.sentinel.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sentinel.Harness;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Pro: the container logger activateRuntime registers beside the block logger; read as /ac containerlog shows it. */
class ContainerLoggerTest {

    @TempDir Path dir;

    @Test
    void logsOpensTakesAndPutsPerContainer() throws Exception {
        Harness h = Harness.start(dir);
        try {
            ContainerLogger log = new ContainerLogger(h.plugin);
            h.plugin.getServer().getPluginManager().registerEvents(log, h.plugin);
            Player alice = h.join("Alice");
            log.show(alice, "world", 3, 64, 3);
            // With nothing logged for that spot, show() sends one fixed message.
            assertTrue(alice.receivedMessages().contains("No logged activity for this container."));
            Block b = alice.getWorld().getBlockAt(3, 64, 3);
            b.setType(Material.CHEST);
            Inventory inv = ((Chest) b.getState()).getInventory();
            inv.addItem(new ItemStack(Material.DIAMOND, 10), new ItemStack(Material.STONE, 5));

            alice.openInventory(inv);
            // Taking 7 from a stack of 10 logs as 7 taken, so the difference is counted by amount,
            // not by stack.
            inv.removeItem(new ItemStack(Material.DIAMOND, 7));   // part of a stack
            inv.addItem(new ItemStack(Material.SAND, 2));
            alice.closeInventory();
            alice.openInventory(Bukkit.createInventory(null, 9, "virtual"));   // no block behind it
            alice.closeInventory();
            alice.openInventory(inv);
            h.host.quit("Alice");   // an open session is dropped without a diff

            h.await(() -> h.plugin.records().lookupContainer("world", 3, 64, 3, 20).size() >= 4);   // through the store's writer thread
            Player staff = h.join("Staff");
            log.show(staff, "world", 3, 64, 3);
            // The first message is skipped, and the header and the four rows follow it.
            List<String> shown = staff.receivedMessages().subList(1, 6);
            assertEquals("———— Container log ————", shown.get(0));
            assertEquals(List.of("· 0s ago Alice opened the chest", "· 0s ago Alice opened the chest",
                    "· 0s ago Alice put in 2x sand", "· 0s ago Alice took 7x diamond"),
                    shown.subList(1, 5).stream().sorted().toList());
        } finally {
            h.stop();
        }
    }
}
