// Stand-in for the Paper API: org.bukkit.configuration.file.FileConfiguration, written from Sentinel's calls.
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/** A root section that can be read from and written to text. */
public abstract class FileConfiguration extends MemorySection {
    protected FileConfiguration() {
        super();
    }

    public void setDefaults(ConfigurationSection defaults) {
        // Null is accepted and drops the defaults, whereas Bukkit throws IllegalArgumentException
        // for null defaults.
        this.defaults = defaults;
    }

    public abstract String saveToString();

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public void save(File file) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) Files.createDirectories(dir.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        try (BufferedReader in = reader instanceof BufferedReader b ? b : new BufferedReader(reader)) {
            loadFromString(in.lines().collect(Collectors.joining("\n")));
        }
    }
}
