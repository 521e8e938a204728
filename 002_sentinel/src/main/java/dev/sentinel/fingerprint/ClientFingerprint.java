package dev.sentinel.fingerprint;

import dev.sentinel.Sentinel;
import dev.sentinel.core.PlayerData;
import dev.sentinel.util.Json;
import dev.sentinel.util.Msg;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;

/**
 * Identifies connected clients by their client brand and the plugin channels they register, matched against
 * configured signatures and the built-in {@link ClientDatabase}.
 */
public class ClientFingerprint implements Listener {

    private final Sentinel plugin;

    public ClientFingerprint(Sentinel plugin) { this.plugin = plugin; }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChannel(PlayerRegisterChannelEvent e) {
        PlayerData d = plugin.playerData().get(e.getPlayer());
        boolean fresh = d.channels.add(e.getChannel().toLowerCase(Locale.ROOT));
        // Re-evaluate immediately if the join-time check already happened (channels may arrive a tick or
        // two after join, e.g. a client that lazily registers its channels).
        if (fresh && d.fingerprintChecked
                && !plugin.getConfig()
                        .getString("fingerprint.mode", "blacklist")
                        .equalsIgnoreCase("off")) evaluate(e.getPlayer(), d);
    }

    /**
     * Public hook for other detectors to feed in handshake-discovered client plugin channels. Goes through the
     * SAME {@link #evaluate} path as {@link #onChannel}, so the full detection stack applies — signatures,
     * built-in database, brand-mismatch, missing-brand suspicion — not just record-keeping.
     *
     * <p>Evaluation only runs when {@code fingerprintChecked} is already true and the channel was genuinely
     * NEW to this player.
     *
     * @return {@code true} if this was a fresh channel registration (not a duplicate observation)
     */
    public boolean observeChannel(Player p, String channel) {
        if (channel == null || channel.isBlank()) return false;
        PlayerData d = plugin.playerData().get(p);
        boolean fresh = d.channels.add(channel.toLowerCase(Locale.ROOT));
        if (fresh
                && plugin.getConfig().getBoolean("fingerprint.debug-log-joins", false))
            plugin.getLogger().info("[client-packet] " + p.getName() + " channel: " + channel);
        if (fresh && d.fingerprintChecked
                && !plugin.getConfig()
                        .getString("fingerprint.mode", "blacklist")
                        .equalsIgnoreCase("off")) evaluate(p, d);
        return fresh;
    }

    /**
     * IMMEDIATE client flag: a player is caught running a forbidden client and is punished right away.
     * Respects the {@code allowed-clients} whitelist (the punishment is skipped if the client name
     * matches a whitelist entry).
     */
    public void flagClient(Player p, String clientName, String evidence) {
        if (p.hasPermission("sentinel.bypass")) return;
        if (isClientAllowed(clientName)) {
            // Whitelisted — announce but don't kick.
            if (plugin.getConfig().getBoolean("fingerprint.announce-allowed", true))
                plugin.alerts().broadcast("<dark_gray>[client]</dark_gray> <white>" + p.getName()
                    + "</white> <gray>is running</gray> <yellow>" + clientName
                    + "</yellow> <gray>— allowed by config, not punished</gray>", false);
            return;
        }
        PlayerData d = plugin.playerData().get(p);
        punish(p, d, clientName, evidence);
    }

    /** Whether a client name matches any entry in {@code fingerprint.allowed-clients} (case-insensitive
     *  substring). The whitelist short-circuit is consulted by every punishment path in the fingerprint. */
    public boolean isClientAllowed(String clientName) {
        if (clientName == null) return false;
        String lc = clientName.toLowerCase(Locale.ROOT);
        for (String allowed : plugin.getConfig().getStringList("fingerprint.allowed-clients")) {
            String a = allowed.trim().toLowerCase(Locale.ROOT);
            if (!a.isEmpty() && lc.contains(a)) return true;
        }
        return false;
    }

