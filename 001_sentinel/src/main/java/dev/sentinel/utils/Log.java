package dev.sentinel.utils;

import java.util.function.BooleanSupplier;
import java.util.logging.Logger;

import org.bukkit.ChatColor;

/**
 * Logging utility.
 * Wraps a logger and only prints debug messages while the debug supplier returns true.
 */
public final class Log {

    private static Logger logger;
    /**
     * Defaults to off, so debug() prints nothing until init() supplies a supplier.
     */
    private static BooleanSupplier debugSupplier = () -> false;

    public static void init(Logger log, BooleanSupplier debug) {
        logger = log;
        debugSupplier = debug;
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

    public static void debug(String msg) {
        // Queried on every call rather than cached, so the debug setting can change without
        // calling init() again.
        if (debugSupplier.getAsBoolean()) {
            logger.info("[DEBUG] " + strip(msg));
        }
    }

    private static String strip(String msg) {
        // Strip Minecraft colour codes for console output
        return ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', msg));
    }
}
