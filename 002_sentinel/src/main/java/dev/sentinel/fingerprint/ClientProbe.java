package dev.sentinel.fingerprint;

import dev.sentinel.Sentinel;
import dev.sentinel.libs.packetevents.api.PacketEvents;
import dev.sentinel.libs.packetevents.api.event.PacketListenerAbstract;
import dev.sentinel.libs.packetevents.api.event.PacketListenerPriority;
import dev.sentinel.libs.packetevents.api.event.PacketReceiveEvent;
import dev.sentinel.libs.packetevents.api.protocol.nbt.NBTByte;
import dev.sentinel.libs.packetevents.api.protocol.nbt.NBTCompound;
import dev.sentinel.libs.packetevents.api.protocol.nbt.NBTList;
import dev.sentinel.libs.packetevents.api.protocol.nbt.NBTString;
import dev.sentinel.libs.packetevents.api.protocol.packettype.PacketType;
import dev.sentinel.libs.packetevents.api.protocol.packettype.PacketTypeCommon;
import dev.sentinel.libs.packetevents.api.protocol.world.blockentity.BlockEntityTypes;
import dev.sentinel.libs.packetevents.api.util.Vector3i;
import dev.sentinel.libs.packetevents.api.wrapper.play.client.WrapperPlayClientChatMessage;
import dev.sentinel.libs.packetevents.api.wrapper.play.client.WrapperPlayClientUpdateSign;
import dev.sentinel.libs.packetevents.api.wrapper.play.server.WrapperPlayServerBlockEntityData;
import dev.sentinel.libs.packetevents.api.wrapper.play.server.WrapperPlayServerOpenSignEditor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Active client-behaviour probes that detect specific anti-signing and anti-detection mods.
 *
 * <strong>NoChatReports.</strong> On an {@code onlineMode=true} server, a player who sends no
 * chat-session update packet within the configured timeout is flagged, unless one of their
 * channels matches an exempt prefix.
 *
 * <strong>Unsigned chat.</strong> On an {@code onlineMode=true} server, a player who sends a chat
 * message without a signature is flagged once per session after a configured delay, unless one
 * of their channels matches an exempt prefix.
 *
 * <strong>Sign-translation probe.</strong> A fake sign is shown to the player with up to four
 * {@code translate} components per group and the sign editor is opened. When a returned line no
 * longer contains the server-sent key but contains one of the configured match tokens, the
 * corresponding "mod" label from {@code client-probe.sign-probe.keys} is reported.
 */
public class ClientProbe implements Listener {

    // -----------------------------------------------------------------------
    // Per-player sign-probe state
    // -----------------------------------------------------------------------

    /**
     * Sign-probe keys. Each entry pairs a server-sent translation key with the mod it fingerprints.
     * Loaded from config.yml {@code client-probe.sign-probe.keys}. No hardcoded fallback: if the
     * key list is empty the sign probe simply does nothing.
     */
    private record KeyEntry(String translation, String mod, List<String> tokens) {}

    /**
     * Keys probed in one sign dialog; also the number of messages buildSignSide writes per sign
     * side, so a group fills at most one sign face.
     */
    private static final int SIGN_PROBE_GROUP_SIZE = 4;

    /** Per-player state for an in-progress sign-probe sweep. */
    private static final class SignCheckState {
        final List<List<KeyEntry>> groups;
        final List<String>         detected      = new ArrayList<>();
        int  currentGroup       = 0;
        int  timeoutCount       = 0;
        volatile boolean waitingForResponse = false;
        List<KeyEntry> currentKeys;

        // fake sign placement, kept so the response handler and the timeout can restore the block
        Location  signLoc;
        Vector3i  signPos;
        BlockData realData;

        SignCheckState(List<List<KeyEntry>> groups) {
            this.groups = groups;
        }

        /** Clears waitingForResponse if set; true for the one caller (response or timeout) that cleared it. */
        synchronized boolean claimResponse() {
            if (!waitingForResponse) return false;
            waitingForResponse = false;
            return true;
        }
    }

    // -----------------------------------------------------------------------
    // Fields
    // -----------------------------------------------------------------------

    private final Sentinel plugin;

    /** Players who have sent at least one chat-session packet. */
    private final Set<UUID> sentChatSession = ConcurrentHashMap.newKeySet();

    /** Players currently mid sign-probe-sweep. */
    private final Map<UUID, SignCheckState> signChecks = new ConcurrentHashMap<>();

