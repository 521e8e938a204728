/*
 * Loads config.yml, writing the bundled default when none exists, and warns when its
 * config-version is below 3.
 */
package dev.sentinel.managers;

import dev.sentinel.SentinelAI;
import dev.sentinel.utils.Log;

/**
 * Manages config loading, defaults extraction, and version checking.
 */
public class ConfigManager {

    private static final int CONFIG_VERSION = 3;
    private final SentinelAI plugin;

    public ConfigManager(SentinelAI plugin) {
        this.plugin = plugin;
    }

    public void load() {
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        // A file without config-version counts as version 1 and triggers the warning; newer
        // versions pass without a warning.
        int stored = plugin.getConfig().getInt("config-version", 1);
        if (stored < CONFIG_VERSION) {
            Log.warn("Config version mismatch (have " + stored
                    + ", need " + CONFIG_VERSION + "). Please regenerate config.yml.");
        }
    }
}
