/*
 * Sends two flags and a chat block through one server run and reads them back as parsed JSON
 * lines. It then restarts on the same folder with a stale line placed at the top of the player's
 * evidence file. The second run shows that lines keep their order across a restart, that the stale
 * line is dropped on load, and that clear empties the log.
 */
package dev.sentinel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sentinel.Harness;
import dev.sentinel.util.Json;
import dev.sentinel.util.JsonParse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EvidenceLoggerTest {

    @TempDir Path dir;

    @Test
    void flagsAndChatBlocksAreLoggedInOrderKeptAcrossRestartsAndAgedOut() throws Exception {
        UUID id;
        Harness h = Harness.start(dir);
        try {
            Player p = h.join("Steve");
            id = p.getUniqueId();
            h.plugin.suspicion().violation("speed-a", 1.0, p, "moved too fast", 2.0);
            h.plugin.suspicion().violation("speed-b", 1.0, p, "shadow speed", 1.0); // shadow by default
            h.host.chat("Steve", "buy at \"cheap\" evil.com");
            // tail returns the newest lines in the order they were written; asking for ten when
            // three exist yields all three.
            List<Map<String, Object>> e = parse(h.plugin.evidence().tail(id, 10));
            assertEquals(List.of("speed-a", "speed-b", "chat"), e.stream().map(m -> m.get("check")).toList());
            assertEquals(2.0, ((Number) e.get(0).get("vl")).doubleValue());
            assertEquals(Boolean.TRUE, e.get(1).get("shadow"));
            assertEquals("buy at \"cheap\" evil.com", e.get(2).get("message"));
            // With a limit of two, tail keeps the last two entries, so the first flag falls off.
            assertEquals(List.of("speed-b", "chat"),
                    parse(h.plugin.evidence().tail(id, 2)).stream().map(m -> m.get("check")).toList());
        } finally {
            h.stop();
        }

        Path file = dir.resolve("plugins/Sentinel/evidence/" + id + ".jsonl");
        // 86_400_000 ms is one day, so this entry is 91 days old, and the second run expects it to
        // be gone.
        String stale = new Json().put("time", System.currentTimeMillis() - 91L * 86_400_000L).put("check", "old").toString();
        // The stale line goes first so the file stays in time order.
        Files.writeString(file, stale + "\n" + Files.readString(file));
        h = Harness.start(dir);
        try {
            List<Map<String, Object>> e = parse(h.plugin.evidence().tail(id, 10));
            assertEquals(List.of("speed-a", "speed-b", "chat"), e.stream().map(m -> m.get("check")).toList());
            h.plugin.evidence().clear(id);
            assertTrue(h.plugin.evidence().tail(id, 10).isEmpty());
        } finally {
            h.stop();
        }
    }

    /**
     * Turns each raw line into a map so fields can be asserted by key.
     */
    private static List<Map<String, Object>> parse(List<String> lines) {
        return lines.stream().map(JsonParse::object).toList();
    }
}
