// Stand-in for the Paper API: org.bukkit.BanList, written from Sentinel's calls.
package org.bukkit;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Bans by name (case-insensitive) or address; an entry past its expiry no longer counts. */
public class BanList {
    public enum Type { NAME, IP, PROFILE }

    private final Map<String, BanEntry> entries = new LinkedHashMap<>();

    private static String norm(String target) {
        return target.toLowerCase(Locale.ROOT);
    }

    /** @param expires null for a permanent ban */
    public synchronized BanEntry addBan(String target, String reason, Date expires, String source) {
        BanEntry entry = new BanEntry(reason, expires);
        entries.put(norm(target), entry);
        return entry;
    }

    public synchronized BanEntry getBanEntry(String target) {
        BanEntry e = entries.get(norm(target));
        if (e != null && e.expired()) {
            entries.remove(norm(target));
            return null;
        }
        return e;
    }

    public boolean isBanned(String target) {
        return getBanEntry(target) != null;
    }

}
