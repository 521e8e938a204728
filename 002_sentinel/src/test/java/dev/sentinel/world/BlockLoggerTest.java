/*
 * Exercises BlockLogger as a registered listener, together with RollbackEngine and the record
 * store's block log. Each test gets a fresh harness with the logger registered and one player
 * joined. grief() fires one place and one break, then waits for the store's asynchronous write so
 * later lookups see the rows. The tests cover lookup by coordinates and line rendering, the click
 * inspector, preview then rollback then restore of those two changes, and a failed mark under
 * another connection's write lock.
 */
package dev.sentinel.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sentinel.Harness;
import dev.sentinel.store.RecordStore;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Pro: the logger activateRuntime registers, with the rollback engine it builds beside it. */
class BlockLoggerTest {

    @TempDir Path dir;
    /**
     * These fields are rebuilt by start() before each test and released by stop() after it, so no
     * state carries over between tests.
     */
    private Harness h;
    private BlockLogger logger;
    private Player alice;
    private World world;

    @BeforeEach
    void start() {
        h = Harness.start(dir);
        logger = new BlockLogger(h.plugin);
        h.plugin.getServer().getPluginManager().registerEvents(logger, h.plugin);
        alice = h.host.join("Alice", "203.0.113.7", "vanilla");
        world = alice.getWorld();
    }

    @AfterEach
    void stop() {
        h.stop();
    }

    /** Alice places planks at (2,64,2) and breaks the stone at (2,63,2), as the server would fire it. */
    private void grief() throws InterruptedException {
        Block planks = world.getBlockAt(2, 64, 2);
        planks.setType(Material.OAK_PLANKS);
        h.plugin.getServer().getPluginManager().callEvent(new BlockPlaceEvent(planks, planks.getState(),
                world.getBlockAt(2, 63, 2), new ItemStack(Material.OAK_PLANKS), alice, true));
        // The break is at (2,63,3). Only that row is awaited, and callers also read the place row,
        // so they rely on it being written no later than the break.
        breakBlock(world.getBlockAt(2, 63, 3));
        h.await(() -> h.plugin.records().lookupBlock("world", 2, 63, 3, 5).size() == 1);
    }

    private boolean breakBlock(Block b) {
        BlockBreakEvent e = new BlockBreakEvent(b, alice);
        h.plugin.getServer().getPluginManager().callEvent(e);
        // This copies the server: the block turns to air only when no listener cancelled the
        // break, and the return value says whether the break went through.
        if (!e.isCancelled()) b.setType(Material.AIR);
        return !e.isCancelled();
    }

    private boolean told(String text) {
        // This matches substrings across every message the player has received so far.
        return alice.receivedMessages().stream().anyMatch(m -> m.contains(text));
    }

    @Test
    void blockLogByCoordinatesAndInspector() throws Exception {
        grief();
        // /ac blocklog 2 64 2: the rows and their rendering
        List<RecordStore.BlockEntry> hist = h.plugin.records().lookupBlock("world", 2, 64, 2, 15);
        assertEquals(1, hist.size());
        assertTrue(hist.get(0).placed() && "oak_planks".equals(hist.get(0).block()));
        // line() takes the current time as an argument. Passing the entry time plus 90 000 ms
        // renders as 1m ago, so the age is shown in whole minutes (90 s becomes 1m).
        assertTrue(BlockLogger.line(hist.get(0), hist.get(0).time() + 90_000).contains("1m ago</gray> <white>Alice</white> <green>placed</green> <aqua>oak_planks"));

        // toggleInspect returns the new state: true when the inspector turns on here, and false
        // when it turns off later.
        assertTrue(logger.toggleInspect(alice));
        PlayerInteractEvent click = new PlayerInteractEvent(alice, Action.LEFT_CLICK_BLOCK, null,
                world.getBlockAt(2, 63, 3), BlockFace.UP);
        h.plugin.getServer().getPluginManager().callEvent(click);
        // While inspecting, a left-click on a block is cancelled and answered with that spot's
        // logged history.
        assertTrue(click.isCancelled());
        assertTrue(told("Alice broke stone"), alice.receivedMessages().toString());
        // Inspect mode also cancels a real break somewhere else, so the block stays in place.
        assertFalse(breakBlock(world.getBlockAt(5, 63, 5)), "an inspecting click must not break the block");
        assertFalse(logger.toggleInspect(alice));
    }

    @Test
    void rollbackPreviewThenRollbackAndRestore() throws Exception {
        grief();
        RollbackEngine engine = new RollbackEngine(h.plugin);
        // The arguments put the subcommand first, a 1h time window and a radius of 5 around the
        // player. #preview only counts the matching changes, which the unchanged planks confirm.
        engine.run(alice, alice.getLocation(), RollbackEngine.parse(alice, new String[]{"rollback", "t:1h", "r:5", "#preview"}, 1), false);
        h.await(() -> told("2 change(s) would be rolled back"));
        assertEquals(Material.OAK_PLANKS, world.getBlockAt(2, 64, 2).getType());

        // Rollback undoes both changes: the planks become air and the broken stone comes back.
        engine.run(alice, alice.getLocation(), RollbackEngine.parse(alice, new String[]{"rollback", "t:1h", "r:5"}, 1), false);
        h.await(() -> told("Rolled back 2 block(s)"));
        assertEquals(Material.AIR, world.getBlockAt(2, 64, 2).getType());
        assertEquals(Material.STONE, world.getBlockAt(2, 63, 3).getType());

        // Restore, run with the final argument true, reapplies both changes: the planks return and
        // the stone becomes air again.
        engine.run(alice, alice.getLocation(), RollbackEngine.parse(alice, new String[]{"restore", "t:1h", "r:5"}, 1), true);
        h.await(() -> told("Restored 2 block(s)"));
        assertEquals(Material.OAK_PLANKS, world.getBlockAt(2, 64, 2).getType());
        assertEquals(Material.AIR, world.getBlockAt(2, 63, 3).getType());
    }

    @Test
    void failedMarkingLeavesLaterWritesCommitted() throws Exception {
        grief();
        long id = h.plugin.records().lookupBlock("world", 2, 64, 2, 5).get(0).id();
        String db = "jdbc:sqlite:" + dir.resolve("plugins/Sentinel/sentinel.db");
        try (Connection other = DriverManager.getConnection(db); Statement st = other.createStatement()) {
            // An exclusive transaction on a second connection holds the database's write lock, so
            // the plugin's own writes cannot get it.
            st.execute("BEGIN EXCLUSIVE"); // another program holds the database's write lock
            // Under the lock, markRolledBack reports 0 rows marked instead of throwing.
            assertEquals(0, h.plugin.records().markRolledBack(List.of(id), true));
            st.execute("COMMIT");
            breakBlock(world.getBlockAt(4, 63, 4));
            h.await(() -> h.plugin.records().lookupBlock("world", 4, 63, 4, 5).size() == 1);
            // The other connection sees only committed rows. A count of 1 therefore shows that the
            // plugin's connection was not left inside an open transaction after the failed mark.
            try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM blocklog WHERE x = 4 AND z = 4")) {
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1), "the later write must be committed");
            }
        }
    }
}
