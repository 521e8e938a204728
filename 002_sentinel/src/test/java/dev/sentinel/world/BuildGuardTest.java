/*
 * Checks that BuildGuard, which the harness runtime already registers, examines place events and
 * reports layouts that match symbol templates. On a match, the opped staff player gets a chat
 * alert and evidence gets a build-guard line. A solid wall must not match, a hooked cross drawn
 * one place event at a time must match, and sig runes completed by a single event must fit with
 * fill 1.00 and leak 0.00.
 */
package dev.sentinel.world;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sentinel.Harness;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Free tier: BuildGuard is registered by the core runtime. */
class BuildGuardTest {

    @TempDir Path dir;

    @Test
    void symbolBuildIsReportedAndASolidWallIsNot() {
        Harness h = Harness.start(dir);
        try {
            Player staff = h.host.join("Staff", "203.0.113.7", "vanilla");
            h.host.op("Staff");
            Player builder = h.host.join("Builder", "203.0.113.8", "vanilla");
            World w = builder.getWorld();

            // a plain 6x6 wall of concrete: every cell lit, no symbol
            for (int x = 0; x < 6; x++) for (int y = 0; y < 6; y++) place(h, builder, w.getBlockAt(-20 + x, 70 - y, 5), Material.BLACK_CONCRETE);
            assertFalse(staff.receivedMessages().stream().anyMatch(m -> m.contains("built what looks like")));

            // the same wall drawing a hooked cross, block by block
            SymbolMatcher.Template t = SymbolMatcher.buildTemplates(Set.of(SymbolMatcher.HOOKED_CROSS), 3, 3, 1).get(0);
            for (int r = 0; r < t.rows(); r++) {
                for (int c = 0; c < t.cols(); c++) {
                    // Only lit cells get a block, and each one goes through place(), so each block
                    // fires its own event.
                    if (t.cell(r, c)) place(h, builder, w.getBlockAt(20 + c, 80 - r, 5), Material.BLACK_CONCRETE);
                }
            }
            // One tick passes before the alert is checked, so the alert may arrive after the event
            // rather than during it.
            h.host.tick(1);
            assertTrue(staff.receivedMessages().stream().anyMatch(m -> m.contains("Builder built what looks like a hooked cross")),
                    staff.receivedMessages().toString());
            assertTrue(h.plugin.evidence().tail(builder.getUniqueId(), 5).stream().anyMatch(l -> l.contains("build-guard")));
        } finally {
            h.stop();
        }
    }

    @Test
    void sigRunesMatchTheirTemplateCellForCell() {
        Harness h = Harness.start(dir);
        try {
            Player builder = h.host.join("Builder", "203.0.113.8", "vanilla");
            World w = builder.getWorld();
            // two sig runes, the last block placed by hand: the template must fit them exactly
            String[] runes = {"####.####", "...#....#", ".##...##.", "#....#...", "####.####"};
            for (int r = 0; r < 5; r++) {
                for (int c = 0; c < 9; c++) {
                    if (runes[r].charAt(c) == '#') w.getBlockAt(20 + c, 80 - r, 5).setType(Material.BLACK_CONCRETE);
                }
            }
            place(h, builder, w.getBlockAt(20, 80, 5), Material.BLACK_CONCRETE);
            h.host.tick(1);
            List<String> ev = h.plugin.evidence().tail(builder.getUniqueId(), 5);
            // fill 1.00 means every template cell is filled, and leak 0.00 means no block lies
            // outside the template.
            assertTrue(ev.stream().anyMatch(l -> l.contains("sig runes") && l.contains("fill 1.00, leak 0.00")), ev.toString());
        } finally {
            h.stop();
        }
    }

    /**
     * The block is set first and then the event is fired with the block below as the one placed
     * against, the same order a completed place takes on the server.
     */
    private static void place(Harness h, Player p, Block b, Material m) {
        b.setType(m);
        h.plugin.getServer().getPluginManager().callEvent(new BlockPlaceEvent(b, b.getState(),
                b.getRelative(0, -1, 0), new ItemStack(m), p, true));
    }
}
