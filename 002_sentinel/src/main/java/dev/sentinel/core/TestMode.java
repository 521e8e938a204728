package dev.sentinel.core;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Admin test mode — a per-staff-member debug valve for troubleshooting checks.
 *
 * While a staff member has test mode on, their own violations are logged and
 * shown as test alerts instead of entering the suspicion/punishment pipeline,
 * so admins can troubleshoot a check against their own live movement without
 * accruing suspicion or being punished. Other players are unaffected.
 */
public final class TestMode {

    /** Test-mode subjects. Mutation and hot-path lookups stay lock-free. */
    private final Set<UUID> active = ConcurrentHashMap.newKeySet();

    /** @return true if the player is now in test mode, false if they toggled it off. */
    public boolean toggle(UUID uuid) {
        // remove() reports whether the id was present, so one call both tests and clears it.
        if (active.remove(uuid)) return false;
        active.add(uuid);
        return true;
    }

    /** Whether test mode is on for the given player. Null-safe hot-path lookup. */
    public boolean isActive(UUID uuid) {
        // The key set of a ConcurrentHashMap throws on a null lookup, so the guard is needed for
        // null-safety.
        return uuid != null && active.contains(uuid);
    }

    /** Clear test mode for a player. */
    public void clear(UUID uuid) {
        // This does nothing for a player who is not in test mode.
        active.remove(uuid);
    }

    /** Number of staff currently in test mode. */
    public int size() {
        return active.size();
    }
}
