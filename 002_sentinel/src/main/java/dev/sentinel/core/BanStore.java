package dev.sentinel.core;

import dev.sentinel.Sentinel;
import dev.sentinel.util.Msg;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

/**
 * Persists bans/appeal-codes, tracks punishment history (for escalation), and
 * rejects disallowed joins with a styled ban screen. Sentinel manages bans
 * itself; the vanilla ban list is left untouched.
 */
public class BanStore implements Listener {

    /**
     * There are 31 symbols, so an eight-character code has 31^8, about 8.5 × 10^11, possible
     * values.
     */
    private static final String CODE_CHARS = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";
    private final SecureRandom random = new SecureRandom();
    private final Sentinel plugin;
    private final File file;
    private YamlConfiguration yaml;

    public BanStore(Sentinel plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "punishments.yml");
        this.yaml = YamlConfiguration.loadConfiguration(file);
    }

    /** Eight-character appeal code from an alphabet without look-alike characters. */
    public String newAppealCode() {
        StringBuilder sb = new StringBuilder(8);
        for (int i = 0; i < 8; i++) {
            sb.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        }
        return sb.toString();
    }

    // ---- bans ----

    public synchronized void recordBan(UUID uuid, String name, String reason, String appealCode, long expiresAt) {
        String base = "bans." + uuid;
        yaml.set(base + ".name", name);
        yaml.set(base + ".reason", reason);
        yaml.set(base + ".appeal-code", appealCode);
        yaml.set(base + ".time", System.currentTimeMillis());
        // Expiry is epoch milliseconds; 0 means no expiry.
        yaml.set(base + ".expires", expiresAt); // 0 = permanent
        // History survives unban; only clearPlayer removes it.
        incrementHistory(uuid, "ban");
        save();
    }

    public synchronized void unban(UUID uuid) {
        yaml.set("bans." + uuid, null);
        save();
    }

    /** Clear a ban by the name recorded at ban time.
     *  Returns the cleared name, or null if no ban record matched. */
    public synchronized String unbanByName(String name) {
        ConfigurationSection sec = yaml.getConfigurationSection("bans");
        if (sec == null || name == null) return null;
        for (String key : sec.getKeys(false)) {
            String n = yaml.getString("bans." + key + ".name");
            // Names match case-insensitively, and only the first matching record is cleared.
            if (n != null && n.equalsIgnoreCase(name)) {
                yaml.set("bans." + key, null);
                save();
                return n;
            }
        }
        return null;
    }

    /** Wipe a player's whole punishment slate — the active ban and their
     *  punishment history. */
    public synchronized void clearPlayer(UUID uuid) {
        yaml.set("bans." + uuid, null);
        yaml.set("history." + uuid, null);
        save();
    }

    /** True only if a ban exists AND has not expired. */
    public boolean isBanned(UUID uuid) {
        String base = "bans." + uuid;
        if (!yaml.contains(base)) return false;
        // A missing expires field reads as 0, so the ban is treated as permanent.
        long expires = yaml.getLong(base + ".expires", 0);
        return expires == 0 || System.currentTimeMillis() < expires;
    }

    // ---- history (for escalation) ----

    public synchronized void incrementHistory(UUID uuid, String type) {
        String path = "history." + uuid + "." + type;
        yaml.set(path, yaml.getInt(path, 0) + 1);
        save();
    }

    public int history(UUID uuid, String type) {
        return yaml.getInt("history." + uuid + "." + type, 0);
    }

    /** Total prior kicks, tempbans and fingerprint kicks, for the escalation ladder. */
    public int totalPriorPunishments(UUID uuid) {
        // Counts of "ban" entries are not part of this sum.
        return history(uuid, "kick") + history(uuid, "tempban") + history(uuid, "fingerprint-kick");
    }

    /** Human time-remaining for an expiry timestamp (0 = permanent). */
    public static String timeLeft(long expires) {
        if (expires <= 0) return "Permanent";
        long remaining = expires - System.currentTimeMillis();
        if (remaining <= 0) return "Expired";
        long days = remaining / 86_400_000L;
        remaining %= 86_400_000L;
        long hours = remaining / 3_600_000L;
        remaining %= 3_600_000L;
        // Partial minutes round down, but never below one, so 30 seconds left reads "1 minute".
        long mins = Math.max(1, remaining / 60_000L);
        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append(days == 1 ? " day " : " days ");
        // Once days show, hours always show too, even at zero: "2 days 0 hours 5 minutes". For
        // example, 90,061,000 ms reads "1 day 1 hour 1 minute".
        if (days > 0 || hours > 0) sb.append(hours).append(hours == 1 ? " hour " : " hours ");
        sb.append(mins).append(mins == 1 ? " minute" : " minutes");
        return sb.toString();
    }

    /** Remaining ban time for a player (no expiry recorded = permanent). */
    public String timeLeftFor(UUID uuid) {
        return timeLeft(yaml.getLong("bans." + uuid + ".expires", 0));
    }

    /** First ban-screen line: duration matches the ban's real expiry. */
    public static String banLine(long expires) {
        return expires > 0
                ? "You are temporarily banned for cheating."
                : "You have been permanently banned for cheating.";
    }

    /** Linear lookup of an appeal code. */
    public String findByAppealCode(String code) {
        ConfigurationSection sec = yaml.getConfigurationSection("bans");
        if (sec == null) return null;
        for (String key : sec.getKeys(false)) {
            // Codes match case-insensitively; the first matching ban wins.
            if (code.equalsIgnoreCase(yaml.getString("bans." + key + ".appeal-code"))) {
                return yaml.getString("bans." + key + ".name") + " (" + key + ") — "
                        + yaml.getString("bans." + key + ".reason");
            }
        }
        return null;
    }

    // ---- enforcement ----

    @EventHandler(priority = EventPriority.HIGHEST)
    public synchronized void onPreLogin(AsyncPlayerPreLoginEvent e) {
        String base = "bans." + e.getUniqueId();
        if (!yaml.contains(base)) return;

        long expires = yaml.getLong(base + ".expires", 0);
        // Lazy-expire: a temp ban that has run out lets the player in and is purged.
        if (expires > 0 && System.currentTimeMillis() > expires) {
            // Pre-login runs off the server thread, so the record is removed later on the main
            // thread; the player is let in now regardless.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                unban(e.getUniqueId());
                if (plugin.records() != null) plugin.records().setStatus(e.getUniqueId(), "ok");
            });
            return;
        }

        // Each placeholder is replaced separately; a missing reason or code falls back to
        // "Cheating" or "N/A".
        String screen = Msg.msg("ban-screen")
                .replace("<banline>", banLine(expires))
                .replace("<reason>", String.valueOf(yaml.getString(base + ".reason", "Cheating")))
                .replace("<code>", String.valueOf(yaml.getString(base + ".appeal-code", "N/A")))
                .replace("<time>", timeLeft(expires))
                .replace("<appeal>", plugin.getConfig().getString("punishments.appeal-domain", "appeals.example"));
        e.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, Msg.mm(screen));
    }

    // ---- persistence ----

    public synchronized void save() {
        try {
            yaml.save(file);
        } catch (IOException ex) {
            plugin.getLogger().severe("Could not save punishments.yml: " + ex.getMessage());
        }
    }
}
