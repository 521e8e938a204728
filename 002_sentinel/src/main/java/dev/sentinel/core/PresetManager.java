package dev.sentinel.core;

import dev.sentinel.Sentinel;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Server-profile presets.
 *
 * <p>Applying a preset merges its overrides over the live config. The current
 * {@code config.yml} is backed up first, and only the keys the preset
 * specifies are overwritten -- everything else is left as the owner set it.</p>
 */
public final class PresetManager {

    /** The preset names shipped in the jar ({@code presets/<name>.yml}). */
    public static final List<String> NAMES = List.of(
            "survival", "pvp", "minigames", "creative",
            "anarchy", "lifesteal", "hardcore", "skyblock", "prison");

    private final Sentinel plugin;

    public PresetManager(Sentinel plugin) {
        this.plugin = plugin;
    }

    /** {@code true} if {@code name} is a bundled preset. */
    public boolean exists(String name) {
        return name != null && NAMES.contains(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Applies the named preset. Returns the backup file name, or {@code null}
     * if no such preset is bundled.
     */
    public String apply(String name) throws IOException {
        String id = name.toLowerCase(Locale.ROOT);
        if (!exists(id)) {
            return null;
        }
        try (InputStream in = plugin.getResource("presets/" + id + ".yml")) {
            if (in == null) {
                return null;
            }
            YamlConfiguration preset = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(in, StandardCharsets.UTF_8));

            // Backup the live config before changing anything.
            Path configFile = plugin.getDataFolder().toPath().resolve("config.yml");
            String backupName = "config-backup-" + Instant.now().getEpochSecond() + ".yml";
            if (Files.exists(configFile)) {
                Files.copy(configFile, plugin.getDataFolder().toPath().resolve(backupName));
            }

            merge(preset, plugin.getConfig());
            plugin.saveConfig();
            plugin.reloadConfig();
            return backupName;
        }
    }

    /** Recursively copies every leaf of {@code from} into {@code into}. */
    private void merge(ConfigurationSection from,
                       ConfigurationSection into) {
        for (String key : from.getKeys(false)) {
            Object value = from.get(key);
            if (value instanceof ConfigurationSection sub) {
                ConfigurationSection target = into.getConfigurationSection(key);
                if (target == null) {
                    target = into.createSection(key);
                }
                merge(sub, target);
            } else {
                into.set(key, value);
            }
        }
    }
}
