// Stand-in for the Paper API: org.bukkit.OfflinePlayer, written from Sentinel's calls.
package org.bukkit;

import java.util.UUID;

/** A player who may or may not be online. */
public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();
}
