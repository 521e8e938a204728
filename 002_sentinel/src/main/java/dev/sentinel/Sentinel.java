/*
 * Entry point of a Bukkit plugin: it builds every subsystem, wires commands and listeners, and
 * decides at startup whether the licensed runtime or a reduced free mode runs. onLoad bootstraps
 * the packet library early. onEnable constructs the managers, opens the record store and queues a
 * one-off retention purge, registers commands and loads the license. It then calls activateRuntime
 * or startFreeMode, and both of these go through startCoreRuntime. The flags coreRuntimeStarted
 * and licensedFeaturesStarted, plus freeReminderTaskId, let a free-mode server be upgraded later
 * without registering listeners twice. onDisable tears down only the parts that were actually
 * created, and the static instance backs the global get() accessor.
 */
package dev.sentinel;

import dev.sentinel.ai.AiEngine;
import dev.sentinel.chat.ChatGuard;
import dev.sentinel.checks.Check;
import dev.sentinel.checks.CheckManager;
import dev.sentinel.checks.combat.HoneypotA;
import dev.sentinel.checks.player.AutoReconnectWatch;
import dev.sentinel.checks.player.ItemUseTracker;
import dev.sentinel.checks.world.FreecamA;
import dev.sentinel.command.SentinelCommand;
import dev.sentinel.command.SusCommand;
import dev.sentinel.core.AlertManager;
import dev.sentinel.core.AltWatch;
import dev.sentinel.core.BanStore;
import dev.sentinel.core.EvidenceLogger;
import dev.sentinel.core.FreezeManager;
import dev.sentinel.core.PlayerDataManager;
import dev.sentinel.core.PresetManager;
import dev.sentinel.core.PunishmentManager;
import dev.sentinel.core.SetbackManager;
import dev.sentinel.core.ShadowMode;
import dev.sentinel.core.SuspicionEngine;
import dev.sentinel.core.TestMode;
import dev.sentinel.core.TickLoop;
import dev.sentinel.fingerprint.ClientFingerprint;
import dev.sentinel.fingerprint.ClientProbe;
import dev.sentinel.license.LicenseHeartbeat;
import dev.sentinel.license.LicenseManager;
import dev.sentinel.net.AntiVpn;
import dev.sentinel.net.CommandChannel;
import dev.sentinel.net.ConnectionGuard;
import dev.sentinel.net.DashboardSync;
import dev.sentinel.net.DiscordWebhook;
import dev.sentinel.net.WebDashboard;
import dev.sentinel.packet.PacketEngine;
import dev.sentinel.replay.ReplayRecorder;
import dev.sentinel.store.RecordStore;
import dev.sentinel.world.AntiEsp;
import dev.sentinel.world.AntiXrayAdvisor;
import dev.sentinel.world.BlockLogger;
import dev.sentinel.world.BuildGuard;
import dev.sentinel.world.ContainerLogger;
import dev.sentinel.world.DupeWatch;
import dev.sentinel.world.RollbackEngine;

