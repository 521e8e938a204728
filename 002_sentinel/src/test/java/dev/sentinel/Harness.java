package dev.sentinel;

import dev.sentinel.checks.Check;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;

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

    /** Ticks the server, letting its async tasks finish, until {@code done} holds; fails after 5 s. */
    public void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met within 5 s");
            host.drainAsync();
            host.tick(1);
            Thread.sleep(10);
        }
    }

    /** A flag of the registered check {@code checkId} (with its own weight) for {@code p}. */
    public void flag(Player p, String checkId, double vl) {
        Check c = plugin.checks().getChecks().stream().filter(x -> x.id().equals(checkId)).findFirst().orElseThrow();
        plugin.suspicion().violation(c, p, checkId + " detail", vl);
    }

    public void stop() {
        host.stop();
    }
}
