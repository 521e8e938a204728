/*
 * Drives the chat guard with one chatter while an operator watches. Each line is sent through the
 * host, and whether it appeared in the server output shows whether it got through. The overrides
 * set a watch word, a banned word, a whitelisted domain, a high rate limit and a two-step mute
 * ladder. The test walks through each rule, counting strikes until mutes of 5 and then 30 minutes
 * follow.
 */
package dev.sentinel.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sentinel.Harness;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.standin.HostOutput;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The chat guard's steps in their order, each block a strike, every third strike a mute from the ladder (FREE mode). */
class ChatGuardTest {

    @TempDir Path dir;

    @Test
    void eachRuleBlocksOrRewritesAndStrikesClimbTheMuteLadder() {
        // A rate limit of 100 per 10 seconds keeps the rate rule out of play until it is lowered
        // later in the test.
        Harness h = Harness.start(dir, Map.of("chat.watch-words", List.of("grief"), "chat.banned-words", List.of("badword"),
                "chat.link-whitelist", List.of("example.net"), "chat.max-messages-per-10s", 100,
                "chat.mute-enabled", true, "chat.mute-ladder", List.of(5, 30)));
        try {
            // As an operator, Mod receives the guard's staff notices, so they are read from Mod's
            // received messages.
            Player mod = h.host.join("Mod", "10.0.0.9", "vanilla");
            h.host.op("Mod");
            Player p = h.join("Chatter");
            // A watch word only alerts staff; the message, with dots between its letters, still
            // reaches chat.
            assertTrue(said(h, "Chatter", "I will G.R.I.E.F you"));
            assertTrue(mod.receivedMessages().contains("[chat-watch] Chatter mentioned \"grief\": \"I will G.R.I.E.F you\""));

            for (String s : List.of("b", "a", "d", "w", "o", "r")) assertTrue(said(h, "Chatter", s));
            // The letters b, a, d, w, o, r pass one by one. The final d completes the banned word
            // across recent messages, so only that message is blocked.
            assertTrue(!said(h, "Chatter", "d") && last(p).equals("Your message was blocked."), "fragments joined: strike 1");
            assertTrue(mod.receivedMessages().contains("[chat] Chatter blocked (banned word spread across messages: badword): \"d\""));

            // All-caps text is lowered rather than blocked and adds no strike, which is why the
            // next block is strike 2.
            said(h, "Chatter", "HELLO EVERYONE!!");
            assertTrue(HostOutput.lines().contains("<Chatter> hello everyone!!"), "caps lowered");
            assertTrue(said(h, "Chatter", "join play.example.net"));
            assertTrue(!said(h, "Chatter", "join evil.com now"), "strike 2");
            assertTrue(!said(h, "Chatter", "you B-A-D w o r d"), "strike 3");
            assertEquals("You have been muted for 5 minutes for repeated chat violations.", last(p));
            // Strike 3 takes the first rung, 5 minutes; the remaining time reads 4 or 5 depending
            // on rounding when the message is checked.
            assertTrue(!said(h, "Chatter", "sorry") && last(p).matches("You are muted for another [45] minute\\(s\\)\\."));

            // Clearing muteUntil ends the mute by hand so the later rules can be reached.
            h.plugin.playerData().get(p).muteUntil = 0;
            // Two exact repeats pass; the third, differing only in case and punctuation, still
            // counts as a repeat.
            assertTrue(said(h, "Chatter", "same") && said(h, "Chatter", "same"));
            assertTrue(!said(h, "Chatter", "SAME!") && last(p).equals("Please don't repeat the same message."), "strike 4");
            // The guard reads the config live, so lowering the limit to 6 makes the next message
            // exceed it.
            h.plugin.getConfig().set("chat.max-messages-per-10s", 6);
            assertTrue(!said(h, "Chatter", "one more") && last(p).equals("You are sending messages too fast."), "strike 5");
            // Still over the limit, this is strike 6, the second mute, which takes the next rung
            // of 30 minutes.
            said(h, "Chatter", "and another");
            assertEquals("You have been muted for 30 minutes for repeated chat violations.", last(p));
            // One evidence entry per strike; the third holds strike 3 with its original message
            // text.
            List<String> ev = h.plugin.evidence().tail(p.getUniqueId(), 10);
            assertEquals(6, ev.size());
            assertTrue(ev.get(2).contains("\"detail\":\"banned word\"") && ev.get(2).contains("\"message\":\"you B-A-D w o r d\""));

            // Mod holds the bypass permission as an operator, so a line breaking two rules still
            // reaches chat.
            assertTrue(said(h, "Mod", "badword evil.com"), "sentinel.chat.bypass");
            h.plugin.getConfig().set("chat.max-messages-per-10s", 100);
            h.plugin.playerData().get(p).muteUntil = 0;
            // The limit and the mute are reset so this line is judged by the link rule alone.
            assertFalse(said(h, "Chatter", "see example.net.evil.com"), "the whitelist matches whole labels");
        } finally {
            h.stop();
        }
    }

    /** Whether the line reached the chat. */
    private static boolean said(Harness h, String name, String text) {
        // Output lines are counted first, so only lines produced by this message are searched for
        // the speaker's chat prefix.
        int before = HostOutput.lines().size();
        h.host.chat(name, text);
        return HostOutput.lines().subList(before, HostOutput.lines().size()).stream().anyMatch(l -> l.startsWith("<" + name + "> "));
    }

    /**
     * Newest message the player received; an empty list makes get throw IndexOutOfBoundsException.
     */
    private static String last(Player p) {
        List<String> m = p.receivedMessages();
        return m.get(m.size() - 1);
    }
}
