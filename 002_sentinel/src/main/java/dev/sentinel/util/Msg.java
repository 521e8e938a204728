package dev.sentinel.util;

import dev.sentinel.Sentinel;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;

/** MiniMessage rendering + simple message-key lookups, with the configured prefix. */
public final class Msg {
    private static final MiniMessage MM = MiniMessage.miniMessage();

    private Msg() {}

    /** Render a MiniMessage string to a Component (no prefix). */
    public static Component mm(String raw) {
        return MM.deserialize(raw);
    }

    /** Render with the configured chat prefix. */
    public static Component prefixed(String raw) {
        // The prefix is read from config on every call, so reloads apply immediately. It defaults
        // to empty.
        String prefix = Sentinel.get().getConfig().getString("messages.prefix", "");
        // Prefix and message are parsed as one string, so a tag left open in the prefix also
        // styles the message.
        return MM.deserialize(prefix + raw);
    }

    public static void send(CommandSender to, String raw) {
        to.sendMessage(prefixed(raw));
    }

    /** Fetch a message template from the config (messages.* section), falling back to the key itself. */
    public static String msg(String key) {
        // A missing key yields the key itself, so unconfigured messages show their raw key.
        return Sentinel.get().getConfig().getString("messages." + key, key);
    }

    /**
     * Fetch a message template, appending the {@code branding-line} message
     * unless {@code messages.show-branding} is disabled.
     */
    public static String msgWithBranding(String key) {
        String base = msg(key);
        if (Sentinel.get().getConfig().getBoolean("messages.show-branding", true)) {
            // This is appended with no separator, and the same key fallback applies.
            base = base + msg("branding-line");
        }
        return base;
    }
}
