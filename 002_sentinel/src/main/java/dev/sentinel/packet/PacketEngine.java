package dev.sentinel.packet;

import dev.sentinel.Sentinel;
import dev.sentinel.libs.packetevents.api.PacketEvents;
import dev.sentinel.libs.packetevents.api.event.PacketListenerAbstract;
import dev.sentinel.libs.packetevents.api.event.PacketListenerPriority;
import dev.sentinel.libs.packetevents.api.event.PacketReceiveEvent;
import dev.sentinel.libs.packetevents.api.protocol.packettype.PacketType;
import dev.sentinel.libs.packetevents.api.protocol.packettype.PacketTypeCommon;
import dev.sentinel.libs.packetevents.api.wrapper.configuration.client.WrapperConfigClientPluginMessage;
import dev.sentinel.libs.packetevents.api.wrapper.play.client.WrapperPlayClientEditBook;
import dev.sentinel.libs.packetevents.api.wrapper.play.client.WrapperPlayClientHeldItemChange;
import dev.sentinel.libs.packetevents.api.wrapper.play.client.WrapperPlayClientInteractEntity;
import dev.sentinel.libs.packetevents.api.wrapper.play.client.WrapperPlayClientPlayerAbilities;
import dev.sentinel.libs.packetevents.api.wrapper.play.client.WrapperPlayClientPlayerFlying;
import dev.sentinel.libs.packetevents.api.wrapper.play.client.WrapperPlayClientPluginMessage;
import dev.sentinel.libs.packetevents.api.wrapper.play.client.WrapperPlayClientUpdateSign;
import dev.sentinel.libs.packetevents.impl.factory.spigot.SpigotPacketEventsBuilder;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerVelocityEvent;

/**
 * Packet-level analysis subsystem backed by PacketEvents.
 *
 * <ul>
 *   <li>{@link PacketEvents} is bootstrapped and initialised.</li>
 *   <li>A {@link SentinelPacketListener} is registered for the client packets
 *       the checks inspect — flying (move / rotate / position), swing,
 *       interact, held-item, abilities, sign/book/creative payloads and
 *       plugin messages.</li>
 *   <li>All flags route through {@code plugin.suspicion().violation(..)};
 *       nothing here kicks or bans.</li>
 *   <li>Per-player state lives in {@link PacketState}.</li>
 *   <li>Thresholds and weights are read from the {@code packet.*} block of
 *       {@code config.yml} via {@link #packetConfig}, with defaults in code.</li>
 * </ul>
 */
public class PacketEngine implements Listener {

    private final Sentinel plugin;
    private final Map<UUID, PacketState> states = new ConcurrentHashMap<>();

    /** A snapshot of the {@code packet.*} leaf values that the packet listener
     *  reads, so the netty threads never touch {@code FileConfiguration}.
     *  Refreshed by {@link #refreshConfigSnapshot} on the main thread — at
     *  {@link #enable} and once per second after that. {@code volatile} so a
     *  rebuilt {@code Map} (never mutated after publication) is seen
     *  atomically by the listener threads. */
    private volatile Map<String, Object> packetConfig = Map.of();
    /** {@code fingerprint.debug-log-joins}, taken with {@link #packetConfig} for the listener threads. */
    private volatile boolean debugLogJoins;
    /** Scheduler id of the periodic {@link #refreshConfigSnapshot} task
     *  ({@code -1} when not running). */
    private int configRefreshTaskId = -1;
    private SentinelPacketListener listener;

    /** Identifies a (player, check) pair for {@link #nextFlagAt}. A record key
     *  lets {@code putIfAbsent}/{@code replace} operate on a single map atomically. */
    private record FlagKey(UUID playerId, String checkId) {}
    /** Last AimAnalyzer alert time per player — rate-limits the advisory. */
    private final Map<UUID, Long> lastAimAlert = new ConcurrentHashMap<>();
    /** Plugin-message channels a player registered before the join event could
     *  hand them to the fingerprint engine. Pre-PLAY registration can arrive
     *  before the player is in the server's player list. */
    private final Map<UUID, Set<String>> pendingChannels = new ConcurrentHashMap<>();
    /** Latest client brand payload observed before the player is fully joined. */
    private final Map<UUID, String> pendingBrand = new ConcurrentHashMap<>();
    /** Per-(player, check) "next eligible flag" monotonic-ms timestamp. {@link #flag}
     *  drops any flag whose (player, check) is still below this gate, and arms the
     *  next gate to {@code now + flag-cooldown-ms} on the calling thread. Keyed by
     *  {@link FlagKey} so a single {@code keySet().removeIf} clears one player's
     *  gates on quit. */
    private final Map<FlagKey, Long> nextFlagAt = new ConcurrentHashMap<>();

    public PacketEngine(Sentinel plugin) {
        this.plugin = plugin;
    }

    /* ==================== Lifecycle ==================== */

    /**
     * Bootstraps the PacketEvents API. Must be called from the plugin's
     * {@code onLoad()}, before the server enables plugins.
     */
    public static void bootstrap(Sentinel plugin) {
        // The API must be set before getAPI() is used, and the settings are changed before load()
        // reads them.
        PacketEvents.setAPI(SpigotPacketEventsBuilder.build(plugin));
        PacketEvents.getAPI().getSettings().checkForUpdates(false);
        PacketEvents.getAPI().load();
    }

