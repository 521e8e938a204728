// Stand-in for the Paper server (host runtime): org.bukkit.plugin.java.JavaPluginLoader, loads, enables and disables plug-ins.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.standin.Permissions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** Reads plugin.yml, instantiates the main class (from a jar or an already loaded class), enables/disables plug-ins. */
public final class JavaPluginLoader {
    record Init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader) {
    }

    private static final ThreadLocal<Init> PENDING = new ThreadLocal<>();

    private JavaPluginLoader() {
    }

    static Init pending() {
        return PENDING.get();
    }

    /**
     * Class loader of a plug-in jar: classes parent first, then the jar, then the other loaded plug-ins' jars (as Paper
     * lets a plug-in see the classes of those it depends on); resources from the jar first.
     */
    static final class PluginClassLoader extends URLClassLoader {
        static {
            registerAsParallelCapable();
        }

        private final Server server;

        PluginClassLoader(URL jar, ClassLoader parent, Server server) {
            super(new URL[] {jar}, parent);
            this.server = server;
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return super.findClass(name);
            } catch (ClassNotFoundException e) {
                for (Plugin p : server.getPluginManager().getPlugins()) {
                    if (p.getClass().getClassLoader() instanceof PluginClassLoader other && other != this) {
                        try {
                            return other.findOwn(name);
                        } catch (ClassNotFoundException ignored) {
                            // not in that plug-in either
                        }
                    }
                }
                throw e;
            }
        }

        private Class<?> findOwn(String name) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : super.findClass(name);
            }
        }

        @Override
        public URL getResource(String name) {
            URL own = findResource(name);
            // A name missing from the jar falls back to the parent loader here, whereas Bukkit's
            // plug-in class loader looks only in the jar and gives null.
            return own != null ? own : super.getResource(name);
        }
    }

    public static JavaPlugin loadPlugin(Server server, File jar) throws IOException {
        ClassLoader parent = JavaPlugin.class.getClassLoader();
        PluginClassLoader loader = new PluginClassLoader(jar.toURI().toURL(), parent, server);
        // Paper has JDBC drivers (SQLite, MySQL) on its own class path; here the ones a plug-in bundles stand in for
        // them: initialising each driver class registers it with DriverManager, as at server start.
        java.util.ServiceLoader.load(java.sql.Driver.class, loader).stream().forEach(p -> {
            try { Class.forName(p.type().getName(), true, loader); } catch (Throwable ignored) { }
        });
        String yml = readPluginYml(loader, jar.getPath());
        PluginDescriptionFile description = new PluginDescriptionFile(new StringReader(yml));
        try {
            Class<? extends JavaPlugin> main = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class);
            return instantiate(server, description, yml, main, loader);
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IllegalArgumentException("Cannot find main class `" + description.getMain() + "' in " + jar, e);
        }
    }

    /** The plugin.yml of a jar, read without loading the plug-in. */
    public static PluginDescriptionFile getPluginDescription(File jar) throws IOException {
        try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, null)) {
            return new PluginDescriptionFile(new StringReader(readPluginYml(loader, jar.getPath())));
        }
    }

    public static JavaPlugin loadPlugin(Server server, Class<? extends JavaPlugin> main) throws IOException {
        ClassLoader loader = main.getClassLoader();
        String yml = readPluginYml(loader, main.getName());
        return instantiate(server, new PluginDescriptionFile(new StringReader(yml)), yml, main, loader);
    }

    private static String readPluginYml(ClassLoader loader, String where) throws IOException {
        URL url = loader.getResource("plugin.yml");
        // A jar without plugin.yml gives IllegalArgumentException here, where Bukkit throws
        // InvalidDescriptionException.
        if (url == null) throw new IllegalArgumentException("Jar does not contain plugin.yml: " + where);
        var conn = url.openConnection();
        conn.setUseCaches(false);
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static JavaPlugin instantiate(Server server, PluginDescriptionFile description, String yml,
                                          Class<? extends JavaPlugin> main, ClassLoader loader) {
        File dataFolder = new File(new File(server.getWorldContainer(), "plugins"), description.getName());
        // The data folder is created at load here, whereas Bukkit only computes its path and
        // leaves creating it to the plug-in.
        dataFolder.mkdirs();
        Object parsed = new Yaml(new SafeConstructor(new LoaderOptions())).load(yml);
        Permissions.declare(((Map<?, ?>) parsed).get("permissions"));
        PENDING.set(new Init(server, description, dataFolder, loader));
        JavaPlugin plugin;
        try {
            plugin = main.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Abnormal plugin type " + main.getName(), e.getCause() != null ? e.getCause() : e);
        } finally {
            PENDING.remove();
        }
        server.getPluginManager().addPlugin(plugin);
        return plugin;
    }

    /** Registers the plugin.yml commands, then onEnable; a plug-in whose onEnable throws is logged and disabled. */
    public static void enablePlugin(Server server, Plugin plugin) {
        // A plug-in that is not a JavaPlugin is skipped silently here, while Bukkit rejects it
        // with IllegalArgumentException.
        if (plugin.isEnabled() || !(plugin instanceof JavaPlugin jp)) return;
        server.registerCommands(jp);
        jp.getLogger().info("Enabling " + jp.getDescription().getFullName());
        // No PluginEnableEvent is fired here, unlike Bukkit, which fires one after enabling the
        // plug-in.
        try {
            jp.setEnabled(true);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling "
                    + jp.getDescription().getFullName() + " (Is it up to date?)", ex);
            disablePlugin(server, jp);
        }
    }

    /** onDisable, then the plug-in's tasks, services and listeners are dropped. */
    public static void disablePlugin(Server server, Plugin plugin) {
        if (!plugin.isEnabled() || !(plugin instanceof JavaPlugin jp)) return;
        jp.getLogger().info("Disabling " + jp.getDescription().getFullName());
        // No PluginDisableEvent is fired here, unlike Bukkit, which fires one while disabling the
        // plug-in.
        try {
            jp.setEnabled(false);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling "
                    + jp.getDescription().getFullName() + " (Is it up to date?)", ex);
        }
        server.getScheduler().cancelTasks(jp);
        server.getServicesManager().unregisterAll(jp);
        HandlerList.unregisterAll(jp);
    }
}
