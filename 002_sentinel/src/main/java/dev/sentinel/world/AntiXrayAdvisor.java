package dev.sentinel.world;

import dev.sentinel.Sentinel;
import dev.sentinel.util.Msg;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reports whether Paper's own anti-xray (the prevention side; Sentinel's xray-a check is the
 * detection side) is on in each world, and how to turn it on ({@code /ac antixray}, and once at
 * start-up through {@link #inspect}).
 *
 * <p>Paper keeps the setting at {@code anticheat.anti-xray.enabled} in
 * {@code config/paper-world-defaults.yml}, which a world's own {@code <world>/paper-world.yml}
 * may override (a value of {@code default} there means "inherit"). Both are looked up under the
 * server's world container, which is the server folder on a standard install.
 */
public final class AntiXrayAdvisor {

    /** One world's result. {@code read} is false when no file gave the setting. */
    public record Status(String world, boolean read, boolean enabled, String summary) {}

    static final String ENABLED = "anticheat.anti-xray.enabled";
    static final String ENGINE_MODE = "anticheat.anti-xray.engine-mode";

    private final Sentinel plugin;

    public AntiXrayAdvisor(Sentinel plugin) {
        this.plugin = plugin;
    }

    /** Start-up advice in the console: one line per world, and how to fix it when a world is off. */
    public void inspect() {
        boolean anyOff = false;
        for (Status st : statuses()) {
            plugin.getLogger().info("[anti-xray] " + st.world() + ": " + st.summary());
            if (st.read() && !st.enabled()) anyOff = true;
        }
        if (!anyOff) return;
        for (String line : recommendation()) {
            plugin.getLogger().info("[anti-xray] " + PlainTextComponentSerializer.plainText().serialize(Msg.mm(line)));
        }
    }

    /** Read fresh on every call, so edits to Paper's files show up without a restart of Sentinel. */
    public List<Status> statuses() {
        File root = plugin.getServer().getWorldContainer();
        YamlConfiguration defaults = load(new File(new File(root, "config"), "paper-world-defaults.yml"));
        List<Status> out = new ArrayList<>();
        for (World w : plugin.getServer().getWorlds()) {
            YamlConfiguration own = load(new File(new File(root, w.getName()), "paper-world.yml"));
            Object enabled = pick(own, defaults, ENABLED);
            if (!(enabled instanceof Boolean on)) {
                out.add(new Status(w.getName(), false, false,
                        "setting not found (config/paper-world-defaults.yml unreadable or missing "
                                + ENABLED + ")"));
                continue;
            }
            Object mode = pick(own, defaults, ENGINE_MODE);
            String summary = on
                    ? "anti-xray ON" + (mode instanceof Number n ? " (engine-mode " + n.intValue() + ")" : "")
                    : "anti-xray OFF";
            out.add(new Status(w.getName(), true, on, summary));
        }
        return out;
    }

    /** MiniMessage lines telling the operator how to turn Paper's anti-xray on. */
    public List<String> recommendation() {
        return List.of(
                "<yellow>Paper's anti-xray hides ores from X-Ray clients before they can see them. To turn it on:</yellow>",
                "<gray>1. Open</gray> <white>config/paper-world-defaults.yml</white> <gray>(or a world's</gray> <white>paper-world.yml</white><gray>).</gray>",
                "<gray>2. Under</gray> <white>anticheat: anti-xray:</white> <gray>set</gray> <white>enabled: true</white> <gray>and</gray> <white>engine-mode: 1</white> <gray>(2 hides more, costs more).</gray>",
                "<gray>3. Restart the server.</gray>");
    }

    /** The world file's value unless it is absent or {@code default}, else the defaults file's. */
    private static Object pick(YamlConfiguration own, YamlConfiguration defaults, String path) {
        Object v = own == null ? null : own.get(path);
        if (v == null || "default".equals(v)) v = defaults == null ? null : defaults.get(path);
        return v;
    }

    private static YamlConfiguration load(File f) {
        return f.isFile() ? YamlConfiguration.loadConfiguration(f) : null;
    }
}
