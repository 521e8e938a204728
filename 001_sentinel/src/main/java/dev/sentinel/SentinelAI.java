/*
 * Starts and stops the plugin and holds every manager it creates. onEnable builds the parts in a
 * fixed order: logging, a four-thread daemon pool, config, database, then the managers, the alert
 * manager, the check registry with its checks, event listeners, the command, and the public API
 * service. It then starts repeating background timers and an optional update check. onDisable
 * releases the parts that were created, and reload re-reads config into the existing objects.
 * Other code reaches the managers through the static instance and the getters.
 */
package dev.sentinel;

import dev.sentinel.antibot.AntiBotManager;
import dev.sentinel.api.CheckRegistry;
import dev.sentinel.api.SentinelAPI;
import dev.sentinel.checks.combat.AimAssistCheck;
import dev.sentinel.checks.combat.AntiKBCheck;
import dev.sentinel.checks.combat.AutoClickerCheck;
import dev.sentinel.checks.combat.CriticalsCheck;
import dev.sentinel.checks.combat.KillAuraCheck;
import dev.sentinel.checks.combat.ReachCheck;
import dev.sentinel.checks.combat.TriggerBotCheck;
import dev.sentinel.checks.combat.VelocityCheck;
import dev.sentinel.checks.exploit.BookExploitCheck;
import dev.sentinel.checks.exploit.PacketValidationCheck;
import dev.sentinel.checks.exploit.SignExploitCheck;
import dev.sentinel.checks.movement.AirJumpCheck;
import dev.sentinel.checks.movement.BlinkCheck;
import dev.sentinel.checks.movement.BoatFlyCheck;
import dev.sentinel.checks.movement.ElytraFlyCheck;
import dev.sentinel.checks.movement.FlyCheck;
import dev.sentinel.checks.movement.GlideCheck;
import dev.sentinel.checks.movement.JesusCheck;
import dev.sentinel.checks.movement.NoFallCheck;
import dev.sentinel.checks.movement.SpeedCheck;
import dev.sentinel.checks.movement.SpiderCheck;
import dev.sentinel.checks.movement.StepCheck;
import dev.sentinel.checks.movement.TimerCheck;
import dev.sentinel.checks.world.AirPlaceCheck;
import dev.sentinel.checks.world.FastBreakCheck;
import dev.sentinel.checks.world.FastPlaceCheck;
import dev.sentinel.checks.world.NukerCheck;
import dev.sentinel.checks.world.ScaffoldCheck;
import dev.sentinel.commands.SentinelCommand;
import dev.sentinel.database.DatabaseManager;
import dev.sentinel.discord.DiscordBotManager;
import dev.sentinel.gui.PanelListener;
import dev.sentinel.listeners.AntiBotListener;
import dev.sentinel.listeners.CombatListener;
import dev.sentinel.listeners.MovementListener;
import dev.sentinel.listeners.PacketListener;
import dev.sentinel.listeners.SessionListener;
import dev.sentinel.listeners.WorldListener;
import dev.sentinel.managers.AlertManager;
import dev.sentinel.managers.ConfigManager;
import dev.sentinel.managers.ProfileManager;
import dev.sentinel.managers.PunishmentManager;
import dev.sentinel.metrics.MetricsManager;
import dev.sentinel.prevention.PreventionEngine;
import dev.sentinel.setback.SetbackManager;
import dev.sentinel.utils.Log;
import dev.sentinel.utils.TPSMonitor;
import dev.sentinel.utils.UpdateChecker;
import dev.sentinel.violation.ViolationManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * SentinelAI — Advanced Anti-Cheat Plugin for PaperMC 1.20+
 */
public final class SentinelAI extends JavaPlugin {

    /**
     * Shown in the startup, shutdown and reload log lines and in the banner.
     */
    public static final String VERSION = "1.2.0";
    /**
     * Assigned at the start of onEnable, so getInstance returns null until the plugin has been
     * enabled.
     */
    private static SentinelAI instance;

    // Core Managers
    private DatabaseManager        databaseManager;
    private ViolationManager       violationManager;
    private AlertManager           alertManager;
    private PunishmentManager      punishmentManager;
    private ProfileManager         profileManager;
    private CheckRegistry          checkRegistry;
    private DiscordBotManager      discordBotManager;
    private ConfigManager          configManager;
    private PreventionEngine       preventionEngine;
    private SetbackManager         setbackManager;
    private AntiBotManager         antiBotManager;
    private MetricsManager         metricsManager;
    private TPSMonitor             tpsMonitor;
    private SentinelAPI            publicAPI;
    /**
     * Created in onEnable and shut down in onDisable. It runs the update check and is handed out
     * through getAsyncPool.
     */
    private ScheduledExecutorService asyncPool;

