// Stand-in for the Paper API: org.bukkit.configuration.ConfigurationSection, written from Sentinel's calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map of keys to values or nested sections, addressed by '.'-separated paths. Getters without a default fall back
 * to the root's defaults at the same path; getters with one return it when the path is unset.
 */
public abstract class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String fullPath;
    /** Only used on a root: the section the getters without defaults fall back to. */
    protected ConfigurationSection defaults;

    /** A root section. */
    protected ConfigurationSection() {
        this.root = this;
        this.fullPath = "";
    }

    protected ConfigurationSection(ConfigurationSection parent, String name) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? name : parent.fullPath + '.' + name;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collect(this, "", deep, keys, null);
        return keys;
    }

    /** Keys to values; deep also lists every nested key as a dotted path (sections appear as values too). */
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        collect(this, "", deep, null, values);
        return values;
    }

    private static void collect(ConfigurationSection s, String prefix, boolean deep, Set<String> keys, Map<String, Object> values) {
        for (Map.Entry<String, Object> e : s.map.entrySet()) {
            String key = prefix + e.getKey();
            if (keys != null) keys.add(key);
            if (values != null) values.put(key, e.getValue());
            if (deep && e.getValue() instanceof ConfigurationSection sub) collect(sub, key + '.', true, keys, values);
        }
    }

    public boolean contains(String path) {
        return contains(path, false);
    }

    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    public boolean isSet(String path) {
        return get(path, null) != null;
    }

    public Object get(String path) {
        return get(path, getDefault(path));
    }

    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        ConfigurationSection section = this;
        int start = 0;
        int dot;
        // The separator here is always '.'. Bukkit takes it from the root's options, which this
        // stub does not have.
        while ((dot = path.indexOf('.', start)) != -1) {
            if (!(section.map.get(path.substring(start, dot)) instanceof ConfigurationSection sub)) return def;
            section = sub;
            start = dot + 1;
        }
        Object result = section.map.get(path.substring(start));
        return result == null ? def : result;
    }

    /** Sets a value, creating the sections on the way; null removes the key. */
    public void set(String path, Object value) {
        // An empty path is stored under the key "" here, while Bukkit refuses it with
        // IllegalArgumentException.
        ConfigurationSection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf('.', start)) != -1) {
            String node = path.substring(start, dot);
            if (section.map.get(node) instanceof ConfigurationSection sub) {
                section = sub;
            } else {
                if (value == null) return;
                section = section.createSection(node);
            }
            start = dot + 1;
        }
        String key = path.substring(start);
        if (value == null) section.map.remove(key);
        else section.map.put(key, value);
    }

    public ConfigurationSection createSection(String path) {
        // An empty path makes a section under the key "" here, while Bukkit throws
        // IllegalArgumentException for it.
        ConfigurationSection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf('.', start)) != -1) {
            String node = path.substring(start, dot);
            section = section.map.get(node) instanceof ConfigurationSection sub ? sub : section.createSection(node);
            start = dot + 1;
        }
        String key = path.substring(start);
        ConfigurationSection result = new MemorySection(section, key);
        section.map.put(key, result);
        return result;
    }

    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> e : values.entrySet()) {
            if (e.getValue() instanceof Map<?, ?> m) section.createSection(e.getKey().toString(), m);
            else section.set(e.getKey().toString(), e.getValue());
        }
        return section;
    }

    /** The root defaults' value at this section's path + path, or null. */
    protected Object getDefault(String path) {
        ConfigurationSection defs = root.defaults;
        if (defs == null) return null;
        return defs.get(fullPath.isEmpty() ? path : fullPath + '.' + path);
    }

    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    public String getString(String path, String def) {
        Object val = get(path, def);
        return val != null ? val.toString() : def;
    }

    public int getInt(String path) {
        Object def = getDefault(path);
        return getInt(path, def instanceof Number n ? n.intValue() : 0);
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path) {
        Object def = getDefault(path);
        return getDouble(path, def instanceof Number n ? n.doubleValue() : 0.0);
    }

    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        Object def = getDefault(path);
        return getBoolean(path, def instanceof Boolean b && b);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    public List<?> getList(String path) {
        Object def = getDefault(path);
        return getList(path, def instanceof List<?> l ? l : null);
    }

    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> l ? l : def;
    }

    /** Strings and boxed primitives of the list, as strings; an empty list when unset. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return result;
        for (Object o : list) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                result.add(String.valueOf(o));
            }
        }
        return result;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return result;
        for (Object o : list) {
            if (o instanceof Number n) {
                result.add(n.intValue());
            } else if (o instanceof String s) {
                try {
                    result.add(Integer.valueOf(s.trim()));
                } catch (NumberFormatException ignored) {
                    // Bukkit skips entries that are not numbers.
                }
            } else if (o instanceof Character c) {
                result.add((int) c);
            }
        }
        return result;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return result;
        for (Object o : list) if (o instanceof Map<?, ?> m) result.add(m);
        return result;
    }

    /** The section at path; one present only in the defaults is created (empty) in this tree, as Bukkit does. */
    public ConfigurationSection getConfigurationSection(String path) {
        Object val = get(path, null);
        if (val != null) return val instanceof ConfigurationSection s ? s : null;
        return get(path, getDefault(path)) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "', root='" + root.getClass().getSimpleName() + "']";
    }
}
