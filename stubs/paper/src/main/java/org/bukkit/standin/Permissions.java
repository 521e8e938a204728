// Stand-in for the Paper server (host runtime): permission defaults declared in the loaded plug-ins' plugin.yml.
package org.bukkit.standin;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Each declared node has a default (true, false, op, not op) and children. A sender holds every node whose default
 * applies to it, and with it the children (true: granted, false: denied, as Bukkit computes them); any other
 * declared node has its own default, an undeclared one is granted to operators only.
 */
public final class Permissions {
    private record Perm(String def, Map<String, Boolean> children) {
    }

    private static final Map<String, Perm> DECLARED = new LinkedHashMap<>();

    private Permissions() {
    }

    public static synchronized void clear() {
        DECLARED.clear();
    }

    /** Adds the nodes of a plugin.yml {@code permissions:} map (null or another shape adds nothing). */
    public static synchronized void declare(Object permissions) {
        if (!(permissions instanceof Map<?, ?> map)) return;
        for (Map.Entry<?, ?> e : map.entrySet()) declareOne(String.valueOf(e.getKey()), e.getValue());
    }

    private static void declareOne(String name, Object props) {
        String def = "op";
        Map<String, Boolean> children = new LinkedHashMap<>();
        if (props instanceof Map<?, ?> p) {
            if (p.get("default") != null) def = String.valueOf(p.get("default")).toLowerCase(Locale.ROOT).replace(" ", "");
            Object kids = p.get("children");
            if (kids instanceof Map<?, ?> km) {
                for (Map.Entry<?, ?> k : km.entrySet()) {
                    String child = String.valueOf(k.getKey());
                    if (k.getValue() instanceof Map<?, ?>) {
                        declareOne(child, k.getValue());
                        children.put(child.toLowerCase(Locale.ROOT), true);
                    } else {
                        children.put(child.toLowerCase(Locale.ROOT), !Boolean.FALSE.equals(k.getValue()));
                    }
                }
            } else if (kids instanceof List<?> kl) {
                for (Object k : kl) children.put(String.valueOf(k).toLowerCase(Locale.ROOT), true);
            }
        }
        DECLARED.put(name.toLowerCase(Locale.ROOT), new Perm(def, children));
    }

    private static boolean applies(String def, boolean op) {
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            case "notop", "!op", "notoperator", "!operator" -> !op;
            default -> op;
        };
    }

    /** Whether an op / non-op holds the node without explicit overrides. */
    public static synchronized boolean byDefault(String node, boolean op) {
        String n = node.toLowerCase(Locale.ROOT);
        Map<String, Boolean> held = new HashMap<>();
        for (Map.Entry<String, Perm> e : DECLARED.entrySet()) {
            if (!applies(e.getValue().def(), op)) continue;
            held.put(e.getKey(), true);
            grantChildren(e.getValue().children(), false, held, 0);
        }
        Boolean v = held.get(n);
        if (v != null) return v;
        Perm p = DECLARED.get(n);
        return p != null ? applies(p.def(), op) : op;
    }

    private static void grantChildren(Map<String, Boolean> children, boolean invert, Map<String, Boolean> held, int depth) {
        if (depth > 32) return;
        for (Map.Entry<String, Boolean> c : children.entrySet()) {
            boolean value = c.getValue() ^ invert;
            held.put(c.getKey(), value);
            Perm child = DECLARED.get(c.getKey());
            if (child != null) grantChildren(child.children(), !value, held, depth + 1);
        }
    }
}
