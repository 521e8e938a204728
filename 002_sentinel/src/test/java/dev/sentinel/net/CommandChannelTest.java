package dev.sentinel.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sentinel.Harness;
import dev.sentinel.util.JsonParse;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Ultimate: the remote-action channel activateRuntime starts, polling a portal on 127.0.0.1. */
class CommandChannelTest {

    @TempDir Path dir;
    /**
     * Filled on the server's handler thread with one entry per request: the Authorization header,
     * a space, then the UTF-8 body. nextPoll drains it from the test thread, so a blocking queue
     * carries entries between the two threads.
     */
    private final BlockingQueue<String> polls = new LinkedBlockingQueue<>();
    /** One answer per poll, "status body"; none left: 200 with no commands. */
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

    /**
     * The cid is written as a JSON string, so results are keyed "1", "2" and so on. args is
     * spliced in raw between braces, so it must already be valid JSON members, and an empty string
     * gives {}. For example, cmd(4, "unban", "\"player\":\"Nobody\"") gives
     * {"cid":"4","cmd":"unban","args":{"player":"Nobody"}}.
     */
    private static String cmd(int cid, String cmd, String args) {
        return "{\"cid\":\"" + cid + "\",\"cmd\":\"" + cmd + "\",\"args\":{" + args + "}}";
    }

    /** Steps the server clock (the poll timer is tick-driven) until the portal sees a poll; returns its results by cid. */
    private Map<String, Map<?, ?>> nextPoll(Harness h) throws InterruptedException {
        String body = null;
        // Runs up to 100 rounds of 10 ticks, each followed by a 20 ms wait, and stops at the first
        // poll body. A channel that never polls therefore fails after about two seconds of
        // waiting.
        for (int i = 0; i < 100 && body == null; i++) {
            h.host.tick(10);
            body = polls.poll(20, TimeUnit.MILLISECONDS);
        }
        assertNotNull(body, "no poll reached the portal");
        // Checks both the bearer key taken from dashboard-sync.key and a JSON body that opens with
        // action poll.
        assertTrue(body.startsWith("Bearer key-9 {\"action\":\"poll\""), body);
        Map<String, Map<?, ?>> out = new HashMap<>();
        // substring(13) skips "Bearer key-9 ", which is 13 characters, leaving only the JSON body.
        // Each entry of results is filed under its cid, so a poll that carries no results yields
        // an empty map.
        for (Object r : (List<?>) JsonParse.object(body.substring(13)).get("results")) out.put((String) ((Map<?, ?>) r).get("cid"), (Map<?, ?>) r);
        return out;
    }

