package dev.sentinel.core;

import dev.sentinel.Sentinel;
import dev.sentinel.store.RecordStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Alt-account detection by shared join IP.
 *
 * <p>Informational only: Sentinel never bans or kicks from this. It raises a
 * staff alert naming the accounts a joiner shares an address with, and flags
 * ALTs of <em>banned</em> accounts in bold.
 *
 * <p>Privacy: the stored key is a salted IP hash by default, or a masked
 * network prefix when alts.hash-ips is off. Feature is config-gated
 * (alts.enabled, default on) and joins without a usable address are skipped.
 */
public final class AltWatch {

    private final Sentinel plugin;

    /** Cached salt; salt() is synchronized so two simultaneous first-joins
     *  can't mint two different salts. */
    private volatile byte[] saltCache;

    public AltWatch(Sentinel plugin) {
        this.plugin = plugin;
    }

    /**
     * Records the join's IP key and notifies staff and/or Discord about other
     * accounts seen on the same key within the configured window (30d default).
     */
    public void onPreLogin(UUID uuid, String name, String ip) {
        if (!plugin.getConfig().getBoolean("alts.enabled", true)) return;
        final var store = plugin.records();
        if (store == null) return;
        final String key = ipKey(ip);
        if (key == null) return;

        final long windowDays = plugin.getConfig().getLong("alts.link-window-days", 30);
        // 30 days gives a cutoff of 2,592,000,000 ms before now.
        final long sinceMs = System.currentTimeMillis() - windowDays * 86_400_000L;
        // Queried before this join is recorded, so the current join does not count toward its own
        // matches.
        final List<RecordStore.IpLink> others = store.linkedAccounts(key, uuid, sinceMs);
        // The link is stored even when notifications are off, so later joins can still match it.
        store.recordIpLink(uuid, name, key);
        if (others.isEmpty()) return;

        final boolean notifyStaff = plugin.getConfig().getBoolean("alts.notify-staff", true);
        final boolean notifyDiscord = plugin.getConfig().getBoolean("alts.notify-discord", false);
        // With both outputs disabled, the per-account lookups below are skipped.
        if (!notifyStaff && !notifyDiscord) return;

        boolean anyBanned = false;
        final var plainNames = new ArrayList<String>();
        final var mmNames = new ArrayList<String>();
        for (RecordStore.IpLink l : others) {
            // Unparseable stored ids map to the all-zero UUID instead of throwing, so one bad row
            // cannot stop the whole list.
            final RecordStore.Record r = store.lookupByUuid(safeUuid(l.uuid));
            final boolean banned = r != null && ("banned".equals(r.status)
                    || "tempbanned".equals(r.status));
            anyBanned |= banned;
            final String tag = banned ? " (BANNED account)" : "";
            plainNames.add(l.name + tag + ", last seen " + ago(l.lastSeen));
            mmNames.add("<white>" + l.name + "</white>"
                    + (banned ? " <red>(BANNED account)</red>" : "")
                    + " <dark_gray>(last seen " + ago(l.lastSeen) + ")</dark_gray>");
        }

        if (notifyStaff) {
            String mm = (anyBanned ? "<red><bold>⚠ ALT of a banned account?</bold></red> "
                    : "<yellow>ALT?</yellow> ")
                    + "<white>" + name + "</white> <gray>shares an IP with</gray> "
                    + String.join("<gray>,</gray> ", mmNames)
                    + " <dark_gray>— informational only, never auto-punished. /sentinel alts " + name + "</dark_gray>";
            // The broadcast is handed to the server thread because this method may run during
            // async pre-login.
            plugin.getServer().getScheduler().runTask(plugin,
                    () -> plugin.alerts().broadcast(mm, false));
        }
        if (notifyDiscord) {
            String plain = (anyBanned ? "⚠ ALT of a BANNED account? " : "ALT? ")
                    + name + " shares an IP with " + String.join(", ", plainNames) + ".";
            plugin.discord().send(plain);
        }
    }

    private static UUID safeUuid(String s) {
        try { return UUID.fromString(s); } catch (IllegalArgumentException e) { return new UUID(0, 0); }
    }

    private static String ago(long whenMs) {
        // Timestamps in the future clamp to zero and read as "just now".
        final long mins = Math.max(0, (System.currentTimeMillis() - whenMs) / 60000);
        if (mins < 1) return "just now";
        if (mins < 60) return mins + "m ago";
        final long hours = mins / 60;
        // Hours are used up to 47, so 50 hours prints as "2d ago" and 90 minutes as "1h ago".
        if (hours < 48) return hours + "h ago";
        return (hours / 24) + "d ago";
    }

    /**
     * The identity used as the stored join key. Hashed by default (salted
     * SHA-256, truncated — the store can group accounts but not recover
     * addresses); when alts.hash-ips is off, only a masked network prefix is kept.
     */
    private String ipKey(String ip) {
        // A null, blank or "unknown" address gives no key, and the join is not recorded at all.
        if (ip == null || ip.isBlank() || ip.equalsIgnoreCase("unknown")) return null;
        if (!plugin.getConfig().getBoolean("alts.hash-ips", true)) return mask(ip);
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt());
            md.update(ip.getBytes(StandardCharsets.UTF_8));
            final byte[] d = md.digest();
            final StringBuilder sb = new StringBuilder(24);
            // Only the first 12 digest bytes are kept, giving 24 hex characters.
            for (int i = 0; i < 12; i++) sb.append(String.format("%02x", d[i]));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this fallback should not normally be
            // reached.
            return mask(ip);
        }
    }

    /** Keep the network-ish prefix, drop the host: 203.0.113.7 → 203.0.113.x. */
    private static String mask(String ip) {
        final int lastDot = ip.lastIndexOf('.');
        if (lastDot > 0) return ip.substring(0, lastDot) + ".x";
        final int lastColon = ip.lastIndexOf(':');
        if (lastColon > 0) return ip.substring(0, lastColon) + ":x";
        // Input with neither separator collapses to one shared key, so all such joins match each
        // other.
        return "masked";
    }

    /** Install-local salt: random, persisted once in the data folder. */
    private synchronized byte[] salt() {
        // Changing or losing the salt changes every key, so earlier links stop matching new joins.
        if (saltCache != null) return saltCache;
        final Path f = plugin.getDataFolder().toPath().resolve("alt-salt.bin");
        try {
            if (Files.exists(f)) {
                // An existing file is used as-is, whatever its length.
                saltCache = Files.readAllBytes(f);
            } else {
                final byte[] s = new byte[16];
                new SecureRandom().nextBytes(s);
                Files.createDirectories(f.getParent());
                Files.write(f, s);
                saltCache = s;
            }
        } catch (IOException e) {
            // Session-only salt: alt memory resets on restart.
            plugin.getLogger().warning("alt-salt could not be persisted, using a session-only salt: " + e.getMessage());
            final byte[] s = new byte[16];
            new SecureRandom().nextBytes(s);
            saltCache = s;
        }
        return saltCache;
    }
}
