// Stand-in for the Paper API: org.bukkit.BanEntry, written from Sentinel's calls.
package org.bukkit;

import java.util.Date;

/** One entry of a ban list. */
public class BanEntry {
    private final String target;
    private String reason;
    private String source;
    private final Date created;
    private Date expiration;

    public BanEntry(String target, String reason, Date created, Date expiration, String source) {
        this.target = target;
        this.reason = reason;
        this.created = created;
        this.expiration = expiration;
        this.source = source;
    }

    public String getReason() { return reason; }

    boolean expired() {
        return expiration != null && expiration.getTime() <= System.currentTimeMillis();
    }
}
