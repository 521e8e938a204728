// Stand-in for the Paper API: org.bukkit.plugin.PluginDescriptionFile, written from Sentinel's calls.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** The parsed plugin.yml: name, version, main class, dependencies and commands. */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<String> depend;
    private final List<String> softDepend;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(Reader reader) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        // A bad or missing entry throws IllegalArgumentException in this stub, where Bukkit throws
        // InvalidDescriptionException.
        if (!(loaded instanceof Map<?, ?> map)) throw new IllegalArgumentException("plugin.yml is not a map");
        this.name = required(map, "name");
        this.version = required(map, "version");
        this.main = required(map, "main");
        // The name keeps its spaces here, unlike Bukkit, which after this same check replaces each
        // space with an underscore in the name it returns.
        if (!name.matches("[a-zA-Z0-9 _.-]+")) throw new IllegalArgumentException("plugin.yml: name '" + name + "' contains invalid characters");
        this.depend = names(map.get("depend"));
        this.softDepend = names(map.get("softdepend"));
        if (map.get("commands") instanceof Map<?, ?> cmds) {
            for (Map.Entry<?, ?> e : cmds.entrySet()) {
                Map<String, Object> props = new LinkedHashMap<>();
                if (e.getValue() instanceof Map<?, ?> p) p.forEach((k, v) -> props.put(k.toString(), v));
                commands.put(e.getKey().toString(), props);
            }
        }
    }

    private static String required(Map<?, ?> map, String key) {
        Object v = map.get(key);
        if (v == null) throw new IllegalArgumentException("plugin.yml: '" + key + "' is not defined");
        return v.toString();
    }

    private static List<String> names(Object list) {
        return list instanceof List<?> l ? l.stream().map(Object::toString).toList() : List.of();
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public String getFullName() {
        return name + " v" + version;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return Collections.unmodifiableMap(commands);
    }
}