    /** Players who have been flagged for unsigned chat (prevent duplicate flags). */
    private final Set<UUID> unsignedChatFlagged = ConcurrentHashMap.newKeySet();

    public ClientProbe(Sentinel plugin) {
        this.plugin = plugin;
    }

    public void enable() {
        // Register the packet listener, then the Bukkit events.
        PacketEvents.getAPI().getEventManager().registerListener(new ProbeListener());
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    // -----------------------------------------------------------------------
    // Lifecycle
    // -----------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        Player p    = e.getPlayer();
        UUID   id   = p.getUniqueId();

        // --- NoChatReports check ---
        if (cfg("client-probe.nochatreports.enabled", true) && plugin.getServer().getOnlineMode()) {
            // Seconds are converted to ticks at 20 per second, so the default of 10 s gives 200
            // ticks.
            long delay = plugin.getConfig().getLong("client-probe.nochatreports.timeout-seconds", 10) * 20L;
            plugin.getServer().getScheduler().runTaskLater(plugin,
                    () -> checkNoChatReports(id), delay);
        }

        // --- Sign-probe translation check ---
        if (cfg("client-probe.sign-probe.enabled", false)) {
            long delay = plugin.getConfig().getLong("client-probe.sign-probe.delay-ticks", 40L);
            plugin.getServer().getScheduler().runTaskLater(plugin,
                    () -> beginSignProbe(id), delay);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        sentChatSession.remove(id);
        // Removing the state makes any pending timeout and the next sendNextGroup for this player
        // return early.
        signChecks.remove(id);
        unsignedChatFlagged.remove(id);
    }

    // -----------------------------------------------------------------------
    // NoChatReports
    // -----------------------------------------------------------------------

    private void checkNoChatReports(UUID id) {
        // Skip if the player left or has sentinel.bypass at the deadline.
        Player p = plugin.getServer().getPlayer(id);
        // Presence and bypass are checked at the deadline, not at join, so a permission granted in
        // the meantime still applies.
        if (p == null || !p.isOnline() || p.hasPermission("sentinel.bypass")) return;

        // Already sent the packet -- fine.
        if (sentChatSession.contains(id)) return;

        // Skip if any of the player's channels starts with an exempt prefix.
        List<String> exempt = plugin.getConfig().getStringList("client-probe.nochatreports.exempt-channels");
        // Prefix match ignoring case. With no exempt-channels entries, no player is exempt.
        Set<String>  channels = plugin.playerData().get(p).channels;
        for (String c : channels) {
            String lc = c.toLowerCase(Locale.ROOT);
            for (String ex : exempt) {
                if (lc.startsWith(ex.toLowerCase(Locale.ROOT))) return; // exempt
            }
        }

        plugin.fingerprint().flagClient(p, "Wurst / NoChatReports",
                "no chat-session packet within timeout (Mojang chat signing disabled)");
    }

    // -----------------------------------------------------------------------
    // Unsigned chat (OpSec / anti-signing mods)
    // -----------------------------------------------------------------------

    private void handleChatMessage(UUID id, PacketReceiveEvent event) {
        if (!cfg("client-probe.unsigned-chat.enabled", true)) return;
        // Only meaningful on authenticated servers.
        if (!plugin.getServer().getOnlineMode()) return;
        // Don't double-flag within the same session.
        if (unsignedChatFlagged.contains(id)) return;

        // If the packet can't be parsed, let it through.
        try {
            WrapperPlayClientChatMessage msg = new WrapperPlayClientChatMessage(event);
            // Counts as signed only when sign data, a salt signature and a non-empty signature
            // byte array are all present. Any missing part counts as unsigned.
            boolean signed = msg.getMessageSignData().isPresent()
                    && msg.getMessageSignData().get().getSaltSignature() != null
                    && msg.getMessageSignData().get().getSaltSignature().getSignature() != null
                    && msg.getMessageSignData().get().getSaltSignature().getSignature().length > 0;
            if (signed) return;
        } catch (Throwable t) {
            // A packet that fails to parse is never flagged.
            return;
        }

        Player p = plugin.getServer().getPlayer(id);
        if (p == null || !p.isOnline() || p.hasPermission("sentinel.bypass")) return;

        // Skip if any of the player's channels starts with an exempt prefix.
        List<String> exempt   = plugin.getConfig().getStringList("client-probe.unsigned-chat.exempt-channels");
        // Same prefix rule as the NoChatReports check, but read from this check's own exempt list.
        Set<String>  channels = plugin.playerData().get(p).channels;
        for (String c : channels) {
            String lc = c.toLowerCase(Locale.ROOT);
            for (String ex : exempt) {
                if (lc.startsWith(ex.toLowerCase(Locale.ROOT))) return; // exempt
            }
        }

        // Marked before the delay so further unsigned messages in the same session schedule no
        // more flags.
        unsignedChatFlagged.add(id);

        // Flag after the configured delay.
        int delay = plugin.getConfig().getInt("client-probe.unsigned-chat.kick-delay-seconds", 20) * 20;
        // The player is looked up again at fire time and flagged only if still online.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            Player pp = plugin.getServer().getPlayer(id);
            if (pp == null || !pp.isOnline()) return;
            plugin.fingerprint().flagClient(pp, "OpSec / unsigned chat",
                    "sent unsigned chat message (OpSec or anti-signing mod)");
        }, delay);
    }

    // -----------------------------------------------------------------------
    // Sign-probe
    // -----------------------------------------------------------------------

    private List<List<KeyEntry>> loadSignGroups() {
        List<Map<?, ?>> keyCfg = plugin.getConfig().getMapList("client-probe.sign-probe.keys");
        if (keyCfg.isEmpty()) return List.of();

        List<KeyEntry> allKeys = new ArrayList<>();
        for (Map<?, ?> m : keyCfg) {
            String translation = String.valueOf(m.get("translation"));
            String mod         = String.valueOf(m.get("mod"));

            // Build the token list for substring matching.
            List<String> tokens = new ArrayList<>();
            for (String t : String.valueOf(m.get("match")).split(",")) {
                if (!t.isBlank()) tokens.add(t.trim().toLowerCase(Locale.ROOT));
            }
            allKeys.add(new KeyEntry(translation, mod, tokens));
        }

        // Split into groups; max-groups caps how many consecutive sign dialogs are sent.
        List<List<KeyEntry>> groups = new ArrayList<>();
        for (int i = 0; i < allKeys.size(); i += SIGN_PROBE_GROUP_SIZE) {
            int end = Math.min(i + SIGN_PROBE_GROUP_SIZE, allKeys.size());
            // Groups are consecutive slices of the configured order. For example, 10 keys give
            // groups of 4, 4 and 2.
            groups.add(allKeys.subList(i, end));
        }

        // Values of zero or below still probe one group. With the default of 1, only the first
        // four keys are ever sent.
        int maxGroups = Math.max(1, plugin.getConfig().getInt("client-probe.sign-probe.max-groups", 1));
        if (groups.size() > maxGroups) groups = new ArrayList<>(groups.subList(0, maxGroups));
        return groups;
    }

    private void beginSignProbe(UUID id) {
        Player p = plugin.getServer().getPlayer(id);
        if (p == null || !p.isOnline() || p.hasPermission("sentinel.bypass")) return;

        List<List<KeyEntry>> groups = loadSignGroups();
        if (groups.isEmpty()) return;

        SignCheckState state = new SignCheckState(groups);
        // Stored before the first dialog is sent so the packet listener can find it. An existing
        // entry is replaced, which is how probeNow restarts a sweep.
        signChecks.put(id, state);
        sendNextGroup(id, state);
    }

    /** Manually re-probe a player on demand. Replaces any in-progress probe state and starts fresh. */
    public boolean probeNow(Player p) {
        if (p == null || !p.isOnline()) return false;
        List<List<KeyEntry>> groups = loadSignGroups();
        if (groups.isEmpty()) return false;
        // This re-checks presence and bypass itself.
        beginSignProbe(p.getUniqueId());
        return true;
    }

    private void sendNextGroup(UUID id, SignCheckState state) {
        // A sweep replaced by probeNow, or dropped on quit, goes no further.
        if (signChecks.get(id) != state) return;
        // Removed before completion so a late UpdateSign finds no state and is ignored.
        if (state.currentGroup >= state.groups.size()) {
            signChecks.remove(id);
            handleProbeComplete(id, state);
            return;
        }

        Player p = plugin.getServer().getPlayer(id);
        // A player who left is dropped without completion, so no flag or alert is raised.
        if (p == null || !p.isOnline()) { signChecks.remove(id); return; }

        List<KeyEntry> keys = state.groups.get(state.currentGroup);

        // Place the fake sign ten blocks below the player, above the world's minimum height.
        Location base = p.getLocation();
        int minY      = p.getWorld().getMinHeight();
        // The sign sits ten blocks below the player, but never lower than one above the world
        // minimum. A player at y=64 gets y=54. With minimum -64, a player at y=-60 gets y=-63.
        int y         = Math.max(minY + 1, base.getBlockY() - 10);
        Location loc  = new Location(p.getWorld(), base.getBlockX(), y, base.getBlockZ());
        Block real    = loc.getBlock();
        Vector3i pos  = new Vector3i(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());

        // Paint a sign block and overlay a BlockEntityData NBT payload that populates up to four
        // translate components per dialog.
        p.sendBlockChange(loc, Material.OAK_SIGN.createBlockData());
        NBTCompound nbt = buildSignNbt(keys);
        PacketEvents.getAPI().getPlayerManager().sendPacket(p,
                new WrapperPlayServerBlockEntityData(pos, BlockEntityTypes.SIGN, nbt));

        // Open the editor. isFrontText=true — we always probe the front face.
        PacketEvents.getAPI().getPlayerManager().sendPacket(p,
                new WrapperPlayServerOpenSignEditor(pos, true));

        // Store per-group context so the response handler can match lines to keys.
        state.signLoc        = loc;
        state.signPos        = pos;
        // sendBlockChange changes only the client's view, so this still reads the server's real
        // block. Both the response handler and the timeout resend it to undo the fake sign.
        state.realData       = real.getBlockData();
        state.currentKeys    = keys;
        state.waitingForResponse = true;

        // Schedule timeout: if no UpdateSign response arrives, advance to the next group.
        long timeout = plugin.getConfig().getLong("client-probe.sign-probe.timeout-ticks", 100L);
        // Captured so the timeout can tell whether the group it was scheduled for is still
        // current.
        final int groupIdx = state.currentGroup;
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            SignCheckState st = signChecks.get(id);
            // Drops stale timeouts. The state may be gone after a quit or replaced by a newer sweep,
            // a newer group may already be showing, or a response may have arrived first. Without
            // this check one group could advance twice and skip a group.
            if (st != state || st.currentGroup != groupIdx || !st.claimResponse()) return;
            // Counts timed-out groups. handleProbeComplete compares this count against
            // groups.size().
            st.timeoutCount++;
            // Restore and advance.
            Player pp = plugin.getServer().getPlayer(id);
            if (pp != null && pp.isOnline() && st.signLoc != null && st.realData != null)
                pp.sendBlockChange(st.signLoc, st.realData);
            st.currentGroup++;
            long gap = plugin.getConfig().getLong("client-probe.sign-probe.group-delay-ticks", 10L);
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> sendNextGroup(id, st), gap);
        }, timeout);
    }

    /**
     * Build the sign NBT payload for one sign-probe dialog. Front lines past {@code keys.size()}
     * and all back lines are empty text components.
     */
    private NBTCompound buildSignNbt(List<KeyEntry> keys) {
        NBTCompound nbt = new NBTCompound();
        nbt.setTag("is_waxed", new NBTByte((byte) 0));
        nbt.setTag("front_text", buildSignSide(keys, true));
        // The back is blank because the editor is opened on the front face only.
        nbt.setTag("back_text", buildSignSide(null, false));
        return nbt;
    }

    private NBTCompound buildSignSide(List<KeyEntry> keys, boolean front) {
        NBTList<NBTCompound> messages = NBTList.createCompoundList();
        // Always writes exactly SIGN_PROBE_GROUP_SIZE messages. Lines past the group's keys are
        // empty text, so a short last group still yields a full side.
        for (int i = 0; i < SIGN_PROBE_GROUP_SIZE; i++) {
            NBTCompound msg = new NBTCompound();
            if (front && keys != null && i < keys.size()) {
                msg.setTag("translate", new NBTString(keys.get(i).translation));
            } else {
                msg.setTag("text", new NBTString(""));
            }
            messages.addTag(msg);
        }
        NBTCompound side = new NBTCompound();
        side.setTag("has_glowing_text", new NBTByte((byte) 0));
        side.setTag("color", new NBTString("black"));
        side.setTag("messages", messages);
        return side;
    }

    private void handleSignResponse(UUID id, String[] lines) {
        SignCheckState st = signChecks.get(id);
        // Null lines return without clearing waitingForResponse, so the timeout still advances the
        // group.
        // Cleared before advancing, so this group's pending timeout and any duplicate UpdateSign
        // packet for the same dialog do nothing.
        if (st == null || lines == null || !st.claimResponse()) return;

        // Evaluate lines against the expected keys for this group.
        for (KeyEntry key : st.currentKeys) {
            for (String line : lines) {
                if (line == null || line.isBlank()) continue;
                String lc = line.toLowerCase(Locale.ROOT);
                // Line still contains the server-sent key -- not intercepted.
                if (lc.contains(key.translation.toLowerCase(Locale.ROOT))) continue;
                // Line matches one of the mod's tokens -- the mod resolved this key.
                boolean hit = false;
                for (String tok : key.tokens) { if (lc.contains(tok)) { hit = true; break; } }
                if (hit) {
                    st.detected.add(key.mod);
                    // Leaves only the line loop. The remaining keys in the group are still
                    // checked.
                    break; // one detection per key is enough
                }
            }
        }

        // Restore sign block and advance to next group.
        Player p = plugin.getServer().getPlayer(id);
        if (p != null && p.isOnline() && st.signLoc != null && st.realData != null)
            p.sendBlockChange(st.signLoc, st.realData);
        st.currentGroup++;
        long gap = plugin.getConfig().getLong("client-probe.sign-probe.group-delay-ticks", 10L);
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> sendNextGroup(id, st), gap);
    }

    private void handleProbeComplete(UUID id, SignCheckState st) {
        Player p = plugin.getServer().getPlayer(id);
        if (p == null || !p.isOnline()) return;

        // A detection takes precedence. The timeout alert fires only when nothing was detected and
        // every group timed out, so one unanswered dialog among answered ones raises nothing.
        if (!st.detected.isEmpty()) {
            String mods = String.join(", ", st.detected);
            // Flag on the main thread.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                Player pp = plugin.getServer().getPlayer(id);
                if (pp != null && pp.isOnline())
                    plugin.fingerprint().flagClient(pp, mods,
                            "sign-probe: client resolved " + mods + " translation key(s)");
            });
        } else if (cfg("client-probe.sign-probe.timeout-alert", true) && st.timeoutCount >= st.groups.size()) {
            // Every group timed out: the client never answered any sign dialog.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                Player pp = plugin.getServer().getPlayer(id);
                if (pp != null && pp.isOnline())
                    plugin.alerts().broadcast(
                            "<dark_gray>[client-probe]</dark_gray> <white>" + pp.getName()
                                    + "</white> <gray>timed out on all " + st.groups.size()
                                    + " sign probes — possible anti-detection mod "
                                    + "(ModDetectionPreventer / Meteor anti-detection)</gray>",
                            false);
            });
        }
    }

    // -----------------------------------------------------------------------
    // Packet listener
    // -----------------------------------------------------------------------

    private final class ProbeListener extends PacketListenerAbstract {

        /**
         * Runs at MONITOR priority, so other listeners have handled the packet before it is
         * observed here.
         */
        ProbeListener() { super(PacketListenerPriority.MONITOR); } // observe only, never cancel

        @Override
        public void onPacketReceive(PacketReceiveEvent event) {
            if (event.getUser() == null) return;
            UUID id = event.getUser().getUUID();
            if (id == null) return;

            PacketTypeCommon type = event.getPacketType();

            if (type == PacketType.Play.Client.CHAT_SESSION_UPDATE) {
                // Only ever added to here. It is cleared on quit, and checkNoChatReports reads it
                // when the timeout expires.
                sentChatSession.add(id);

            } else if (type == PacketType.Play.Client.UPDATE_SIGN) {
                // Only handle sign responses while a probe is in progress for this player.
                if (!signChecks.containsKey(id)) return;
                // A parse failure leaves waitingForResponse set, so the group's timeout advances
                // the sweep instead.
                try {
                    WrapperPlayClientUpdateSign pkt = new WrapperPlayClientUpdateSign(event);
                    handleSignResponse(id, pkt.getTextLines());
                } catch (Throwable t) {
                    // Unparseable packet -- skip.
                }

            } else if (type == PacketType.Play.Client.CHAT_MESSAGE) {
                handleChatMessage(id, event);
            }
        }
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------

    private boolean cfg(String path, boolean def) {
        return plugin.getConfig().getBoolean(path, def);
    }
}