    /**
     * Initialises the PacketEvents API, registers the packet listener and the
     * Bukkit lifecycle listener, and starts the periodic config-snapshot task.
     */
    public void enable() {
        // Snapshot the packet knobs up front so the listener has them from the
        // first packet on.
        refreshConfigSnapshot();

        PacketEvents.getAPI().init();

        listener = new SentinelPacketListener();
        PacketEvents.getAPI().getEventManager().registerListener(listener);

        // Bukkit-side lifecycle hooks: join/quit/respawn/teleport/world/velocity
        // all need to reset or grant grace for the per-player movement state.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);

        // Refresh the config snapshot on the main thread every second so config
        // reloads reach the off-thread checks.
        configRefreshTaskId = plugin.getServer().getScheduler()
                .runTaskTimer(plugin, this::refreshConfigSnapshot, 20L, 20L).getTaskId();
    }

    /**
     * Stops the config-snapshot task and terminates the PacketEvents API.
     */
    public void disable() {
        if (configRefreshTaskId != -1) {
            plugin.getServer().getScheduler().cancelTask(configRefreshTaskId);
            // Resetting the id makes a repeated disable skip the cancel.
            configRefreshTaskId = -1;
        }
        shutdown();
    }

    /**
     * Terminates the PacketEvents API, ignoring any failure.
     */
    public static void shutdown() {
        // This is static and swallows every Throwable, so it can be called whether or not enable
        // or bootstrap ever ran.
        try {
            PacketEvents.getAPI().terminate();
        } catch (Throwable ignored) {
            // already terminated / never initialised
        }
    }

    /* ==================== State lookup ==================== */

    /**
     * Per-player {@link PacketState}. Created on first access; quit clears it.
     */
    private PacketState state(UUID uuid) {
        // Packets can reach this before the join event does, so state may be created here first.
        // Quit removes it.
        return states.computeIfAbsent(uuid, u -> new PacketState());
    }

    /** Rebuilds the immutable {@code packet.*} snapshot ({@link #packetConfig}).
     *  Only Boolean, Number and String leaf values are kept. */
    public void refreshConfigSnapshot() {
        Map<String, Object> copy = new HashMap<>();
        ConfigurationSection s = plugin.getConfig().getConfigurationSection("packet");
        if (s != null) {
            // deep=true so nested keys (timer-b.enabled, etc.) are addressable as
            // dot-joined paths — exactly what cfgEnabled/cfgInt etc. look up.
            for (Map.Entry<String, Object> e : s.getValues(true).entrySet()) {
                Object v = e.getValue();
                // getValues(true) also returns nested sections and lists. Only scalar leaves are
                // kept, so list-valued settings such as disabled-worlds and disabled-regions are
                // absent here and are read straight from the live config on the main thread.
                if (v instanceof Boolean || v instanceof Number || v instanceof String) {
                    copy.put(e.getKey(), v);
                }
            }
        }
        // A new map is built and published in one volatile write, so a listener thread sees either
        // the whole old snapshot or the whole new one.
        this.packetConfig = Collections.unmodifiableMap(copy);
        this.debugLogJoins = plugin.getConfig().getBoolean("fingerprint.debug-log-joins", false);
    }

    // ===== Snapshot accessors for the config.yml `packet.*` block =====
    // Read off the main thread, so they consume {@link #packetConfig} (never the
    // raw ConfigurationSection).

    private boolean cfgEnabled(String check) {
        Object o = packetConfig.get(check + ".enabled");
        // A missing key, or any value that is not a Boolean (including the string "false"), counts
        // as enabled. Only a YAML boolean false turns a check off.
        return !(o instanceof Boolean b) || b;
    }

    private double cfgWeight(String check, double def) {
        Object o = packetConfig.get(check + ".weight");
        return o instanceof Number n ? n.doubleValue() : def;
    }

    private int cfgInt(String check, String key, int def) {
        Object o = packetConfig.get(check + "." + key);
        return o instanceof Number n ? n.intValue() : def;
    }

    private double cfgDouble(String check, String key, double def) {
        Object o = packetConfig.get(check + "." + key);
        return o instanceof Number n ? n.doubleValue() : def;
    }

    /**
     * Routes a detection to the suspicion engine — Sentinel never kicks/bans.
     *
     * <p>The per-(player, check) cooldown gate is consumed on the calling
     * (packet) thread; the player lookup, {@link #eligible} and
     * {@code extraEligibility} are then evaluated on the main thread before
     * the violation is recorded.
     */
    private void flag(UUID uuid, String checkId, double weight, String detail, double vl) {
        flag(uuid, checkId, weight, detail, vl, p -> true);
    }

