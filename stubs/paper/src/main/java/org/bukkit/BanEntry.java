// Stand-in for the Paper API: org.bukkit.BanEntry, written from Sentinel's calls.
package org.bukkit;

import java.util.Date;

/** One entry of a ban list. */
public class BanEntry {
    private final String reason;
    private final Date expiration;

    public BanEntry(String reason, Date expiration) {
        this.reason = reason;
        this.expiration = expiration;
    }

    public String getReason() { return reason; }

    boolean expired() {
        return expiration != null && expiration.getTime() <= System.currentTimeMillis();
    }
}