    @Override
    public void onEnable() {
        // Set before any manager is built, so constructors that call getInstance already see this
        // plugin.
        instance = this;
        long start = System.currentTimeMillis();

        // Log gets a lambda instead of a fixed boolean. general.debug (default false) is read from
        // the current config each time Log calls it, so a config reload can switch debug output
        // without re-initialising Log.
        Log.init(getLogger(), () -> getConfig().getBoolean("general.debug", false));
        printBanner();

        // Four threads, all named SentinelAI-Async. They are daemon threads, so a task that is
        // still running cannot keep the JVM alive after shutdown.
        asyncPool = Executors.newScheduledThreadPool(4, r -> {
            Thread t = new Thread(r, "SentinelAI-Async");
            t.setDaemon(true);
            return t;
        });

        // Config is loaded before anything else is constructed, so every later constructor and
        // initialize call sees the loaded values.
        configManager  = new ConfigManager(this);
        configManager.load();

        // The database is initialised before the managers that follow, and onDisable closes it
        // only after violations are flushed.
        databaseManager = new DatabaseManager(this);
        databaseManager.initialize();

        tpsMonitor       = new TPSMonitor(this);
        profileManager   = new ProfileManager(this);
        violationManager = new ViolationManager(this);
        setbackManager   = new SetbackManager(this);
        punishmentManager = new PunishmentManager(this);
        preventionEngine = new PreventionEngine(this);
        antiBotManager   = new AntiBotManager(this);
        metricsManager   = new MetricsManager(this);
        discordBotManager = new DiscordBotManager(this);
        // The Discord manager is started here, before the alert manager and checks exist. Callers
        // elsewhere test isReady before using it.
        discordBotManager.start();

        alertManager   = new AlertManager(this);
        // The registry is filled by registerAllChecks before registerListeners attaches any event
        // handler.
        checkRegistry  = new CheckRegistry(this);
        registerAllChecks();
        registerListeners();

        SentinelCommand cmd = new SentinelCommand(this);
        // The "sentinel" command must be declared in the plugin descriptor, because getCommand
        // returns null for an undeclared name. One SentinelCommand object serves as both executor
        // and tab completer.
        getCommand("sentinel").setExecutor(cmd);
        getCommand("sentinel").setTabCompleter(cmd);

        publicAPI = new SentinelAPI(this);
        // Registering with the services manager lets other plugins look up SentinelAPI by class
        // while this plugin is enabled.
        getServer().getServicesManager().register(
            SentinelAPI.class, publicAPI, this, ServicePriority.Normal
        );

        // Timers are scheduled only after every manager they call has been assigned, since the
        // lambdas read those fields when they run.
        schedulePeriodicTasks();

        if (getConfig().getBoolean("general.update-checker", true)) {
            // The update check runs on the async pool unless general.update-checker is set to
            // false (default true).
            asyncPool.execute(new UpdateChecker(this));
        }

        // Elapsed wall-clock time from the start of onEnable, reported together with the number of
        // registered checks.
        long ms = System.currentTimeMillis() - start;
        Log.info("&aSentinelAI v" + VERSION + " enabled in &f" + ms + "ms&a. &7(" + checkRegistry.size() + " checks loaded)");
    }

