package dev.sentinel.api;

import dev.sentinel.SentinelAI;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds every registered check by name, in registration order. The status list, the checks panel
 * and the Discord fallback all rely on that order.
 */
public class CheckRegistry {

    private final Map<String, Check> checks = new LinkedHashMap<>();

    /** SentinelAI passes itself; the registry needs nothing from it. */
    public CheckRegistry(SentinelAI plugin) {
    }

    /** A second check with the same name replaces the first. */
    public void register(Check check) {
        checks.put(check.getName(), check);
    }

    /**
     * Exact name first. Names from outside (API callers, Discord) may differ in case, so a
     * case-insensitive match follows. Returns null when nothing matches.
     */
    public Check get(String name) {
        if (name == null) return null;
        Check check = checks.get(name);
        if (check != null) return check;
        for (Check c : checks.values()) {
            if (c.getName().equalsIgnoreCase(name)) return c;
        }
        return null;
    }

    public Collection<Check> all() {
        return Collections.unmodifiableCollection(checks.values());
    }

    public int size() {
        return checks.size();
    }

    /** Re-reads each check's enabled flag from the config, undoing toggles made in the panel. */
    public void reloadAll() {
        checks.values().forEach(Check::reload);
    }
}
