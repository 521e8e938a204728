/*
 * Checks that the replay recorder keeps a rolling window of per-tick samples for each player,
 * sized by replay.buffer-ticks, and turns detections into clips saved through the record store.
 * The harness starts with a buffer of 5. The recorder is enabled before the player joins and
 * before ticks run, so every tick is sampled. Clips are saved off the calling thread, so they are
 * read back only after await sees them, and then their check ids, frame count and JSON data are
 * checked.
 */
package dev.sentinel.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sentinel.Harness;
import dev.sentinel.store.RecordStore;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Licensed: the recorder activateRuntime builds; clips read back as /ac replay list/view/export read them. */
class ReplayRecorderTest {

    @TempDir Path dir;

    @Test
    void buffersTicksAndSavesClipsOnDetection() throws Exception {
        Harness h = Harness.start(dir, Map.of("replay.buffer-ticks", 5));
        ReplayRecorder rec = new ReplayRecorder(h.plugin);
        try {
            rec.enable();
            Player p = h.host.join("Alice", "203.0.113.7", "vanilla");
            UUID id = p.getUniqueId();
            // Seven ticks before the place and two after make the 5-sample buffer overflow. Only
            // the latest five remain, and the place still falls among them.
            h.host.tick(7);
            Block b = p.getWorld().getBlockAt(2, 64, 0);
            b.setType(Material.STONE);
            h.plugin.getServer().getPluginManager().callEvent(new BlockPlaceEvent(b, b.getState(),
                    p.getWorld().getBlockAt(2, 63, 0), new ItemStack(Material.STONE), p, true));
            h.host.tick(2);

            List<ReplayRecorder.Sample> window = rec.samplesFor(id);
            assertEquals(5, window.size(), "buffer keeps replay.buffer-ticks samples");
            // Each sample's tick is exactly one more than the one before it, which proves the
            // window is contiguous and ordered oldest first.
            for (int i = 1; i < 5; i++) assertEquals(window.get(i - 1).tick() + 1, window.get(i).tick(), "oldest first");
            assertTrue(window.stream().anyMatch(ReplayRecorder.Sample::placed), "the block place is in the window");
            // A player with no samples gives an empty list, not null.
            assertTrue(rec.samplesFor(UUID.randomUUID()).isEmpty());

            rec.onDetection(p, "speed-a", "moved 9.1 b/s", false);
            rec.onDetection(p, "speed-a", "moved 9.3 b/s", false);     // within the clip cooldown
            rec.onDetection(p, "killaura-a", "hit 3 targets", true);   // punishment: always saved
            RecordStore store = h.plugin.records();
            // Saving is asynchronous, so this polls until two clips exist instead of reading them
            // at once.
            h.await(() -> store.recentReplays(id, 10).size() >= 2);
            List<RecordStore.ReplayMeta> clips = store.recentReplays(id, 10);
            assertEquals(Set.of("speed-a", "killaura-a"), clips.stream().map(m -> m.checkId).collect(Collectors.toSet()));
            RecordStore.ReplayClip clip = store.getReplay(clips.get(0).id);
            // A clip stores the whole five-sample window as frames, and its data is a JSON array
            // of per-tick objects that carry an onGround field.
            assertEquals(5, clip.frames);
            assertTrue(clip.data.startsWith("[{\"tick\":") && clip.data.contains("\"onGround\""), clip.data);
        } finally {
            // Disabling in finally stops the recorder even when an assertion fails, and it runs
            // before the harness shuts down.
            rec.disable();
            h.stop();
        }
    }
}