    @Override
    public void onDisable() {
        // Each null guard covers a manager that was never created if onEnable stopped partway
        // through.
        Log.info("Shutting down SentinelAI v" + VERSION + "...");
        if (antiBotManager   != null) antiBotManager.shutdown();
        // Violations are flushed before the database is closed, so pending data is written while
        // the connection is still open.
        if (violationManager != null) violationManager.flushAll();
        if (databaseManager  != null) databaseManager.close();
        if (discordBotManager != null) discordBotManager.shutdown();
        if (asyncPool != null) {
            asyncPool.shutdown();
            // Waits up to five seconds for queued pool tasks. If the thread is interrupted, the
            // wait ends early and shutdown carries on.
            try { asyncPool.awaitTermination(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        }
        Log.info("SentinelAI disabled cleanly.");
    }

    /**
     * Registers 28 checks: 8 combat, 12 movement, 5 world and 3 exploit. The "4 categories" in the
     * log line is fixed text and does not come from the registry.
     */
    private void registerAllChecks() {
        checkRegistry.register(new KillAuraCheck(this));
        checkRegistry.register(new ReachCheck(this));
        checkRegistry.register(new AutoClickerCheck(this));
        checkRegistry.register(new AimAssistCheck(this));
        checkRegistry.register(new TriggerBotCheck(this));
        checkRegistry.register(new CriticalsCheck(this));
        checkRegistry.register(new VelocityCheck(this));
        checkRegistry.register(new AntiKBCheck(this));
        checkRegistry.register(new FlyCheck(this));
        checkRegistry.register(new SpeedCheck(this));
        checkRegistry.register(new TimerCheck(this));
        checkRegistry.register(new NoFallCheck(this));
        checkRegistry.register(new AirJumpCheck(this));
        checkRegistry.register(new GlideCheck(this));
        checkRegistry.register(new SpiderCheck(this));
        checkRegistry.register(new JesusCheck(this));
        checkRegistry.register(new ElytraFlyCheck(this));
        checkRegistry.register(new StepCheck(this));
        checkRegistry.register(new BlinkCheck(this));
        checkRegistry.register(new BoatFlyCheck(this));
        checkRegistry.register(new NukerCheck(this));
        checkRegistry.register(new ScaffoldCheck(this));
        checkRegistry.register(new FastBreakCheck(this));
        checkRegistry.register(new FastPlaceCheck(this));
        checkRegistry.register(new AirPlaceCheck(this));
        checkRegistry.register(new PacketValidationCheck(this));
        checkRegistry.register(new BookExploitCheck(this));
        checkRegistry.register(new SignExploitCheck(this));

        Log.info("Registered &f" + checkRegistry.size() + "&a checks across &f4&a categories.");
    }

    private void registerListeners() {
        PluginManager pm = getServer().getPluginManager();
        pm.registerEvents(new CombatListener(this), this);
        pm.registerEvents(new MovementListener(this), this);
        pm.registerEvents(new WorldListener(this), this);
        pm.registerEvents(new SessionListener(this), this);
        pm.registerEvents(new AntiBotListener(this), this);
        pm.registerEvents(new PanelListener(this), this);
        // The packet listener registers itself instead of going through the PluginManager like the
        // Bukkit event listeners above.
        new PacketListener(this).register();
    }

    /**
     * Periods are in server ticks, about 20 per second. 6000 ticks is roughly five minutes, 600
     * roughly thirty seconds and 1200 roughly one minute. Each first run waits one full period,
     * and every task runs off the main thread.
     */
    private void schedulePeriodicTasks() {
        BukkitScheduler sched = getServer().getScheduler();
        sched.runTaskTimerAsynchronously(this, () -> violationManager.flushAll(), 6000, 6000);
        sched.runTaskTimerAsynchronously(this, () -> violationManager.decayAll(), 600, 600);
        sched.runTaskTimerAsynchronously(this, () -> antiBotManager.cleanup(), 1200, 1200);
        sched.runTaskTimerAsynchronously(this, () -> metricsManager.snapshot(), 1200, 1200);
        sched.runTaskTimerAsynchronously(this, () -> {
            // Presence is updated only once the Discord manager reports ready, so a bot that has
            // not connected is skipped until the next run.
            if (discordBotManager.isReady()) discordBotManager.updatePresence();
        }, 1200, 1200);
    }

    /**
     * Config is reloaded first so the registry, anti-bot and Discord reloads read the new values.
     * Managers, listeners and timers stay as they are.
     */
    public void reload() {
        configManager.load();
        checkRegistry.reloadAll();
        antiBotManager.reload();
        discordBotManager.reload();
        Log.info("SentinelAI v" + VERSION + " reloaded.");
    }

    private void printBanner() {
        Log.info("&b╔══════════════════════════════════════╗");
        Log.info("&b║   SentinelAI &fv" + VERSION + " &b— Starting Up        ║");
        Log.info("&b║   PaperMC 1.20-1.21 · Java 21          ║");
        Log.info("&b╚══════════════════════════════════════╝");
    }

    // Getters
    public static SentinelAI getInstance()                  { return instance; }
    /**
     * Each getter returns null until onEnable has assigned the field.
     */
    public DatabaseManager getDatabaseManager()             { return databaseManager; }
    public ViolationManager getViolationManager()           { return violationManager; }
    public AlertManager getAlertManager()                   { return alertManager; }
    public PunishmentManager getPunishmentManager()         { return punishmentManager; }
    public ProfileManager getProfileManager()               { return profileManager; }
    public CheckRegistry getCheckRegistry()                 { return checkRegistry; }
    public DiscordBotManager getDiscordBotManager()         { return discordBotManager; }
    public ConfigManager getConfigManager()                 { return configManager; }
    public PreventionEngine getPreventionEngine()           { return preventionEngine; }
    public SetbackManager getSetbackManager()               { return setbackManager; }
    public AntiBotManager getAntiBotManager()               { return antiBotManager; }
    public MetricsManager getMetricsManager()               { return metricsManager; }
    public TPSMonitor getTpsMonitor()                       { return tpsMonitor; }
    public SentinelAPI getPublicAPI()                       { return publicAPI; }
    public ScheduledExecutorService getAsyncPool()          { return asyncPool; }
}
