// Stand-in for the Paper API: org.bukkit.NamespacedKey, written from Sentinel's calls.
package org.bukkit;

import java.util.Locale;
import java.util.regex.Pattern;

import org.bukkit.plugin.Plugin;

/** A "namespace:key" identifier; plug-in keys use the lower-cased plug-in name as namespace. */
public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern KEY = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !NAMESPACE.matcher(namespace).matches()) throw new IllegalArgumentException("Invalid namespace. Must be [a-z0-9._-]: " + namespace);
        // Unlike Bukkit, there is no check that the whole "namespace:key" stays under 256
        // characters, so longer keys are accepted here.
        if (key == null || !KEY.matcher(key).matches()) throw new IllegalArgumentException("Invalid key. Must be [a-z0-9/._-]: " + key);
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    public String getKey() { return key; }
    public String asString() { return namespace + ":" + key; }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof NamespacedKey o && o.namespace.equals(namespace) && o.key.equals(key);
    }

    @Override
    public int hashCode() {
        return namespace.hashCode() * 47 + key.hashCode();
    }

    @Override
    public String toString() {
        return asString();
    }
}
