/*
 * Screens each player's chat message through a fixed sequence of checks in onChat: mute, watch
 * words, fragments spread across messages, flood, repeats, caps, links and banned words. The first
 * check that blocks returns early, so later checks never see that message. block cancels the
 * event, counts a strike, writes a JSON evidence line, may alert staff, and auto-mutes on every
 * third strike when muting is enabled. Per-player state lives in PlayerData, and each deque is
 * locked on itself because the chat event is asynchronous. normalize turns both message text and
 * configured words into the same form before any comparison.
 */
package dev.sentinel.chat;

import dev.sentinel.Sentinel;
import dev.sentinel.core.PlayerData;
import dev.sentinel.util.Json;
import dev.sentinel.util.Msg;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class ChatGuard implements Listener {

    /**
     * Matches a dotted host name ending in one of the listed endings, or a dotted four-number
     * address with an optional port of 2 to 5 digits.
     */
    private static final Pattern LINK = Pattern.compile("(?i)\\b(?:[a-z0-9-]+\\.)+(?:com|net|org|gg|io|co|me|tv|xyz|shop|store|eu|us|uk|de|fr|ru|top|club)\\b|\\b\\d{1,3}(?:\\.\\d{1,3}){3}(?::\\d{2,5})?\\b");
    /**
     * Matches any run of characters that is neither a letter nor a digit, so normalize can drop
     * spaces, punctuation and symbols.
     */
    private static final Pattern STRIP = Pattern.compile("[^\\p{L}\\p{N}]+");
    private final Sentinel plugin;

    public ChatGuard(Sentinel plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onChat(AsyncChatEvent e) {
        if (!plugin.getConfig().getBoolean("chat.enabled", true)) return;
        Player p = e.getPlayer();
        if (p.hasPermission("sentinel.chat.bypass")) return;
        PlayerData d = plugin.playerData().get(p);
        long now = System.currentTimeMillis();
        String raw = PlainTextComponentSerializer.plainText().serialize(e.message());
        // Normalized text feeds the word, fragment and repeat checks; the caps and link checks
        // work on raw text instead.
        String normalized = normalize(raw);

        // muted?
        if (d.muteUntil > now) {
            e.setCancelled(true);
            // Remaining time is rounded down to whole minutes but shown as at least 1, so 90
            // seconds left reads as 1 minute.
            long minutes = Math.max(1, (d.muteUntil - now) / 60000);
            p.sendMessage(Msg.prefixed(Msg.msg("chat-muted").replace("<time>", String.valueOf(minutes))));
            return;
        }

        // watch words
        List<String> watchWords = plugin.getConfig().getStringList("chat.watch-words");
        // Watch words only alert staff and never block the message; the break limits this to one
        // alert per message.
        if (!watchWords.isEmpty() && plugin.getConfig().getBoolean("chat.watch-alert-staff", true) && !normalized.isEmpty()) {
            for (String w : watchWords) {
                String nw = normalize(w);
                if (!nw.isEmpty() && normalized.contains(nw)) {
                    // Text is cut to 117 characters plus "..." for 120 in total, and angle
                    // brackets are removed so player text cannot open or close MiniMessage tags in
                    // the broadcast.
                    String shown = raw.length() > 120 ? raw.substring(0, 117) + "..." : raw;
                    shown = shown.replace("<", "").replace(">", "");
                    plugin.alerts().broadcast("<yellow>[chat-watch]</yellow> <white>" + p.getName()
                            + "</white> <gray>mentioned</gray> <white>\"" + w + "\"</white><gray>:</gray> <white>\"" + shown + "\"</white>", false);
                    break;
                }
            }
        }

        // fragment detection (banned words split across short messages)
        if (plugin.getConfig().getBoolean("chat.fragment-detection", true) && !normalized.isEmpty()) {
            int maxFragLen = plugin.getConfig().getInt("chat.fragment-max-message-length", 2);
            // Only very short messages are buffered, at most 2 characters by default. Within the
            // 8-second default window, fragments "ab" then "cd" join into "abcd" before the
            // banned-word test.
            if (raw.trim().length() <= maxFragLen) {
                long window = plugin.getConfig().getLong("chat.fragment-window-seconds", 8) * 1000L;
                int cap = Math.max(1, plugin.getConfig().getInt("chat.fragment-buffer-cap", 40));
                synchronized (d.chatFragments) {
                    d.chatFragments.addLast(new PlayerData.ChatFragment(now, normalized));
                    while (!d.chatFragments.isEmpty() && now - d.chatFragments.peekFirst().time() > window) d.chatFragments.removeFirst();
                    while (d.chatFragments.size() > cap) d.chatFragments.removeFirst();
                    StringBuilder joined = new StringBuilder();
                    for (PlayerData.ChatFragment f : d.chatFragments) joined.append(f.text());
                    String hit = bannedWordHit(joined.toString());
                    if (hit != null) {
                        // Emptying the buffer keeps the same fragments from matching again on the
                        // next short message.
                        d.chatFragments.clear();
                        block(e, p, d, "banned word spread across messages: " + hit, Msg.msg("chat-blocked"));
                        return;
                    }
                }
            }
        }

        // flood
        synchronized (d.messageTimes) {
            // The current message counts toward the limit, so with the default of 6 the seventh
            // message within 10 seconds is blocked.
            d.messageTimes.addLast(now);
            while (!d.messageTimes.isEmpty() && now - d.messageTimes.peekFirst() > 10_000L) d.messageTimes.removeFirst();
            if (d.messageTimes.size() > plugin.getConfig().getInt("chat.max-messages-per-10s", 6)) {
                block(e, p, d, "flood", Msg.msg("chat-flood"));
                return;
            }
        }

        // repeat
        int maxRepeats = plugin.getConfig().getInt("chat.max-repeats", 2);
        synchronized (d.lastMessages) {
            long window = plugin.getConfig().getLong("chat.repeat-window-seconds", 60) * 1000L;
            int identical = 0;
            // Compares against at most the last 5 accepted messages. With maxRepeats 2, the third
            // identical message is blocked and reported as "repeat x3". Blocked messages are never
            // stored because the return comes before addLast.
            for (String prev : d.lastMessages) if (prev.equals(normalized)) identical++;
            if (identical >= maxRepeats && !normalized.isEmpty()) {
                block(e, p, d, "repeat x" + (identical + 1), Msg.msg("chat-repeat"));
                return;
            }
            d.lastMessages.addLast(normalized);
            while (d.lastMessages.size() > 5) d.lastMessages.removeFirst();
        }

        // caps lowering
        int minLen = plugin.getConfig().getInt("chat.caps-min-length", 8);
        // With "HELLO WORLD" there are 10 letters, all upper case, so 100% is at or above the
        // default 70 and the message is replaced with a plain lower-case text component.
        if (raw.length() >= minLen) {
            long letters = raw.chars().filter(Character::isLetter).count();
            long upper = raw.chars().filter(Character::isUpperCase).count();
            if (letters > 0 && (upper * 100.0 / letters) >= plugin.getConfig().getInt("chat.caps-percent", 70)) {
                e.message(Component.text(raw.toLowerCase(Locale.ROOT)));
            }
        }

        // links
        if (plugin.getConfig().getBoolean("chat.block-links", true)) {
            // Every hit in the lower-cased raw text is checked, and the first hit outside the
            // whitelist blocks the message.
            Matcher matcher = LINK.matcher(raw.toLowerCase(Locale.ROOT));
            while (matcher.find()) {
                String hit = matcher.group();
                // The hit must be the entry itself, end in it after a dot, or add a port to it, so the
                // entry "example.net" also lets "play.example.net" through but not "example.net.evil.com".
                boolean whitelisted = plugin.getConfig().getStringList("chat.link-whitelist").stream()
                        .anyMatch(w -> hit.equals(w) || hit.endsWith("." + w) || hit.startsWith(w + ":"));
                if (!whitelisted) {
                    block(e, p, d, "link: " + hit, Msg.msg("chat-blocked"));
                    return;
                }
            }
        }

        // banned words (single message)
        String hit = bannedWordHit(normalized);
        if (hit != null) {
            block(e, p, d, "banned word", Msg.msg("chat-blocked"));
            return;
        }
    }

    /**
     * Substring test on normalized forms. It returns the configured word as written, skips empty
     * entries and entries that normalize to nothing, and returns null when nothing matches.
     */
    private String bannedWordHit(String normalizedText) {
        for (String word : plugin.getConfig().getStringList("chat.banned-words")) {
            if (word.isEmpty()) continue;
            String nw = normalize(word);
            if (!nw.isEmpty() && normalizedText.contains(nw)) return word;
        }
        return null;
    }

    private void block(AsyncChatEvent e, Player p, PlayerData d, String reason, String message) {
        e.setCancelled(true);
        p.sendMessage(Msg.prefixed(message));
        d.chatStrikes++;
        // Serialized after the caps step, so a message blocked later may appear in lower case
        // here.
        String verbatim = PlainTextComponentSerializer.plainText().serialize(e.message());
        Json ev = new Json()
                .put("time", System.currentTimeMillis())
                .put("player", p.getName())
                .put("check", "chat")
                .put("detail", reason)
                .put("strikes", d.chatStrikes);
        if (plugin.getConfig().getBoolean("chat.log-verbatim", true)) ev.put("message", verbatim);
        plugin.evidence().log(p.getUniqueId(), ev.toString());
        if (plugin.getConfig().getBoolean("chat.alert-staff", true)) {
            String shown = verbatim.length() > 120 ? verbatim.substring(0, 117) + "..." : verbatim;
            shown = shown.replace("<", "").replace(">", "");
            plugin.alerts().broadcast("<gold>[chat]</gold> <white>" + p.getName()
                    + "</white> <gray>blocked (" + reason + "):</gray> <white>\"" + shown + "\"</white>", false);
        }
        // Auto-muting is off unless configured; strikes are counted either way.
        if (!plugin.getConfig().getBoolean("chat.mute-enabled", false)) return;
        if (d.chatStrikes % 3 == 0) {
            List<Integer> ladder = plugin.getConfig().getIntegerList("chat.mute-ladder");
            if (!ladder.isEmpty()) {
                // Step is strikes/3 - 1, clamped to the last rung. With ladder [5, 30, 120],
                // strike 3 gives step 0 and 5 minutes, and strike 12 gives step 3, clamped to 2,
                // for 120 minutes.
                int step = Math.min(ladder.size() - 1, (d.chatStrikes / 3) - 1);
                int minutes = ladder.get(step);
                // The long literal makes the product long, so large minute values cannot overflow
                // int.
                d.muteUntil = System.currentTimeMillis() + minutes * 60_000L;
                p.sendMessage(Msg.prefixed("<red>You have been muted for " + minutes + " minutes for repeated chat violations.</red>"));
                plugin.alerts().broadcast("<white>" + p.getName() + "</white> <gray>auto-muted " + minutes + "m (" + reason + ")</gray>", false);
            }
        }
    }

    /**
     * With normalization disabled, text is only lower-cased, so punctuation and accents still
     * matter in matches.
     */
    private String normalize(String input) {
        if (!plugin.getConfig().getBoolean("chat.unicode-normalize", true)) {
            return input.toLowerCase(Locale.ROOT);
        }
        // NFKD splits accented letters into a base letter plus combining marks, and the marks are
        // then removed. "Héllo, W!" ends up as "hellow" after STRIP and lower-casing.
        String n = Normalizer.normalize(input, Normalizer.Form.NFKD)
                .replaceAll("\\p{M}+", "");
        return STRIP.matcher(n).replaceAll("").toLowerCase(Locale.ROOT);
    }
}
