package dev.sentinel;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.standin.Host;

/**
 * Test fixture for 002: starts the stand-in server in a directory, writes
 * {@code plugins/Sentinel/config.yml} from the jar's defaults plus overrides, then loads and
 * enables the real plug-in as a server would. Starting again on the same directory is a restart
 * (data files stay). Always {@link #stop()} it.
 */
public final class Harness {

    public final Host host;
    public final Sentinel plugin;

    private Harness(Host host, Sentinel plugin) {
        this.host = host;
        this.plugin = plugin;
    }

    public static Harness start(Path dir) {
        return start(dir, Map.of());
    }

    /** @param configOverrides dotted config paths (e.g. {@code "chat.enabled"}) and the values to set */
    public static Harness start(Path dir, Map<String, Object> configOverrides) {
        Path data = dir.resolve("plugins").resolve("Sentinel");
        try (InputStream in = Sentinel.class.getResourceAsStream("/config.yml")) {
            if (in == null) throw new IllegalStateException("config.yml is not on the class path");
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
            configOverrides.forEach(cfg::set);
            Files.createDirectories(data);
            cfg.save(data.resolve("config.yml").toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Host host = Host.start(dir);
        Sentinel plugin = (Sentinel) host.load(Sentinel.class);
        host.enable(plugin);
        if (!plugin.isEnabled()) {
            host.stop();
            throw new IllegalStateException("Sentinel did not enable (see the log above)");
        }
        return new Harness(host, plugin);
    }

    /** A player joins from 127.0.0.1 with the vanilla brand. */
    public Player join(String name) {
        return host.join(name, "127.0.0.1", "vanilla");
    }

    public void stop() {
        host.stop();
    }
}
