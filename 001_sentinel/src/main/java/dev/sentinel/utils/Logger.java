/*
 * Static wrapper around a java.util.logging logger that turns & colour codes into section codes
 * and strips them before writing, so "&cHello" is logged as "Hello".
 */
package dev.sentinel.utils;

import org.bukkit.ChatColor;

/**
 * Simple logging utility with Bukkit color support.
 */
public class Logger {

    private static java.util.logging.Logger logger;

    /**
     * init must run before any logging call, since the field stays null until then.
     */
    public static void init(java.util.logging.Logger log) {
        logger = log;
    }

    public static void info(String msg) {
        logger.info(strip(msg));
    }

    public static void warn(String msg) {
        logger.warning(strip(msg));
    }

    public static void severe(String msg) {
        logger.severe(strip(msg));
    }

    private static String strip(String msg) {
        return ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', msg));
    }
}