import java.io.File;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class Sentinel extends JavaPlugin {

    /**
     * Assigned at the start of onEnable, so get() returns null before the plugin is enabled.
     */
    private static Sentinel instance;

    private PlayerDataManager playerDataManager;
    private TickLoop tickLoop;
    private EvidenceLogger evidenceLogger;
    private BanStore banStore;
    private AlertManager alertManager;
    private PunishmentManager punishmentManager;
    private SuspicionEngine suspicionEngine;
    private ShadowMode shadowMode;
    private TestMode testMode;
    private CheckManager checkManager;
    private ClientFingerprint fingerprint;
    private ChatGuard chatGuard;
    private FreezeManager freezeManager;
    private PacketEngine packetEngine;
    /**
     * True only when bootstrap in onLoad succeeded; onDisable uses it to shut the library down
     * even if no PacketEngine instance was ever enabled, as in free mode or after an enable
     * failure.
     */
    private boolean packetBootstrapped;
    private ClientProbe clientProbe;
    private ReplayRecorder replay;
    private AiEngine ai;
    private AntiEsp antiEsp;
    private BlockLogger blockLogger;
    private ContainerLogger containerLogger;
    private RollbackEngine rollback;
    private LicenseHeartbeat licenseHeartbeat;
    private SetbackManager setbackManager;
    private AntiXrayAdvisor antiXray;
    private DupeWatch dupeWatch;
    private RecordStore recordStore;
    private ConnectionGuard connectionGuard;
    private AntiVpn antiVpn;
    private DiscordWebhook discord;
    private WebDashboard dashboard;
    private DashboardSync dashboardSync;
    private CommandChannel commandChannel;
    private LicenseManager license;
    private PresetManager presets;
    private AltWatch altWatch;
    /**
     * Read through isRuntimeActive(). It is volatile so that threads other than the one running
     * startCoreRuntime see the write made at its end.
     */
    private volatile boolean runtimeActive = false;
    /**
     * Guards the one-time registration of core listeners and tasks, so a later activation after
     * free mode does not register them a second time.
     */
    private boolean coreRuntimeStarted = false;
    /**
     * Makes activateRuntime one-shot and tells the free-mode reminder task to stay silent.
     */
    private boolean licensedFeaturesStarted = false;
    /**
     * A value of -1 means no reminder task is scheduled; otherwise it holds the scheduler task id
     * needed to cancel it.
     */
    private int freeReminderTaskId = -1;

    @Override
    public void onLoad() {
        // On a first run the config file does not exist yet, so the default true applies and the
        // packet library is bootstrapped.
        if (getConfig() != null && getConfig().getBoolean("packet.enabled", true)) {
            try {
                // Bootstrap happens here in onLoad, before onEnable; the engine itself is only
                // created and enabled later in activateRuntime.
                PacketEngine.bootstrap(this);
                packetBootstrapped = true;
            } catch (Throwable t) {
                getLogger().severe("PacketEvents failed to load — packet checks disabled: " + t.getMessage());
            }
        }
    }

    @Override
    public void onEnable() {
        // Set before any subsystem is built, so get() is non-null from here on.
        instance = this;
        // Writes the bundled config.yml only if none exists.
        saveDefaultConfig();
        // onLoad read the config before the default file existed; read the file now in place.
        reloadConfig();

        // Gather scattered JVM crash logs (hs_err_*.log) into crash-reports/.
        sweepCrashLogs();

        // The managers are only constructed here; none of them is registered as a listener until
        // startCoreRuntime runs.
        this.playerDataManager   = new PlayerDataManager(this);
        this.tickLoop            = new TickLoop(this);
        this.evidenceLogger      = new EvidenceLogger(this);
        this.banStore            = new BanStore(this);
        this.alertManager        = new AlertManager(this);
        this.punishmentManager   = new PunishmentManager(this);
        this.suspicionEngine     = new SuspicionEngine(this);
        this.shadowMode          = new ShadowMode(this);
        this.testMode            = new TestMode();
        this.checkManager        = new CheckManager(this);
        this.fingerprint         = new ClientFingerprint(this);
        this.chatGuard           = new ChatGuard(this);
        this.freezeManager       = new FreezeManager(this);
        this.discord             = new DiscordWebhook(this);
        this.presets             = new PresetManager(this);
        this.altWatch            = new AltWatch(this);
        this.setbackManager      = new SetbackManager(this);

        // Persistent store; on failure DB features are disabled and recordStore stays null.
        this.recordStore = new RecordStore(this);
        // A failure in open, or in any setup step below, lands in the catch and leaves recordStore
        // null.
        try {
            recordStore.open();
            // Retention: once per startup, purge stored evidence, block/container logs and
            // replay clips older than their configured number of days (async, off the main thread).
            final long keepDays = getConfig().getLong("storage.keep-evidence-days", 90);
            // The cutoff is an epoch-millisecond timestamp. For example, with the default 90 days
            // the code subtracts 90 × 86,400,000 = 7,776,000,000 ms from now. keepDays is a long,
            // so the product does not overflow int.
            final long cutoff = System.currentTimeMillis() - keepDays * 86_400_000L;
            final long replayDays = getConfig().getLong("replay.keep-days", 30);
            final long replayCutoff = System.currentTimeMillis() - replayDays * 86_400_000L;
            // Block-log retention, default 30 days.
            final RecordStore rs = recordStore;
            final long blockDays = getConfig().getLong("block-logger.keep-days", 30);
            final long blockCutoff = System.currentTimeMillis() - blockDays * 86_400_000L;
            // The purge runs on a scheduler worker thread and is queued once per enable.
            getServer().getScheduler().runTaskAsynchronously(this, () -> {
                // Unlike the block, container and replay purges, the evidence purge has no days >
                // 0 guard.
                rs.purgeOlderThan(cutoff);
                // A value of 0 or less for block-logger.keep-days skips both the block-log purge
                // and the container-log purge, which share the same cutoff.
                if (blockDays > 0) rs.purgeBlockLogOlderThan(blockCutoff);
                if (blockDays > 0) rs.purgeContainerLogOlderThan(blockCutoff);
                // Age-based replay purge; replayDays <= 0 keeps clips forever.
                if (replayDays > 0) {
                    // The count of removed clips is used only to decide whether to log; zero
                    // removals stay silent.
                    int removed = rs.purgeReplaysOlderThan(replayCutoff);
                    if (removed > 0) {
                        getLogger().info("Replay retention: removed " + removed + " clip(s) older than "
                                + replayDays + "d (" + rs.replayCount() + " kept). Clips for currently "
                                + "banned players are never purged.");
                    }
                }
            });
        } catch (Throwable t) {
            getLogger().severe("Record store failed to open — DB features disabled: " + t.getMessage());
            // A null recordStore is the signal that storage is off. The replay recorder checks it,
            // and callers of records() must handle null.
            this.recordStore = null;
        }

        this.antiVpn = new AntiVpn(this);
        this.connectionGuard = new ConnectionGuard(this);

        // /sentinel and /mods share the root executor; /sus has its own.
        SentinelCommand root = new SentinelCommand(this);
        // getCommand returns null for a command missing from plugin.yml, so sentinel and sus are
        // assumed to be declared there. mods is checked first because it is optional.
        getCommand("sentinel").setExecutor(root);
        getCommand("sentinel").setTabCompleter(root);
        getCommand("sus").setExecutor(new SusCommand(this));
        if (getCommand("mods") != null) {
            getCommand("mods").setExecutor(root);
            getCommand("mods").setTabCompleter(root);
        }

        this.license = new LicenseManager(getDataFolder().toPath());
        // The UID of the first loaded world is passed to the license loader, or null when the
        // server has no worlds loaded.
        UUID primaryWorld = getServer().getWorlds().isEmpty()
                ? null : getServer().getWorlds().get(0).getUID();
        license.loadOnEnable(primaryWorld);

        // Optional, default-off: if license.revocation-check is enabled AND a revocation flag
        // is present, drop to Free mode.
        boolean revocationEnforced = getConfig().getBoolean("license.revocation-check.enabled", false)
                && license.revocationFlagPresent();

        // Only this branch creates and starts the heartbeat; free mode never has one.
        if (license.isActivated() && !revocationEnforced) {
            activateRuntime();
            getLogger().info("Sentinel " + getDescription().getVersion() + " activated — "
                    + license.tier() + " tier, " + checkManager.getChecks().size() + " checks online.");
            licenseHeartbeat = new LicenseHeartbeat(this);
            licenseHeartbeat.start();
            // For example, an unexpired window with 12 days left logs the remaining days, while
            // one with 45 days or a negative value logs nothing.
            if (license.isUpdateExpired()) {
                getLogger().warning("Your Pro license update window has expired. The plugin still works,");
                getLogger().warning("but you won't receive new jar downloads. Upgrade to Ultimate for lifetime updates.");
            } else if (license.updateDaysRemaining() >= 0 && license.updateDaysRemaining() <= 30) {
                getLogger().info("Pro update window: " + license.updateDaysRemaining() + " days remaining.");
            }
        } else {
            if (revocationEnforced) {
                getLogger().warning("Sentinel licence revoked (subscription cancelled) — starting in FREE mode. Resubscribe to restore, or set license.revocation-check.enabled: false to disable this check.");
            }
            startFreeMode();
        }
    }

    /** Starts the licensed runtime for the current tier; runs at most once. */
    public synchronized void activateRuntime() {
        // A second call, for example after activating from free mode, returns here without doing
        // anything.
        if (licensedFeaturesStarted) return;
        // If free mode already ran, the core listeners are skipped, but registerAll is called
        // again with the licensed tier.
        startCoreRuntime(license.tier());
        licensedFeaturesStarted = true;
        // Stops the free-mode reminder once licensed features are running.
        if (freeReminderTaskId != -1) {
            getServer().getScheduler().cancelTask(freeReminderTaskId);
            freeReminderTaskId = -1;
        }
        PluginManager pm = getServer().getPluginManager();

        // PacketEvents-based packet checks
        if (getConfig().getBoolean("packet.enabled", true)) {
            try {
                // The client probe is created only after engine.enable() returns. If the engine
                // throws, the probe is never built and clientProbe() returns null.
                this.packetEngine = new PacketEngine(this);
                packetEngine.enable();
                getLogger().info("Packet engine active (Phase 2 checks online).");

                this.clientProbe = new ClientProbe(this);
                clientProbe.enable();
            } catch (Throwable t) {
                getLogger().severe("Packet engine failed to enable: " + t.getMessage());
            }
        }

        // Dupe/item watch
        dupeWatch = new DupeWatch(this);
        // Registered on every tier that reaches activateRuntime, with no config switch.
        pm.registerEvents(dupeWatch, this);

        // Replay recorder; requires the record store and replay.enabled.
        if (recordStore != null && getConfig().getBoolean("replay.enabled", true)) {
            this.replay = new ReplayRecorder(this);
            replay.enable();
            getLogger().info("Replay recorder active (" + getConfig().getInt("replay.buffer-ticks", 200)
                    + "-tick buffer).");
        }

        this.ai = new AiEngine(this);
        ai.enable();

        boolean pro = license.isPro();
        boolean ultimate = license.isUltimate();

        // Anti-xray advisor: inspect once on the next tick.
        this.antiXray = new AntiXrayAdvisor(this);
        if (getConfig().getBoolean("antixray.enabled", true)) {
            // runTask defers inspect() to the next main-thread tick, after onEnable has finished.
            getServer().getScheduler().runTask(this, () -> antiXray.inspect());
        }

        // Honeypot A: periodic tick of the first registered HoneypotA check.
        int honeypotInterval = getConfig().getInt("checks.honeypot-a.deploy-interval-ticks", 60);
        getServer().getScheduler().runTaskTimer(this, () -> {
            // The check list is searched on every run instead of cached, so the task sees whatever
            // registerAll last installed. The break limits the work to the first HoneypotA.
            for (Check c : checkManager.getChecks()) {
                if (c instanceof HoneypotA h) {
                    h.tick();
                    break;
                }
            }
        }, honeypotInterval, honeypotInterval);

        // Freecam sampler: every N ticks, hand each online player to FreecamA.
        int freecamInterval = getConfig().getInt("checks.freecam-a.sample-interval-ticks", 10);
        getServer().getScheduler().runTaskTimer(this, () -> {
            // Like the honeypot task, this looks up the current FreecamA on each run and does
            // nothing when the tier has no such check registered.
            Check freecam = checkManager.getChecks().stream()
                    .filter(c -> c instanceof FreecamA)
                    .findFirst().orElse(null);
            if (freecam == null) return;
            for (Player p : getServer().getOnlinePlayers()) {
                ((FreecamA) freecam).sample(p, freecamInterval);
            }
        }, freecamInterval, freecamInterval);

        // Anti-ESP occlusion (Pro).
        this.antiEsp = new AntiEsp(this);
        if (getConfig().getBoolean("antiesp.enabled", false)) {
            if (pro) { antiEsp.start(); getLogger().info("Anti-ESP occlusion active."); }
            else     getLogger().info("Anti-ESP is a Pro feature — skipped on Regular tier.");
        }

        // Block and container audit log plus rollback (Pro); read via /sentinel blocklog.
        this.blockLogger = new BlockLogger(this);
        this.containerLogger = new ContainerLogger(this);
        if (getConfig().getBoolean("block-logger.enabled", true)) {
            if (pro) {
                pm.registerEvents(blockLogger, this);
                pm.registerEvents(containerLogger, this);
                // rollback is created only on Pro with the block logger enabled, so rollback()
                // returns null in every other case.
                this.rollback = new RollbackEngine(this);
                getLogger().info("Block audit log active (/sentinel blocklog to read history, "
                        + "/sentinel rollback t:<time> to undo grief).");
            } else {
                getLogger().info("Block audit log is a Pro feature — skipped on Regular tier.");
            }
        }

        // Embedded web dashboard (Ultimate only).
        this.dashboard = new WebDashboard(this);
        // On Ultimate, start() is called without checking dashboard.enabled here; that flag only
        // decides whether lower tiers get the skip message.
        if (ultimate) dashboard.start();
        else if (getConfig().getBoolean("dashboard.enabled", false))
            getLogger().info("Web dashboard is an Ultimate feature — skipped on this tier.");

        // Dashboard sync and remote-action channel (Ultimate only).
        this.dashboardSync = new DashboardSync(this);
        this.commandChannel = new CommandChannel(this);
        if (ultimate) {
            dashboardSync.start();
            commandChannel.start();
        } else if (dashboardSync.enabled()) {
            getLogger().info("The web dashboard (and remote actions) is an Ultimate feature — skipped on this tier.");
        }
    }

    /**
     * Shared by free mode and activateRuntime. It is synchronized with activateRuntime, and the
     * coreRuntimeStarted block inside it runs at most once.
     */
    private synchronized void startCoreRuntime(LicenseManager.Tier tier) {
        if (!coreRuntimeStarted) {
            PluginManager pm = getServer().getPluginManager();
            // Core listeners and tasks are started only once.
            pm.registerEvents(playerDataManager, this);
            pm.registerEvents(banStore, this);
            pm.registerEvents(fingerprint, this);
            pm.registerEvents(chatGuard, this);
            pm.registerEvents(freezeManager, this);
            pm.registerEvents(connectionGuard, this);
            // These three listeners are not kept in fields, so nothing else in this class can
            // reach them after registration.
            pm.registerEvents(new ItemUseTracker(this), this);
            pm.registerEvents(new AutoReconnectWatch(this), this);
            pm.registerEvents(new BuildGuard(this), this);

            tickLoop.start();
            suspicionEngine.startDecayTask();
            coreRuntimeStarted = true;
        }
        // Register the check set permitted for this tier.
        checkManager.registerAll(tier);
        runtimeActive = true;
    }

    private void startFreeMode() {
        startCoreRuntime(LicenseManager.Tier.FREE);
        getLogger().info("Sentinel " + getDescription().getVersion()
                + " running in FREE mode — " + checkManager.getChecks().size() + " basic checks active.");
        getLogger().info("Upgrade to Pro or Ultimate for the full check set, anti-ESP, dashboard & more:");
        getLogger().info("  /sentinel activate <YOUR-KEY>");
        // In-game reminder for admins every 10 minutes.
        freeReminderTaskId = getServer().getScheduler().runTaskTimer(this, () -> {
            // Extra guard in case a run is already under way when activateRuntime flips the flag
            // and cancels the task.
            if (licensedFeaturesStarted) return;
            for (Player p : getServer().getOnlinePlayers()) {
                if (p.isOp() || p.hasPermission("sentinel.admin")) {
                    // The § codes are Minecraft colour codes for yellow, grey and white.
                    p.sendMessage("§e[Sentinel] §7Free mode — " + checkManager.getChecks().size()
                            + " checks. Upgrade: §f/sentinel activate <key>");
                }
            }
        }, 12000L, 12000L).getTaskId();
    }

    @Override
    public void onDisable() {
        // Every field is null-checked because onEnable may have stopped partway, and many features
        // exist only on some tiers or settings.
        if (ai != null)          ai.disable();
        if (replay != null)      replay.disable();
        if (dashboardSync != null) dashboardSync.stop();
        if (commandChannel != null) commandChannel.stop();
        if (dashboard != null)   dashboard.stop();
        if (antiEsp != null)     antiEsp.stop();

        // Clear honeypot state so nothing lingers after Sentinel is gone.
        if (checkManager != null) {
            for (Check c : checkManager.getChecks()) {
                // Only the first HoneypotA found is cleared, matching the single instance that the
                // timer task ticks.
                if (c instanceof HoneypotA h) { h.clear(); break; }
            }
        }

        // The two calls are exclusive: a running engine is disabled, while a library that was only
        // bootstrapped in onLoad is shut down directly.
        if (packetEngine != null) packetEngine.disable();
        else if (packetBootstrapped) PacketEngine.shutdown();

        // Bans are saved before the record store closes, and the evidence logger is shut down
        // last.
        if (banStore != null) banStore.save();
        if (recordStore != null) recordStore.close();
        if (evidenceLogger != null) evidenceLogger.shutdown();
    }

    /**
     * Returns null before onEnable has run.
     */
    public static Sentinel get() { return instance; }
    public PlayerDataManager   playerData()   { return playerDataManager; }
    public TickLoop            ticks()        { return tickLoop; }
    public EvidenceLogger      evidence()     { return evidenceLogger; }
    public AntiXrayAdvisor     antiXray()     { return antiXray; }
    public SetbackManager      setbacks()     { return setbackManager; }
    public BanStore            bans()         { return banStore; }
    public AlertManager        alerts()       { return alertManager; }
    public PunishmentManager   punishments()  { return punishmentManager; }
    public SuspicionEngine     suspicion()    { return suspicionEngine; }
    public ShadowMode          shadow()       { return shadowMode; }
    public TestMode            testMode()     { return testMode; }
    public CheckManager        checks()       { return checkManager; }
    public ChatGuard           chat()         { return chatGuard; }
    public FreezeManager       freeze()       { return freezeManager; }
    /**
     * Null when the record store failed to open.
     */
    public RecordStore         records()      { return recordStore; }
    public DiscordWebhook      discord()      { return discord; }
    public ConnectionGuard     connections()  { return connectionGuard; }
    public AntiVpn             antiVpn()      { return antiVpn; }
    public LicenseManager      license()      { return license; }
    public PresetManager       presets()      { return presets; }
    public AltWatch            altWatch()     { return altWatch; }
    public ClientFingerprint   fingerprint()  { return fingerprint; }
    /**
     * Null unless the packet engine enabled successfully in activateRuntime.
     */
    public ClientProbe         clientProbe()  { return clientProbe; }
    public ReplayRecorder      replay()       { return replay; }
    public BlockLogger         blockLogger()  { return blockLogger; }
    public ContainerLogger     containerLogger(){ return containerLogger; }
    public RollbackEngine      rollback()     { return rollback; }
    public AiEngine            ai()           { return ai; }
    /**
     * Becomes true once startCoreRuntime has registered the tier's checks, in both free and
     * licensed mode.
     */
    public boolean             isRuntimeActive() { return runtimeActive; }

    /**
     * Moves JVM crash logs (hs_err_*.log) from the server directory into the
     * crash-reports/ folder.
     */
    private void sweepCrashLogs() {
        // Crash logs are looked for in the world container directory, and the crash-reports folder
        // is placed beside them.
        File serverDir = getServer().getWorldContainer();
        File dest = new File(serverDir, "crash-reports");
        // listFiles returns null when the path is not a directory or cannot be read; this is
        // handled by the next line.
        File[] hsErr = serverDir.listFiles((d, name) -> name.startsWith("hs_err_") && name.endsWith(".log"));
        if (hsErr == null || hsErr.length == 0) return;
        // The folder is created only when there is at least one log to move.
        dest.mkdirs();
        int moved = 0;
        for (File f : hsErr) {
            // renameTo returns false instead of throwing, so a file that cannot be moved stays
            // where it is and is left out of the count.
            if (f.renameTo(new File(dest, f.getName()))) moved++;
        }
        if (moved > 0) getLogger().info("Moved " + moved + " JVM crash log(s) into crash-reports/");
    }
}