    /**
     * Public hook for other detectors to inject a freshly observed client BRAND string into the player's
     * fingerprint record.
     *
     * <p>Re-runs the evaluation immediately once the join-time check has happened.
     */
    public void observeBrand(Player p, String brand) {
        if (brand == null || brand.isBlank()) return;
        PlayerData d = plugin.playerData().get(p);
        boolean changed = !brand.equals(d.clientBrand);
        d.clientBrand = brand;
        if (changed && plugin.getConfig().getBoolean("fingerprint.debug-log-joins", false))
            plugin.getLogger().info("[client-packet] " + p.getName() + " brand: " + brand);
        if (d.fingerprintChecked
                && !plugin.getConfig()
                        .getString("fingerprint.mode", "blacklist")
                        .equalsIgnoreCase("off")) evaluate(p, d);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        if (!plugin.getConfig().getBoolean("fingerprint.enabled", true)) return;

        long delay = plugin.getConfig().getLong("fingerprint.check-delay-ticks", 60L);
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            Player p = e.getPlayer();
            if (!p.isOnline()) return;

            PlayerData d = plugin.playerData().get(p);
            d.clientBrand = p.getClientBrandName();
            try {
                for (String c : p.getListeningPluginChannels()) d.channels.add(c.toLowerCase(Locale.ROOT));
            } catch (Throwable ignored) {
                /* not supported on this version — channel events still cover us */
            }
            d.fingerprintChecked = true;

            // Persist the join (recorded without an IP).
            if (plugin.records() != null) {
                plugin.records().recordSeen(p.getUniqueId(), p.getName(), null, d.clientBrand);
            }

            // Debug dump of brand + channels (only when fingerprint.debug-log-joins is on).
            dumpJoin(p, d);

            // Flag the client by brand + channels; skip the rest if it was punished.
            String mode = policyMode();
            if (mode.equals("off")) return; // explicit opt-out kills brand/channel checks too
            if (evaluate(p, d)) return;     // MATCHED a configured signature or built-in database entry
            // Optional whitelist enforcement (mode=whitelist / vanilla-only): reject ANY brand
            // not on the allowed list, even ones not on any blacklist.
            if ((mode.equals("vanilla-only") || mode.equals("whitelist"))
                    && enforceAllowlist(p, d, mode)) return;
            // Passive brand announce to staff via the alert channel.
            announceBrand(p, d);
        }, delay);
    }

    /** Resolves the active policy: {@code mode} from config (default {@code blacklist}), with the legacy
     *  {@code strict-mode} shortcut mapping to {@code vanilla-only}. */
    private String policyMode() {
        if (plugin.getConfig().getBoolean("fingerprint.strict-mode", false)) return "vanilla-only";
        return plugin.getConfig().getString("fingerprint.mode", "blacklist").toLowerCase(Locale.ROOT);
    }

    /** Enforces the {@code vanilla-only} or {@code whitelist} policies — remove the player if their brand
     *  is not on the allow-list. Returns true if the player was acted on. */
    private boolean enforceAllowlist(Player p, PlayerData d, String mode) {
        if (p.hasPermission("sentinel.bypass")) return false;
        // Whitelist uses its own list ({@code allowed-brands}); vanilla-only uses {@code strict-allowed-brands}.
        // Either defaults to ["vanilla"] when empty.
        List<String> allowed = lower(mode.equals("whitelist")
            ? plugin.getConfig().getStringList("fingerprint.allowed-brands")
            : plugin.getConfig().getStringList("fingerprint.strict-allowed-brands"));
        if (allowed.isEmpty()) allowed = List.of("vanilla");
        String brand = d.clientBrand == null ? "" : d.clientBrand.trim().toLowerCase(Locale.ROOT);
        if (brand.isEmpty()) {
            if (!plugin.getConfig().getBoolean("fingerprint.strict-kick-missing-brand", true)) return false;
            punish(p, d, describeClient(d), "policy " + mode + ": no client brand sent");
            return true;
        }
        for (String ok : allowed) if (brand.contains(ok)) return false;
        punish(p, d, describeClient(d),
            "policy " + mode + ": brand '" + d.clientBrand + "' not allow-listed");
        return true;
    }

    private static List<String> lower(List<String> in) {
        return in.stream().map(s -> s.toLowerCase(Locale.ROOT)).toList();
    }

    /** A human-readable label for the client to print on the kick message: matched signature name when there is one,
     *  the raw brand otherwise, or a generic "spoofed client" when brand=vanilla. */
    private String describeClient(PlayerData d) {
        ClientDatabase.Match hit = ClientDatabase.match(d.clientBrand, d.channels);
        if (hit != null) return hit.name();
        String brand = d.clientBrand == null ? "" : d.clientBrand.trim();
        if (brand.isEmpty()) return "an unidentified client (sent no brand)";
        if (brand.equalsIgnoreCase("vanilla")) return "a spoofed client (reports vanilla but modified)";
        return "a non-vanilla client (" + brand + ")";
    }

    /**
     * Prints the full client fingerprint of a joining player to the server console when
     * {@code fingerprint.debug-log-joins} is enabled. Lists the raw brand, every registered plugin channel (sorted),
     * and the client's view distance.
     */
    private void dumpJoin(Player p, PlayerData d) {
        if (!plugin.getConfig().getBoolean("fingerprint.debug-log-joins", false)) return;
        String chans = d.channels.isEmpty() ? "(none)" : String.join(", ", new TreeSet<>(d.channels));
        String vd = "?";
        try {
            vd = String.valueOf(p.getClientViewDistance());
        } catch (Throwable ignored) {
        }
        plugin.getLogger()
            .info("[client-dump] " + p.getName()
                + " | brand=" + (d.clientBrand == null ? "(null)" : d.clientBrand)
                + " | view-distance=" + vd
                + " | channels=" + chans);
    }

    /** Known vanilla-equivalent brands. Anything NOT matching is "unknown" and surfaced so
     *  staff can see whatever mod / proxy is in play. */
    private static final Set<String> KNOWN_LEGIT = Set.of(
        "vanilla", "fabric", "forge", "neoforge", "quilt", "lunarclient", "lunar", "feather",
        "feather fabric", "labymod", "optifine", "sodium", "pojav", "geyser", "floodgate");

    /**
     * PASSIVE brand announce. Every joiner gets a one-line alert showing their client brand in a
     * colour-coded tag so staff can tell at a glance what's connected:
     *
     * <ul><li>Known legit (vanilla / fabric / forge / lunar / …) → {@code <gray>} so they fade.</li>
     *     <li>Non-vanilla / unknown (a mod, a proxy, anything unusual) → {@code <gold>} so they pop.</li>
     *     <li>No brand at all → labelled accordingly.</li></ul>
     *
     * <p>Set {@code announce-only-nonvanilla} to true to suppress announcements for known-legit joiners.
     */
    private void announceBrand(Player p, PlayerData d) {
        if (!plugin.getConfig().getBoolean("fingerprint.announce-brand", true)) return;
        if (p.hasPermission("sentinel.bypass")) return; // bypass accounts (staff) skip the per-brand spam
        String raw = d.clientBrand == null ? "" : d.clientBrand.trim();
        String brand = raw.toLowerCase(Locale.ROOT);
        // "Known legit" = matches a vanilla / known-mod-loader / launcher brand token. A match means the
        // client is recognisable and we render it in a quiet grey. Anything else is flagged for staff
        // attention with a highlight colour.
        boolean legit = !brand.isEmpty() && KNOWN_LEGIT.stream().anyMatch(brand::contains);
        // "Non-vanilla only" suppress: if the operator has opted to skip known-legit announces, return now.
        if (legit && plugin.getConfig().getBoolean("fingerprint.announce-only-nonvanilla", false)) return;
        String shown = raw.isEmpty() ? "no brand sent" : esc(raw);
        String colour = legit ? "<gray>" : "<gold>";
        String tail = brand.isEmpty()
            ? " <dark_gray>(sends no client brand — bots/some proxies do this)</dark_gray>"
            : (legit ? "" : " <dark_gray>(unrecognised — worth a look)</dark_gray>");
        plugin.alerts()
            .broadcast("<dark_gray>[client]</dark_gray> <white>" + p.getName() + "</white>"
                + " <gray>joined using</gray> " + colour + shown + tail, false);
    }

    /**
     * Matches the configured signature list AND the built-in {@link ClientDatabase}. Returns {@code true}
     * if the caller should stop processing.
     */
    private boolean evaluate(Player p, PlayerData d) {
        if (p.hasPermission("sentinel.bypass")) return false;

        String brand = d.clientBrand == null ? "" : d.clientBrand.toLowerCase(Locale.ROOT);

        // 1) Operator-configured signatures take precedence. A match returns true so the caller stops.
        List<Map<?, ?>> signatures = plugin.getConfig().getMapList("fingerprint.signatures");
        for (Map<?, ?> sig : signatures) {
            String name = String.valueOf(sig.get("name"));
            String type = String.valueOf(sig.get("type"));
            String needle = String.valueOf(sig.get("contains")).toLowerCase(Locale.ROOT);

            boolean match = "BRAND".equalsIgnoreCase(type)
                ? brand.contains(needle)
                : d.channels.stream().anyMatch(c -> c.contains(needle));
            if (match) {
                punish(p, d, name, "BRAND".equalsIgnoreCase(type) ? "brand=" + brand : "channel~" + needle);
                return true;
            }
        }

        // 2) Built-in client fingerprint database (client category by brand/channel substring).
        //    CHEAT/GHOST are punishable on name alone; other categories only add advisory suspicion.
        if (plugin.getConfig().getBoolean("fingerprint.use-builtin-database", true)) {
            ClientDatabase.Match hit = ClientDatabase.match(d.clientBrand, d.channels);
            if (hit != null) {
                if (hit.category().isActionable()) {
                    punish(p, d, hit.name(), hit.evidence());
                    return true;
                }
                double sus = plugin.getConfig().getDouble("fingerprint.advisory-suspicion", 8.0);
                plugin.suspicion().addRaw(p, "fingerprint-advisory", sus);
                plugin.alerts().broadcast("<dark_gray>[client]</dark_gray> <white>" + p.getName()
                    + "</white> <gray>matched</gray> <gold>" + hit.name() + "</gold>"
                    + " <dark_gray>(" + esc(hit.evidence()) + ") — advisory only,"
                    + " not punished</dark_gray>", false);
                return false;
            }
        }

        // 3) Brand-mismatch (anti-spoof): the brand claims vanilla but the player registered channels.
        // Punish when vanillaspoof-kick is on, otherwise fall back to soft suspicion.
        if (plugin.getConfig().getBoolean("fingerprint.detect-brand-mismatch", true)
            && brand.equals("vanilla")
            && !d.channels.isEmpty()) {
            if (plugin.getConfig().getBoolean("fingerprint.vanillaspoof-kick", true)) {
                punish(p, d, "Spoofed client (brand=vanilla + " + d.channels.size() + " mod channels)",
                    "brand spoof: claims vanilla but registered modded channels");
                return true;
            }
            double sus = plugin.getConfig().getDouble("fingerprint.brand-mismatch-suspicion", 15.0);
            plugin.suspicion().addRaw(p, "fingerprint-mismatch", sus);
            plugin.alerts().broadcast("<white>" + p.getName() + "</white> <gray>claims a vanilla client but"
                + " registered " + d.channels.size() + " mod channels (brand spoof)</gray>", false);
        }

        // Missing/blank brand: most legit clients send one, so flag it as light suspicion. Operators can
        // turn this off via {@code flag-missing-brand=false}.
        if (plugin.getConfig().getBoolean("fingerprint.flag-missing-brand", true) && brand.isEmpty()) {
            double sus = plugin.getConfig().getDouble("fingerprint.missing-brand-suspicion", 10.0);
            plugin.suspicion().addRaw(p, "fingerprint-no-brand", sus);
        }
        return false;
    }

    /**
     * Kick (and ban on a repeat offense) a player on a client match.
     *
     * <p>Client whitelist (the {@code allowed-clients} config list) short-circuits the punishment: if the detected
     * client name contains any whitelisted token (case-insensitive), nothing is logged and the player is neither
     * kicked nor banned.
     */
    private void punish(Player p, PlayerData d, String clientName, String evidence) {
        // Whitelist short-circuit: the operator already accepted this client.
        if (isClientAllowed(clientName)) return;
        plugin.evidence()
            .log(
                p.getUniqueId(),
                new Json().put("time", System.currentTimeMillis())
                    .put("player", p.getName())
                    .put("check", "fingerprint")
                    .put(
                        "detail",
                        "matched " + clientName
                            + " (" + evidence + ")"
                            + ", brand=" + d.clientBrand
                            + ", channels=" + String.join(",", d.channels))
                    .toString());
        int priorKicks = plugin.bans().history(p.getUniqueId(), "fingerprint-kick");
        boolean ladder = plugin.getConfig().getBoolean("fingerprint.kick-then-ban", true);
        if (ladder && priorKicks == 0) {
            // First offense — kick, record, let them rejoin once.
            plugin.bans().incrementHistory(p.getUniqueId(), "fingerprint-kick");
            plugin.alerts().broadcast("<white>" + p.getName() + "</white> <gray>joined with</gray>"
                + " <red>" + esc(clientName) + "</red> <gray>(" + esc(evidence)
                + ") — kicked with warning</gray>", false);
            p.kick(Msg.mm(Msg.msgWithBranding("kick-client").replace("<client>", clientName)));
        } else {
            // Repeat offense (or ladder disabled) — ban outright.
            plugin.alerts().broadcast("<white>" + p.getName() + "</white> <gray>rejoined with</gray>"
                + " <red>" + esc(clientName) + "</red> <gray>after a warning — banned</gray>", false);
            plugin.punishments().banOutright(p, "Disallowed client: " + clientName);
        }
    }

    /** Escapes MiniMessage tags so client-sent text shows as sent in staff markup. */
    private static String esc(String s) {
        return MiniMessage.miniMessage().escapeTags(s);
    }
}