    private void flag(UUID uuid, String checkId, double weight, String detail, double vl,
                      Predicate<Player> extraEligibility) {
        long now = monotonicMillis();
        int flagCooldownMs = rootCfgInt("flag-cooldown-ms", 250);

        // Consume the per-(player, check) gate atomically so two packet threads
        // can't both pass it for the same (player, check).
        FlagKey key = new FlagKey(uuid, checkId);
        boolean consumed;
        // Compare-and-set retry. putIfAbsent fails only if another thread inserted first, and
        // replace fails only if the stored value moved since the get. Either way the loop re-reads
        // and either consumes the gate or stops at the break because the new gate is still in the
        // future.
        do {
            Long prev = nextFlagAt.get(key);
            if (prev != null && prev > now) { consumed = false; break; }
            // The cooldown is never shorter than 50 ms. With the default 250 the next flag for
            // this (player, check) is allowed at now + 250; a configured 10 still gives now + 50.
            long next = now + Math.max(50, flagCooldownMs);
            consumed = (prev == null)
                    ? nextFlagAt.putIfAbsent(key, next) == null
                    : nextFlagAt.replace(key, prev, next);
        } while (!consumed);
        // The gate is armed before the main-thread eligibility checks, so a flag later dropped as
        // ineligible still uses up the cooldown window.
        if (!consumed) return;

        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // Bukkit player lookup and permission checks stay on the main thread.
            Player p = plugin.getServer().getPlayer(uuid);
            if (!eligible(p, checkId)) { return; }
            if (!extraEligibility.test(p)) { return; }
            plugin.suspicion().violation(checkId, weight, p, detail, vl);
        });
    }

    /**
     * Keys in the snapshot are relative to the packet section, so this reads packet.<key>, for
     * example packet.flag-cooldown-ms.
     */
    private int rootCfgInt(String key, int def) {
        Object o = packetConfig.get(key);
        return o instanceof Number n ? n.intValue() : def;
    }

    // ---- Shared eligibility ---------------------------------------------------

    /** No verdict for offline or bypassed players, while the server is lagging,
     *  above the hard ping limit, without a world, or inside a disabled world
     *  or region (global or per check). Called on the main thread. */
    private boolean eligible(Player p, String checkId) {
        if (p == null || !p.isOnline() || p.hasPermission("sentinel.bypass")) {
            return false;
        }
        // A lagging server distorts packet timing, so no verdict is issued during lag regardless
        // of the check.
        if (plugin.ticks().isLagging()) {
            return false;
        }
        if (p.getPing() > plugin.getConfig().getInt("lag-compensation.hard-ping", 400)) {
            return false;
        }
        World world = p.getWorld();
        if (world == null) {
            return false;
        }
        String worldName = world.getName();
        if (plugin.getConfig().getStringList("disabled-worlds").contains(worldName)
                || plugin.getConfig().getStringList("packet." + checkId + ".disabled-worlds").contains(worldName)) {
            return false;
        }
        return !insideDisabledRegion(p, "disabled-regions")
                && !insideDisabledRegion(p, "packet." + checkId + ".disabled-regions");
    }

    /** True when the player stands inside any configured box at {@code path}
     *  (optional {@code world}, {@code min}/{@code max} as [x, y, z]). */
    private boolean insideDisabledRegion(Player p, String path) {
        List<Map<?, ?>> regions = plugin.getConfig().getMapList(path);
        if (regions.isEmpty()) {
            return false;
        }
        Location l = p.getLocation();
        String world = l.getWorld() == null ? "" : l.getWorld().getName();
        for (Map<?, ?> region : regions) {
            Object ow = region.get("world");
            // A region with no world, or with an empty world, matches every world.
            if (ow != null && !String.valueOf(ow).isEmpty() && !String.valueOf(ow).equals(world)) {
                continue;
            }
            double[] min = triple(region.get("min"));
            double[] max = triple(region.get("max"));
            // A region whose min or max is missing or malformed is skipped rather than treated as
            // matching.
            if (min == null || max == null) {
                continue;
            }
            if (between(l.getX(), min[0], max[0])
                    && between(l.getY(), min[1], max[1])
                    && between(l.getZ(), min[2], max[2])) {
                return true;
            }
        }
        return false;
    }

    private static double[] triple(Object o) {
        if (o instanceof List<?> l && l.size() >= 3) {
            // A hand-edited config (strings, mixed types) would throw here —
            // returning null makes the caller skip malformed nodes.
            try {
                // Only the first three elements are used; any extra elements are ignored.
                return new double[]{((Number) l.get(0)).doubleValue(),
                        ((Number) l.get(1)).doubleValue(), ((Number) l.get(2)).doubleValue()};
            } catch (ClassCastException | NullPointerException e) {
                return null;
            }
        }
        return null;
    }

    private static boolean between(double v, double a, double b) {
        // The corners may be given in either order; bounds are inclusive on both sides.
        return v >= Math.min(a, b) && v <= Math.max(a, b);
    }

    /** Monotonic ms — {@link System#nanoTime()}-backed, so wall-clock steps
     *  don't distort short interval measurements. */
    private static long monotonicMillis() {
        // Integer division truncates, so values are whole milliseconds and are only meaningful as
        // differences.
        return System.nanoTime() / 1_000_000L;
    }

    /* ==================== Bukkit lifecycle hooks ==================== */

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        PacketState s = state(p.getUniqueId());
        s.gameMode = p.getGameMode();
        s.requestResync(monotonicMillis());

        // Hand over any brand/channels that arrived on the wire before the
        // join event, now that the player is actually in the server.
        String pendingBrand = this.pendingBrand.remove(p.getUniqueId());
        Set<String> pendingChan = this.pendingChannels.remove(p.getUniqueId());
        if (pendingBrand != null) plugin.fingerprint().observeBrand(p, pendingBrand);
        if (pendingChan != null) for (String c : pendingChan) plugin.fingerprint().observeChannel(p, c);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        states.remove(id);
        lastAimAlert.remove(id);
        pendingChannels.remove(id);
        pendingBrand.remove(id);
        // Drop this player's flag-cooldown gates so `nextFlagAt` can't grow
        // without bound as unique players join/quit over a server's lifetime.
        nextFlagAt.keySet().removeIf(key -> key.playerId().equals(id));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGameMode(PlayerGameModeChangeEvent e) {
        state(e.getPlayer().getUniqueId()).gameMode = e.getNewGameMode();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent e) {
        state(e.getPlayer().getUniqueId()).requestResync(monotonicMillis());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent e) {
        state(e.getPlayer().getUniqueId()).requestResync(monotonicMillis());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent e) {
        state(e.getPlayer().getUniqueId()).requestResync(monotonicMillis());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onVelocity(PlayerVelocityEvent e) {
        long now = monotonicMillis();
        // This is read from the live config because the handler runs on the main thread. A
        // negative value is clamped to zero grace.
        long grace = plugin.getConfig().getLong("packet.badpackets-d.velocity-grace-ms", 1500L);
        // Big server-side impulses (explosions/knockback) legitimately move the
        // position a lot in one step — grant a grace window after velocity change.
        state(e.getPlayer().getUniqueId()).grantVelocityGrace(now, Math.max(0, grace));
    }

    /* ==================== The PacketListener ==================== */

    /**
     * Inspects the client packets the checks need; all other packets are
     * ignored.
     *
     * <p>The checks run on the PacketEvents thread that received the packet.
     * Anything that touches the Bukkit API (flag verdicts, fingerprint
     * observation, alerts) is scheduled onto the main thread.
     */
    private final class SentinelPacketListener extends PacketListenerAbstract {

        SentinelPacketListener() {
            super(PacketListenerPriority.NORMAL);
        }

        @Override
        public void onPacketReceive(PacketReceiveEvent event) {
            // No user / UUID means the connection hasn't completed its handshake
            // (or is being torn down) — nothing to attribute the packet to.
            if (event.getUser() == null) {
                return;
            }
            UUID uuid = event.getUser().getUUID();
            if (uuid == null) {
                return;
            }

            PacketState s = state(uuid);
            PacketTypeCommon type = event.getPacketType();
            long now = monotonicMillis();

            // Apply any resync requested by the Bukkit lifecycle hooks before
            // the checks below read the state.
            s.consumeRequestedResync();

            if (WrapperPlayClientPlayerFlying.isFlying(type)) {
                handleFlying(event, s, uuid, now);
            } else if (type == PacketType.Play.Client.ANIMATION) {
                s.lastSwingTime = now; // BadPacketsB swing-before-attack evidence
            } else if (type == PacketType.Play.Client.INTERACT_ENTITY) {
                handleInteract(event, s, uuid, now);
            } else if (type == PacketType.Play.Client.HELD_ITEM_CHANGE) {
                badSlot(event, uuid);
            } else if (type == PacketType.Play.Client.PLAYER_ABILITIES) {
                handleAbilities(event, uuid);
            } else if (type == PacketType.Play.Client.UPDATE_SIGN) {
                crashSign(event, uuid);
            } else if (type == PacketType.Play.Client.EDIT_BOOK) {
                crashBook(event, uuid);
            } else if (type == PacketType.Play.Client.CREATIVE_INVENTORY_ACTION) {
                crashCreative(event, s, uuid);
            } else if (type == PacketType.Play.Client.PLUGIN_MESSAGE) {
                try {
                    WrapperPlayClientPluginMessage w = new WrapperPlayClientPluginMessage(event);
                    ingestPayload(w.getChannelName(), w.getData(), uuid, "play");
                } catch (Throwable ignored) {
                }
            } else if (type == PacketType.Configuration.Client.PLUGIN_MESSAGE) {
                // Channel registrations can also arrive in the configuration
                // phase, before PLAY.
                try {
                    WrapperConfigClientPluginMessage w = new WrapperConfigClientPluginMessage(event);
                    ingestPayload(w.getChannelName(), w.getData(), uuid, "config");
                } catch (Throwable ignored) {
                }
            }
        }

        /**
         * Reads a single (channel, payload) pair off the client wire and
         * forwards brand/channel observations to the fingerprint engine.
         *
         * <p>A {@code register} payload is a {@code \0}-joined UTF-8
         * channel-name list; a {@code brand} payload is a single
         * VarInt-length-prefixed UTF-8 string; any other channel is recorded
         * by name. Observations are buffered for the join event and also
         * delivered on the main thread if the player is already online.
         *
         * @param channel the channel the client packet sent on
         * @param data    the packet's raw payload bytes (null-safe)
         * @param uuid    the receiving connection's UUID
         * @param phase   {@code "play"} or {@code "config"} — used only in
         *        the debug log
         */
        private void ingestPayload(String channel, byte[] data, UUID uuid, String phase) {
            if (channel == null) {
                return;
            }
            // The ROOT locale keeps the case mapping independent of the server's default locale.
            String lc = channel.toLowerCase(java.util.Locale.ROOT);
            List<String> channels = new java.util.ArrayList<>();
            String brand = null;

            if (lc.equals("minecraft:register") || lc.equals("register")) {
                if (data != null && data.length > 0) {
                    // A register payload is a NUL-separated list. Blank entries are dropped and
                    // the rest are trimmed before being recorded.
                    for (String c : new String(data, StandardCharsets.UTF_8).split("\0")) {
                        if (!c.isBlank()) {
                            channels.add(c.trim());
                        }
                    }
                }
            } else if (lc.equals("minecraft:brand") || lc.equals("brand")) {
                brand = readBrand(data);
            } else {
                // Any other custom-payload channel contributes to the channel
                // signature by name.
                channels.add(channel);
            }
            if (channels.isEmpty() && brand == null) {
                return;
            }

            // Diagnostic: log each received brand/channel when
            // fingerprint.debug-log-joins is enabled.
            if (debugLogJoins) {
                if (brand != null) {
                    plugin.getLogger().info("[client-wire/" + phase + "] " + uuid + " brand=" + brand);
                }
                for (String c : channels) {
                    plugin.getLogger().info("[client-wire/" + phase + "] " + uuid + " channel=" + c);
                }
            }

            // The observation is buffered for the join event even when the player is already
            // online. It is also delivered directly below if the player is online.
            if (brand != null) {
                pendingBrand.put(uuid, brand);
            }
            if (!channels.isEmpty()) {
                // The set is concurrent because packet threads add to it while the main thread may
                // remove it on join or quit.
                pendingChannels.computeIfAbsent(uuid, k -> ConcurrentHashMap.newKeySet())
                        .addAll(channels);
            }

            // Fingerprint observation touches the Bukkit API, so it runs on the
            // main thread.
            String brandF = brand;
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                Player p = plugin.getServer().getPlayer(uuid);
                if (p == null || !p.isOnline()) {
                    return;
                }
                if (brandF != null) {
                    plugin.fingerprint().observeBrand(p, brandF);
                }
                // channels is never modified after this point, so the main-thread task can read it
                // safely.
                for (String c : channels) {
                    plugin.fingerprint().observeChannel(p, c);
                }
            });
        }

        /** Reads the VarInt-length-prefixed UTF-8 string a
         *  {@code minecraft:brand} payload carries. A body that doesn't match
         *  the prefix shape degrades to a UTF-8 decode of the whole body,
         *  stripped of non-printables; a VarInt longer than five bytes yields
         *  {@code null}. */
        private String readBrand(byte[] data) {
            if (data == null || data.length == 0) {
                return null;
            }
            // Standard VarInt-length-prefixed string
            int i = 0;
            int len = 0;
            for (int shift = 0; i < data.length; ) {
                byte b = data[i++];
                // Each byte carries seven value bits, low group first; bit 0x80 means another byte
                // follows. Example: bytes 0x80 0x01 give 0 | (1 << 7) = 128, and 0x07 alone gives
                // 7.
                len |= (b & 0x7F) << shift;
                if ((b & 0x80) == 0) {
                    break;
                }
                shift += 7;
                // After five continuation bytes the shift passes 35 and the length can no longer
                // be a valid int, so the payload is rejected outright rather than decoded.
                if (shift > 35) {
                    return null;
                }
            }
            // A zero length, or a length running past the array (which includes a prefix cut off
            // with its continuation bit still set), falls back to decoding the whole body. Only
            // printable ASCII 0x20 to 0x7E survives that fallback.
            if (len <= 0 || i + len > data.length) {
                return new String(data, StandardCharsets.UTF_8).replaceAll("[^\\x20-\\x7E]", "").trim();
            }
            return new String(data, i, len, StandardCharsets.UTF_8).trim();
        }

        private void handleFlying(PacketReceiveEvent event, PacketState s, UUID uuid, long now) {
            WrapperPlayClientPlayerFlying w = new WrapperPlayClientPlayerFlying(event);

            // The previous time is captured before it is overwritten, and the overwrite happens
            // even when a later check cancels and returns. BlinkA therefore measures gaps between
            // all received movement packets.
            long prevMovement = s.lastMovementTime;
            s.lastMovementTime = now;

            // ----- BlinkA: movement silence followed by a packet burst -----
            if (cfgEnabled("blink-a") && prevMovement != 0L) {
                // A controlled-blink signature is not "one delayed packet". It
                // is a clean silence followed by a tight burst of ordinary
                // movement packets.
                long graceMs = cfgInt("blink-a", "teleport-grace-ms", 1000);
                long burstWindowMs = cfgInt("blink-a", "burst-window-ms", 120);
                if (!s.inTeleportGrace(now, graceMs)
                        && !plugin.ticks().isLagging()) {
                    long gap = now - prevMovement;
                    // A gap longer than min-silence-ms arms the detector. The packet that ends the
                    // silence starts the burst window, and the count starts at zero.
                    if (gap > cfgInt("blink-a", "min-silence-ms", 300)) {
                        s.blinkPrimed = true;
                        s.blinkBurstStart = now;
                        s.blinkBurstCount = 0;
                        s.blinkSilenceMs = gap;
                    } else if (s.blinkPrimed) {
                        if (now - s.blinkBurstStart <= burstWindowMs) {
                            s.blinkBurstCount++;
                            // With the defaults, seven further movement packets within 120 ms
                            // after a silence of more than 300 ms produce a flag. The verdict is
                            // also dropped for players above soft-ping.
                            if (s.blinkBurstCount >= cfgInt("blink-a", "burst-count", 7)) {
                                // Single-shot per silence: disarm before flagging.
                                s.blinkPrimed = false;
                                flag(uuid, "blink-a", cfgWeight("blink-a", 3.0),
                                        s.blinkBurstCount
                                                + " movement packets burst after a "
                                                + s.blinkSilenceMs
                                                + "ms silence (blink/fakelag)",
                                        1.0,
                                        p -> p.getPing() <= plugin.getConfig()
                                                .getInt("lag-compensation.soft-ping", 120));
                            }
                        } else {
                            // The burst window has passed without reaching the count, so detection
                            // waits for the next silence.
                            s.blinkPrimed = false;
                        }
                    }
                }
            }

            // ----- BadPacketsA: invalid rotation (NaN/inf/out-of-range) ----
            if (cfgEnabled("badpackets-a") && w.hasRotationChanged()) {
                dev.sentinel.libs.packetevents.api.protocol.world.Location loc = w.getLocation();
                float yaw = loc.getYaw();
                float pitch = loc.getPitch();
                boolean invalid = Float.isNaN(yaw) || Float.isInfinite(yaw)
                        || Float.isNaN(pitch) || Float.isInfinite(pitch)
                        || pitch < -90.001f || pitch > 90.001f;
                if (invalid) {
                    // Cancel the packet so the bad rotation never reaches the
                    // server, and flag.
                    event.setCancelled(true);
                    flag(uuid, "badpackets-a", cfgWeight("badpackets-a", 5.0),
                            "invalid rotation yaw=" + yaw + " pitch=" + pitch, 1.0);
                    // Returning here keeps the invalid rotation out of the delta history and skips
                    // the position and timer checks for this packet.
                    return;
                }
                s.pushRotation(yaw, pitch);
            }

            // Non-finite movement coordinates can't be represented safely as normal
            // movement, so reject them before any arithmetic can poison player state.
            if (cfgEnabled("badpackets-a") && w.hasPositionChanged()) {
                dev.sentinel.libs.packetevents.api.protocol.world.Location loc = w.getLocation();
                if (!finite(loc.getX()) || !finite(loc.getY()) || !finite(loc.getZ())) {
                    event.setCancelled(true);
                    flag(uuid, "badpackets-a", cfgWeight("badpackets-a", 5.0),
                            "non-finite position", 1.0);
                    return;
                }
            }

            // ----- BadPacketsD: impossible position delta, no teleport -----
            // Flags only a clear impossible jump outside teleport and velocity grace.
            if (cfgEnabled("badpackets-d") && w.hasPositionChanged()) {
                dev.sentinel.libs.packetevents.api.protocol.world.Location loc = w.getLocation();
                // These are re-checked because badpackets-a may be disabled, in which case
                // non-finite coordinates reach this point. They must not become the stored last
                // position.
                if (finite(loc.getX()) && finite(loc.getY()) && finite(loc.getZ())) {
                    long graceMs = cfgInt("badpackets-d", "teleport-grace-ms", 1000);
                    if (s.hasLastPos && !s.inTeleportGrace(now, graceMs) && !s.inVelocityGrace(now)) {
                        double dx = loc.getX() - s.lastX;
                        double dy = loc.getY() - s.lastY;
                        double dz = loc.getZ() - s.lastZ;
                        double horiz = Math.sqrt(dx * dx + dz * dz);
                        double max = cfgDouble("badpackets-d", "max-blocks-per-move", 20.0);
                        // Horizontal and vertical distances are compared separately against the
                        // same limit. Example: a move of dx = 15 and dz = 15 gives about 21.2
                        // horizontally and exceeds the default 20.
                        if (horiz > max || Math.abs(dy) > max) {
                            // Deliberately not cancelled: this remains a suspicion signal;
                            // every normal movement packet still reaches gameplay handling.
                            flag(uuid, "badpackets-d", cfgWeight("badpackets-d", 6.0),
                                    String.format("position jumped %.1f blocks (dY %.1f) in one move with no teleport",
                                            horiz, dy), 1.0);
                        }
                    }
                    // The last position is updated even during teleport or velocity grace, so the
                    // first delta after the grace is measured from the latest position.
                    s.lastX = loc.getX();
                    s.lastY = loc.getY();
                    s.lastZ = loc.getZ();
                    s.hasLastPos = true;
                }
            }

            // ----- TimerB: over-sending flying packets ---------------------
            if (cfgEnabled("timer-b")) {
                timer(s, uuid, now);
            }
        }

        /**
         * Balance-based timer check: each flying interval adds {@code dt - 50ms}
         * to a balance that is capped at {@code max-credit-ms}. When the
         * balance falls below {@code -balance-limit-ms} the player flags and the
         * balance resets to zero. Teleport grace and server lag reset the
         * balance.
         */
        private void timer(PacketState s, UUID uuid, long now) {
            long graceMs = cfgInt("timer-b", "teleport-grace-ms", 1000);
            // A teleport or server lag can produce a legitimate catch-up burst, so the balance is
            // zeroed instead of judged.
            if (s.inTeleportGrace(now, graceMs) || plugin.ticks().isLagging()) {
                s.lastFlyingTime = now;
                s.timerBalance = 0;
                return;
            }
            // The first flying packet after a reset only sets the reference time, because there is
            // no interval to measure yet.
            if (s.lastFlyingTime == 0L) {
                s.lastFlyingTime = now;
                return;
            }
            long dt = now - s.lastFlyingTime;
            s.lastFlyingTime = now;

            // At 20 flying packets per second dt is about 50 and the balance holds steady. At 25
            // ms intervals each packet adds -25, so the default -160 limit is crossed on the
            // seventh interval (-175).
            s.timerBalance += (dt - 50.0);
            double maxCredit = cfgInt("timer-b", "max-credit-ms", 1000);
            // Silence banks credit, but never more than max-credit-ms. With the defaults a burst
            // can spend at most 1000 + 160 ms of deficit before it flags.
            if (s.timerBalance > maxCredit) {
                s.timerBalance = maxCredit;
            }
            double limit = cfgInt("timer-b", "balance-limit-ms", 160);
            if (s.timerBalance < -limit) {
                double over = -s.timerBalance;
                // Dump the deficit that just crossed the limit — keeping it
                // would make the next interval trip a second flag.
                s.timerBalance = 0;
                flag(uuid, "timer-b", cfgWeight("timer-b", 3.0),
                        String.format("packet stream %.0fms ahead of realtime", over), 1.0);
            }
        }

        /**
         * Flags a client that reports itself as flying via
         * {@code PLAYER_ABILITIES}. The packet is not cancelled.
         *
         * <p>Suppressed for players the server already permits to fly
         * ({@code getAllowFlight()}) and for creative / spectator mode.
         */
        private void handleAbilities(PacketReceiveEvent event, UUID uuid) {
            if (!cfgEnabled("abilities-a")) {
                return;
            }
            boolean flying;
            try {
                flying = new WrapperPlayClientPlayerAbilities(event).isFlying();
            } catch (Throwable t) {
                // The packet is left untouched and no flag is raised when it cannot be parsed.
                return; // unparsable abilities packet — ignore rather than break flow
            }
            if (!flying) {
                return; // landing / disabling flight is always benign
            }
            flag(uuid, "abilities-a", cfgWeight("abilities-a", 8.0),
                    "client set its own flying flag without server permission", 1.0,
                    p -> !p.getAllowFlight()
                            && p.getGameMode() != org.bukkit.GameMode.CREATIVE
                            && p.getGameMode() != org.bukkit.GameMode.SPECTATOR);
        }

        /**
         * A vanilla client can only select hotbar slots 0–8, so a held-item
         * change outside that range is a malformed packet. Cancels the packet
         * and flags.
         */
        private void badSlot(PacketReceiveEvent event, UUID uuid) {
            if (!cfgEnabled("badpackets-c")) {
                return;
            }
            int slot;
            try {
                slot = new WrapperPlayClientHeldItemChange(event).getSlot();
            } catch (Throwable t) {
                return; // unparsable — leave it to vanilla validation
            }
            // Slots are accepted only in the inclusive range 0 to 8; anything else is cancelled.
            if (slot < 0 || slot > 8) {
                event.setCancelled(true);
                flag(uuid, "badpackets-c", cfgWeight("badpackets-c", 6.0),
                        "held-item slot " + slot + " outside vanilla range 0-8", 1.0);
            }
        }

        /**
         * Attack handling: BadPacketsE (attacking the client's own entity id —
         * cancelled and flagged), BadPacketsB (attack without a recent swing
         * recorded by the ANIMATION handler) and the advisory aim analysis.
         */
        private void handleInteract(PacketReceiveEvent event, PacketState s, UUID uuid, long now) {
            WrapperPlayClientInteractEntity w = new WrapperPlayClientInteractEntity(event);
            if (w.getAction() != WrapperPlayClientInteractEntity.InteractAction.ATTACK) {
                return;
            }
            s.lastAttackTime = now;
            if (cfgEnabled("badpackets-e") && event.getUser() != null) {
                int self = event.getUser().getEntityId();
                // Entity ids of 0 or less are not compared.
                if (self > 0 && w.getEntityId() == self) {
                    event.setCancelled(true);
                    flag(uuid, "badpackets-e", cfgWeight("badpackets-e", 5.0),
                            "attacked its own entity id (impossible in vanilla)", 1.0);
                    return;
                }
            }
            if (cfgEnabled("badpackets-b")) {
                long window = cfgInt("badpackets-b", "swing-window-ms", 400);
                // A lastSwingTime of 0 means no swing has been recorded since this state was
                // created, so the attack is treated as unswung.
                if (s.lastSwingTime == 0L || now - s.lastSwingTime > window) {
                    flag(uuid, "badpackets-b", cfgWeight("badpackets-b", 2.0),
                            "attack without recent swing (" + (now - s.lastSwingTime) + "ms)", 1.0);
                }
            }
            if (cfgEnabled("aim-analyzer")) {
                analyzeAim(uuid, s, now);
            }
        }

        /**
         * Advisory aim check: mouse input produces yaw deltas that share a
         * common step, so a very small GCD across the recorded deltas hints at
         * synthetic rotations. Broadcasts an alert (rate-limited per player)
         * instead of flagging.
         */
        private void analyzeAim(UUID uuid, PacketState s, long now) {
            int minSamples = cfgInt("aim-analyzer", "min-samples", 30);
            if (s.rotCount < minSamples) {
                return;
            }
            long cooldown = cfgInt("aim-analyzer", "alert-cooldown-ms", 30000);
            Long last = lastAimAlert.get(uuid);
            if (last != null && now - last < cooldown) {
                return;
            }
            // gcd(0, d) returns d, so the first accepted delta seeds the running GCD.
            double gcd = 0.0;
            double eps = 0.0001;
            int used = 0;
            for (int i = 0; i < s.rotCount; i++) {
                double d = s.yawDeltas[i];
                // Ignore near-zero jitter and large flicks.
                if (d < 0.02 || d > 30.0) {
                    continue;
                }
                gcd = gcd(gcd, d, eps);
                used++;
            }
            // At least half of min-samples deltas must fall inside the accepted band. With the
            // default of 30, that means 15.
            if (used < minSamples / 2) {
                return;
            }
            double minGcd = cfgDouble("aim-analyzer", "min-gcd", 0.0008);
            if (gcd < minGcd) {
                // The cooldown is stamped on the packet thread before the main-thread task runs,
                // so a bypassed or departed player still consumes the alert window.
                lastAimAlert.put(uuid, now);
                double gcdFinal = gcd;
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    Player p = plugin.getServer().getPlayer(uuid);
                    if (p == null || !p.isOnline() || p.hasPermission("sentinel.bypass")) {
                        return;
                    }
                    plugin.alerts().broadcast("<yellow>[aim?]</yellow> <white>" + p.getName()
                            + "</white> <gray>rotation deltas lack mouse quantisation (gcd="
                            + String.format("%.5f", gcdFinal)
                            + "). Advisory \u2014 review manually.</gray>", false);
                });
            }
        }

        /** Euclidean GCD for doubles, stopping once the remainder drops to {@code eps}. */
        private double gcd(double a, double b, double eps) {
            a = Math.abs(a);
            b = Math.abs(b);
            // Floating remainders rarely reach exactly zero, so the loop stops once the remainder
            // is at or below eps.
            while (b > eps) {
                double t = a % b;
                a = b;
                b = t;
            }
            return a;
        }

        /** Cancels and flags sign updates with an oversized line or total text. */
        private void crashSign(PacketReceiveEvent event, UUID uuid) {
            if (!cfgEnabled("crash-protect")) {
                return;
            }
            WrapperPlayClientUpdateSign w = new WrapperPlayClientUpdateSign(event);
            String[] lines = w.getTextLines();
            // A null line array means there is nothing to measure; null entries are skipped and
            // contribute no length.
            if (lines == null) {
                return;
            }
            int perLine = cfgInt("crash-protect", "max-sign-line-length", 385);
            int total = 0;
            for (String line : lines) {
                if (line == null) {
                    continue;
                }
                total += line.length();
                if (line.length() > perLine) {
                    event.setCancelled(true);
                    flag(uuid, "crash-protect", cfgWeight("crash-protect", 4.0),
                            "oversized sign line (" + line.length() + " chars)", 1.0);
                    return;
                }
            }
            // The total is only reached when every line is within the per-line limit. With the
            // default 385 the cap is 1540 characters.
            if (total > perLine * 4) { // 4 lines
                event.setCancelled(true);
                flag(uuid, "crash-protect", cfgWeight("crash-protect", 4.0),
                        "oversized sign payload (" + total + " chars)", 1.0);
            }
        }

        /** Unbounded book contents are a server-crash vector: cancel an
         *  oversized page, total payload or page count outright. */
        private void crashBook(PacketReceiveEvent event, UUID uuid) {
            if (!cfgEnabled("crash-protect")) {
                return;
            }
            WrapperPlayClientEditBook w = new WrapperPlayClientEditBook(event);
            List<String> pages = w.getPages();
            if (pages == null) {
                return;
            }
            int maxPages = cfgInt("crash-protect", "max-book-pages", 100);
            int maxPageLen = cfgInt("crash-protect", "max-book-page-length", 8192);
            // The page count is checked before the pages are iterated, so an enormous page list is
            // rejected without walking it.
            if (pages.size() > maxPages) {
                event.setCancelled(true);
                flag(uuid, "crash-protect", cfgWeight("crash-protect", 4.0),
                        "book with " + pages.size() + " pages", 1.0);
                return;
            }
            long total = 0;
            for (String page : pages) {
                if (page == null) {
                    continue;
                }
                total += page.length();
                if (page.length() > maxPageLen) {
                    event.setCancelled(true);
                    flag(uuid, "crash-protect", cfgWeight("crash-protect", 4.0),
                            "oversized book page (" + page.length() + " chars)", 1.0);
                    return;
                }
            }
            // The cast to long happens before multiplying, so large configured limits cannot
            // overflow int. The defaults give 100 × 8192 = 819200 characters.
            long maxTotal = (long) maxPageLen * maxPages;
            if (total > maxTotal) {
                event.setCancelled(true);
                flag(uuid, "crash-protect", cfgWeight("crash-protect", 4.0),
                        "oversized book payload (" + total + " chars)", 1.0);
            }
        }

        /** In vanilla only a creative-mode client sends creative inventory
         *  actions, so any from another game mode is cancelled and flagged.
         *  The {@link PacketState#gameMode} the Bukkit handlers keep is read here. */
        private void crashCreative(PacketReceiveEvent event, PacketState s, UUID uuid) {
            if (!cfgEnabled("crash-protect")) {
                return;
            }
            // Any stored game mode other than CREATIVE leads to a cancel, including a state whose
            // game mode has not yet been set by the join handler.
            if (s.gameMode != org.bukkit.GameMode.CREATIVE) {
                event.setCancelled(true);
                flag(uuid, "crash-protect", cfgWeight("crash-protect", 4.0),
                        "creative action while not in creative mode", 1.0);
            }
        }

        private boolean finite(double v) {
            return !Double.isNaN(v) && !Double.isInfinite(v);
        }
    }
}
