package dev.sentinel.utils;

import org.bukkit.ChatColor;

/**
 * Colour helpers for '&' codes. Both methods are pure, so the same input always gives the same
 * text; PanelListener relies on that to recognise its inventories by title.
 */
public final class ColorUtil {

    private ColorUtil() {}

    /** Translates '&' colour codes into section-sign codes, e.g. "&cHi" becomes "§cHi". */
    public static String c(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /** Removes section-sign colour codes from text that is already coloured. */
    public static String strip(String text) {
        return ChatColor.stripColor(text);
    }
}