    @Test
    void runsStaffActionsAndQueriesAndReportsThemOnTheNextPoll() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the
        // configured url.
        HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        portal.createContext("/api/command", ex -> {
            polls.add(ex.getRequestHeaders().getFirst("Authorization") + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Each request consumes the next canned answer. Its first three characters are the
            // status and its body starts at index 4, after the space, so "500 {...}" replies 500
            // with that JSON. With nothing queued, the handler replies 200 with an empty command
            // list.
            String a = answers.poll();
            byte[] b = (a == null ? "{\"commands\":[]}" : a.substring(4)).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(a == null ? 200 : Integer.parseInt(a.substring(0, 3)), b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        portal.start();
        // The url names /api/ingest, but the server handles only /api/command, so polls arrive
        // only if the channel reaches /api/command on the same host and port. command-poll-seconds
        // is set to 3.
        Harness h = Harness.start(dir, Map.of("dashboard-sync.enabled", true, "dashboard-sync.key", "key-9",
                "dashboard-sync.url", "http://127.0.0.1:" + portal.getAddress().getPort() + "/api/ingest",
                "dashboard-sync.command-poll-seconds", 3));
        // Built now but started only after both answers are queued, so the first poll already
        // finds the 500 answer waiting.
        CommandChannel channel = new CommandChannel(h.plugin);
        try {
            Player staff = h.join("Staff");
            h.host.op("Staff");
            Player alice = h.join("Alice");
            Player bob = h.join("Bob");
            // Dave joins and then quits so he is a known player who is offline when the ban runs.
            // That is why the ban result reads "Banned offline player".
            h.join("Dave");
            h.host.quit("Dave");
            // Records one speed-a flag on Staff with detail "moved 9.1 b/s" and delta 1.0. The
            // explain command (cid 17) must return it as the first timeline entry.
            h.plugin.suspicion().violation("speed-a", 1.0, staff, "moved 9.1 b/s", 1.0);
            // Puts a chest holding 4 diamonds at 3,64,3 for peekcontainer cid 15, while 9,64,3
            // stays air for cid 16.
            Block b = alice.getWorld().getBlockAt(3, 64, 3);
            b.setType(Material.CHEST);
            ((Chest) b.getState()).getInventory().addItem(new ItemStack(Material.DIAMOND, 4));

            // The first poll's answer is a 500 that still carries a kick for Bob. The assertions
            // after the second poll require that this kick is never run.
            answers.add("500 {\"commands\":[" + cmd(0, "kick", "\"player\":\"Bob\"") + "]}");
            answers.add("200 {\"commands\":[" + String.join(",",
                    cmd(1, "kick", "\"player\":\"Bob\",\"reason\":\"spam\""),
                    cmd(2, "ban", "\"player\":\"Dave\",\"reason\":\"x-ray\""),
                    cmd(3, "tempban", "\"player\":\"Alice\",\"reason\":\"fly\",\"minutes\":90"),
                    cmd(4, "unban", "\"player\":\"Nobody\""),
                    cmd(5, "setconfig", "\"path\":\"license.key\",\"value\":\"x\""),
                    cmd(6, "setconfig", "\"path\":\"chat.caps-percent\",\"value\":50"),
                    cmd(7, "setcheck", "\"check\":\"SPEED-A\",\"enabled\":false"),
                    cmd(8, "addbannedword", "\"word\":\"grief\""),
                    cmd(9, "removebannedword", "\"word\":\"nope\""),
                    cmd(10, "notify", "\"player\":\"Staff\",\"message\":\"hi\""),
                    cmd(11, "freeze", "\"player\":\"Staff\""),
                    cmd(12, "alerttest", ""),
                    cmd(13, "selfdestruct", ""),
                    cmd(14, "inspect", "\"player\":\"Staff\""),
                    cmd(15, "peekcontainer", "\"world\":\"world\",\"x\":3,\"y\":64,\"z\":3"),
                    cmd(16, "peekcontainer", "\"world\":\"world\",\"x\":9,\"y\":64,\"z\":3"),
                    cmd(17, "explain", "\"player\":\"Staff\"")) + "]}");
            channel.start();
            // The first poll gets the 500 and the second gets the batch. Neither has results to
            // report yet, and the batch's results only come back on the third poll.
            assertTrue(nextPoll(h).isEmpty());
            assertTrue(nextPoll(h).isEmpty(), "the 500 answer's kick was not run");
            assertTrue(bob.isOnline());
            Map<String, Map<?, ?>> res = nextPoll(h);

            assertEquals("Kicked Bob", res.get("1").get("msg"));
            assertFalse(bob.isOnline());
            // Dave is offline, so the ban is checked by refusing his next login, where the host's
            // join returns null.
            assertTrue(((String) res.get("2").get("msg")).startsWith("Banned offline player Dave (appeal "));
            assertTrue(h.host.join("Dave", "127.0.0.1", "vanilla") == null, "ban screen at login");
            assertTrue(((String) res.get("3").get("msg")).startsWith("Tempbanned Alice for 90m"));
            assertFalse(alice.isOnline());
            // Unbanning a name that was never banned reports ok false with a message rather than
            // failing the whole batch.
            assertEquals(List.of(false, "Nobody is not banned"), List.of(res.get("4").get("ok"), res.get("4").get("msg")));
            // Cid 5, for license.key, is refused, while cid 6 writes 50 to chat.caps-percent. Cid
            // 7 names the check as SPEED-A in upper case yet still turns off checks.speed-a.
            assertEquals("that setting can't be changed from the dashboard", res.get("5").get("msg"));
            assertEquals(50, h.plugin.getConfig().getInt("chat.caps-percent"));
            assertFalse(h.plugin.getConfig().getBoolean("checks.speed-a.enabled"));
            assertEquals(List.of("grief"), h.plugin.getConfig().getStringList("chat.banned-words"));
            assertEquals(false, res.get("9").get("ok"));
            assertTrue(h.plugin.freeze().isFrozen(staff.getUniqueId()));
            // Covers notify with its [Staff] prefix, the kick broadcast that carries cid 1's
            // reason, and the alerttest line.
            assertTrue(staff.receivedMessages().containsAll(List.of("[Staff] hi", "Bob was kicked — spam",
                    "Sentinel — test alert from the dashboard. Staff alerts are working.")), staff.receivedMessages().toString());
            assertEquals("unknown command", res.get("13").get("msg"));

            Map<?, ?> inspect = (Map<?, ?>) res.get("14").get("data");
            assertEquals(List.of("Staff", "SURVIVAL", 20.0), List.of(inspect.get("player"), inspect.get("gamemode"), inspect.get("health")));
            // JSON integers are parsed as Long, so slot and amount compare as 0L and 4L. The item
            // is reported as the lower-case material name.
            assertEquals(List.of(Map.of("slot", 0L, "item", "diamond", "amount", 4L)),
                    ((Map<?, ?>) res.get("15").get("data")).get("items"));
            assertEquals("no container at 9,64,3 (found air)", res.get("16").get("msg"));
            Map<?, ?> flag = (Map<?, ?>) ((List<?>) ((Map<?, ?>) res.get("17").get("data")).get("timeline")).get(0);
            assertEquals(List.of("speed-a", "moved 9.1 b/s", 1.0), List.of(flag.get("check"), flag.get("detail"), flag.get("delta")));

            // The setting is changed after the run, and only a channel built afterwards is checked
            // to report disabled.
            h.plugin.getConfig().set("dashboard-sync.remote-actions", false);
            assertFalse(new CommandChannel(h.plugin).enabled(), "remote actions switched off");
        } finally {
            // Stops the channel before the harness and stops the portal last, with no delay, so no
            // poll is in flight against a stopped server.
            channel.stop();
            h.stop();
            portal.stop(0);
        }
    }
}
