package dev.sentinel.core;

import dev.sentinel.Sentinel;

import java.util.Locale;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Shadow mode — run a check in full detection mode but punish nobody.
 *
 * A shadow check still accumulates its own per-check shadow VL and counters,
 * but its violations never reach suspicion and never trigger an automatic
 * punishment. Detections are logged (tagged {@code shadow:true}) so staff can
 * measure a check's false-positive rate before allowing it to punish.
 *
 * A check is shadowed when any of these is set:
 * <pre>
 * shadow-mode:
 *   all: true              # every check runs in shadow
 *   checks: ["freecam-a"]  # check ids to run in shadow (case-insensitive)
 * checks.&lt;id&gt;.shadow: true
 * packet.&lt;id&gt;.shadow: true
 * </pre>
 */
public final class ShadowMode {

    private final Sentinel plugin;

    public ShadowMode(Sentinel plugin) {
        this.plugin = plugin;
    }

    /** True when {@code checkId} must be observed but never allowed to punish. */
    public boolean isShadow(String checkId) {
        // A null id is never shadowed.
        if (checkId == null) return false;
        FileConfiguration cfg = plugin.getConfig();
        // Compare lowercased and trimmed, so yml case or stray spaces
        // ("Freecam-A" / " freecam-a ") still match.
        String id = checkId.toLowerCase(Locale.ROOT);
        // When this is on, every check is shadowed. No per-check setting can opt a check out.
        if (cfg.getBoolean("shadow-mode.all", false)) return true;
        // List entries are trimmed and lowercased before comparing, and null entries are skipped.
        // The per-check paths below are built from the lowercased id, so those yml keys have to be
        // lowercase to match.
        for (String s : cfg.getStringList("shadow-mode.checks")) {
            if (s != null && s.trim().toLowerCase(Locale.ROOT).equals(id)) return true;
        }
        // Per-check 'shadow: true' under checks: (or packet: for packet checks)
        // marks that single check shadow. No such key = punish as usual.
        return cfg.getBoolean("checks." + id + ".shadow", false)
                || cfg.getBoolean("packet." + id + ".shadow", false);
    }
}
