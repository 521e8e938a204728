package dev.sentinel.core;

import dev.sentinel.Sentinel;
import dev.sentinel.api.event.SentinelViolationEvent;
import dev.sentinel.checks.Check;
import dev.sentinel.util.BedrockUtil;
import dev.sentinel.util.Json;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Receives check violations and turns them into suspicion + enforcement.
 *
 * Every violation adds to a suspicion score, suspicion escalates through
 * configurable thresholds (kick -> tempban -> ban), and the score decays over time.
 */
public class SuspicionEngine {

    private final Sentinel plugin;
    /**
     * These are totals per check id since startup, with the id's case kept as the caller gave it.
     */
    private final Map<String, Long> flagCounts = new ConcurrentHashMap<>();
    private final Map<String, Long> shadowFlagCounts = new ConcurrentHashMap<>();

    public SuspicionEngine(Sentinel plugin) {
        this.plugin = plugin;
    }

    public Map<String, Long> flagCounts() {
        // This returns the live map, not a copy. Callers see later updates and can change it.
        return flagCounts;
    }

    public Map<String, Long> shadowFlagCounts() {
        return shadowFlagCounts;
    }

    /**
     * Report a violation using the check's config values.
     * Thread-safe: if called off the main thread it schedules itself there.
     */
    public void violation(Check check, Player player, String detail, double vl) {
        if (!Bukkit.isPrimaryThread()) {
            plugin.getServer().getScheduler().runTask(plugin,
                    () -> violation(check, player, detail, vl));
            return;
        }
        violation(check.id(), check.weight(), player, detail, vl);
    }

    /**
     * Variant for callers without a {@link Check} instance. The caller
     * supplies the id + weight directly.
     * Thread-safe: if called off the main thread it schedules itself there.
     */
    public void violation(String checkId, double weight, Player player,
                          String detail, double vl) {
        if (!Bukkit.isPrimaryThread()) {
            // vl is reassigned further down by the Bedrock multiplier, so it is not effectively
            // final. The lambda needs this separate copy.
            double scheduledVl = vl;
            plugin.getServer().getScheduler().runTask(plugin,
                    () -> violation(checkId, weight, player, detail, scheduledVl));
            return;
        }
        // While the runtime is inactive, violations are dropped with no logging at all.
        if (!plugin.isRuntimeActive()) return;
        if (player.hasPermission("sentinel.bypass")) return;

        PlayerData data = plugin.playerData().get(player);

        // Admin test mode: log the violation and send a test alert instead of
        // adding suspicion, VL, AI input or punishments.
        if (plugin.testMode() != null && plugin.testMode().isActive(player.getUniqueId())) {
            // The test VL is computed only for the alert. checkVl is never written, so repeated
            // test flags all start from the same base.
            double testVl = data.checkVl.getOrDefault(checkId, 0.0) + vl;
            Location tloc = player.getLocation();
            plugin.evidence().log(player.getUniqueId(), new Json()
                    .put("time", System.currentTimeMillis())
                    .put("player", player.getName())
                    .put("check", checkId)
                    .put("detail", detail)
                    .put("vl", vl)
                    .put("testmode", true)
                    .put("ping", player.getPing())
                    .put("tps", plugin.ticks().tps())
                    .put("world", tloc.getWorld() != null ? tloc.getWorld().getName() : "?")
                    .put("x", tloc.getX()).put("y", tloc.getY()).put("z", tloc.getZ())
                    .toString());
            plugin.alerts().testAlert(player, checkId, detail, testVl);
            return;
        }

        // Shadow mode: a shadow check accumulates its own shadow VL and counters
        // and is logged, but never touches suspicion, the AI or punishments.
        if (plugin.shadow() != null && plugin.shadow().isShadow(checkId)) {
            double shadowVl = data.shadowVl.merge(checkId, vl, Double::sum);
            shadowFlagCounts.merge(checkId, 1L, Long::sum);

            Location sloc = player.getLocation();
            String sline = new Json()
                    .put("time", System.currentTimeMillis())
                    .put("player", player.getName())
                    .put("check", checkId)
                    .put("detail", detail)
                    .put("vl", vl)
                    .put("checkVl", shadowVl)
                    .put("suspicion", data.suspicion)
                    .put("shadow", true)
                    .put("ping", player.getPing())
                    .put("tps", plugin.ticks().tps())
                    .put("world", sloc.getWorld() != null ? sloc.getWorld().getName() : "?")
                    .put("x", sloc.getX()).put("y", sloc.getY()).put("z", sloc.getZ())
                    .toString();
            plugin.evidence().log(player.getUniqueId(), sline);
            // Shadow detections reach the replay buffer, never marked as punished.
            if (plugin.replay() != null) plugin.replay().onDetection(player, checkId, "[shadow] " + detail, false);

            // Shadow alerts go through their own channel, gated by their own buffer.
            if (plugin.getConfig().getBoolean("shadow-mode.alert-staff", true)) {
                int buffer = plugin.getConfig().getInt("shadow-mode.alert-buffer", 4);
                // With the default buffer of 4, shadow alerts begin once this check's shadow VL
                // reaches 4. Verbose mode shows every one.
                if (shadowVl >= buffer || plugin.alerts().isVerboseAnyone()) {
                    plugin.alerts().shadowAlert(player, checkId, detail, shadowVl);
                }
            }
            return;
        }

        // Bedrock players get their VL scaled by the configured multiplier.
        double rawVl = vl;
        // Example: vl 10 with the default 0.7 becomes 7. rawVl keeps 10 for the event, and the
        // scaled 7 is what feeds the VL, suspicion, the AI and the log.
        if (plugin.getConfig().getBoolean("bedrock.enabled", true)
                && BedrockUtil.isBedrockPlayer(plugin, player)) {
            vl *= plugin.getConfig().getDouble("bedrock.vl-multiplier", 0.7);
        }

        // Example: vl 7 with weight 2 adds 14 to suspicion.
        double accrual = vl * weight;
        double preCheckVl = data.checkVl.getOrDefault(checkId, 0.0);
        double preSuspicion = data.suspicion;
        double postCheckVl = preCheckVl + vl;
        double postSuspicion = preSuspicion + accrual;
        SentinelViolationEvent violationEvent = new SentinelViolationEvent(
                player, checkId, detail, rawVl, vl, accrual,
                preCheckVl, postCheckVl, preSuspicion, postSuspicion);
        plugin.getServer().getPluginManager().callEvent(violationEvent);
        // If a listener cancels, nothing changes. VL, suspicion, counters, log, alerts and
        // punishment are all skipped.
        if (violationEvent.isCancelled()) return;
        // This writes the values computed above, not any value read back from the event.
        data.suspicion = postSuspicion;

        data.checkVl.put(checkId, postCheckVl);

        // Keep only the most recent 8 details.
        synchronized (data.recentDetails) {
            data.recentDetails.addLast(detail);
            while (data.recentDetails.size() > 8) {
                data.recentDetails.removeFirst();
            }
        }

        flagCounts.merge(checkId, 1L, Long::sum);
        // The corroboration window reads this timestamp. Entries are overwritten but never removed
        // here.
        data.lastFlagTime.put(checkId, System.currentTimeMillis());

        if (plugin.ai() != null) {
            plugin.ai().onDetection(player.getUniqueId(), checkId, detail, vl);
        }

        Location loc = player.getLocation();
        String line = new Json()
                .put("time", System.currentTimeMillis())
                .put("player", player.getName())
                .put("check", checkId)
                .put("detail", detail)
                .put("vl", vl)
                .put("checkVl", postCheckVl)
                .put("suspicion", data.suspicion)
                .put("ping", player.getPing())
                .put("tps", plugin.ticks().tps())
                .put("world", loc.getWorld() != null ? loc.getWorld().getName() : "?")
                .put("x", loc.getX()).put("y", loc.getY()).put("z", loc.getZ())
                .toString();
        plugin.evidence().log(player.getUniqueId(), line);

        // Alert only once the check's VL reaches the default alert buffer;
        // verbose mode shows flags regardless.
        int alertBuffer = plugin.getConfig().getInt("alerts.default-alert-buffer", 3);
        // The alert compares the check's own VL, not suspicion. With the default of 3, it fires
        // once this check's VL reaches 3.
        if (postCheckVl >= alertBuffer || plugin.alerts().isVerboseAnyone()) {
            plugin.alerts().alert(player, checkId, detail, postCheckVl, data.suspicion);
            if (plugin.records() != null) plugin.records().bumpAlerts(player.getUniqueId(), data.suspicion);
        }

        // The defaults are 55, 110 and 180. Nothing here checks that they rise in that order.
        double kick = plugin.getConfig().getDouble("suspicion.thresholds.kick", 55);
        double tempban = plugin.getConfig().getDouble("suspicion.thresholds.tempban", 110);
        double ban = plugin.getConfig().getDouble("suspicion.thresholds.ban", 180);

        // Below the kick threshold the detection only goes to the replay buffer.
        if (data.suspicion < kick) {
            if (plugin.replay() != null) plugin.replay().onDetection(player, checkId, detail, false);
            return;
        }

        // Repeat-offense escalation: enough prior kicks raise the punishment to
        // a tempban or ban, and enough prior tempbans raise it to a ban —
        // regardless of how fast this session's suspicion built.
        int susLevel = data.suspicion >= ban ? 3 : (data.suspicion >= tempban ? 2 : 1);
        int priorKicks = plugin.bans().history(player.getUniqueId(), "kick");
        int priorTempbans = plugin.bans().history(player.getUniqueId(), "tempban");
        int tempbanAfterKicks = plugin.getConfig().getInt("punishments.tempban-after-kicks", 2);
        int banAfterKicks = plugin.getConfig().getInt("punishments.ban-after-kicks", 3);
        int banAfterTempbans = plugin.getConfig().getInt("punishments.ban-after-tempbans", 1);
        int histLevel = 1;
        if (priorKicks >= tempbanAfterKicks) histLevel = 2;
        if (priorKicks >= banAfterKicks || priorTempbans >= banAfterTempbans) histLevel = 3;
        int level = Math.max(susLevel, histLevel);

        String reason = "Hacking";
        if (level >= 3) {
            // Without corroboration the ban is downgraded to a tempban.
            if (plugin.getConfig().getBoolean("punish.require-corroboration", true)
                    && !isCorroborated(data, checkId, postCheckVl)) {
                // NaN leaves suspicion unchanged after this punishment. The held-back entry is
                // logged only if the tempban event is not cancelled.
                plugin.punishments().tempban(player, reason, () -> {
                    logHeldBackBan(player, checkId, postCheckVl, data);
                    onPunishmentApproved(data, player, checkId, detail, Double.NaN);
                });
            } else {
                // PunishmentManager may still downgrade this to a tempban when prior punishments
                // are too few. The same callback then runs.
                plugin.punishments().ban(player, reason,
                        () -> onPunishmentApproved(data, player, checkId, detail, Double.NaN));
            }
        } else if (level == 2) {
            // On a temp/kick the player survives, so partially reset the score so
            // they aren't instantly re-punished on the next single flag.
            plugin.punishments().tempban(player, reason,
                    () -> onPunishmentApproved(data, player, checkId, detail, tempban * 0.5));
        } else {
            plugin.punishments().kick(player,
                    () -> onPunishmentApproved(data, player, checkId, detail, kick * 0.5));
        }
    }

    private void onPunishmentApproved(PlayerData data,
                                      Player player,
                                      String checkId,
                                      String detail,
                                      double resetSuspicion) {
        // NaN means keep the current score. The replay buffer is marked punished only once the
        // punishment was approved.
        if (!Double.isNaN(resetSuspicion)) {
            data.suspicion = resetSuspicion;
        }
        if (plugin.replay() != null) {
            plugin.replay().onDetection(player, checkId, detail, true);
        }
    }

    /**
     * Decides whether a would-be automatic ban is corroborated: either the
     * check's VL is high enough or the check is listed as high-confidence, or
     * the player has flagged enough distinct signal families inside a recent
     * window.
     */
    private boolean isCorroborated(PlayerData data, String checkId, double checkVl) {
        FileConfiguration cfg = plugin.getConfig();
        // With the default of 40, a check VL of 40 or more counts as corroboration on its own.
        if (checkVl >= cfg.getDouble("punish.high-confidence-vl", 40)) return true;
        for (String id : cfg.getStringList("punish.high-confidence-checks")) {
            if (id != null && id.equalsIgnoreCase(checkId)) return true;
        }
        int minDistinct = cfg.getInt("punish.min-distinct-checks", 2);
        // The window is given in seconds, so the default 30 becomes 30,000 ms. The current check's
        // family is already inside it, so with the default of 2 one other family flagged within
        // the window is enough.
        long windowMs = cfg.getLong("punish.corroboration-window-seconds", 30) * 1000L;
        long now = System.currentTimeMillis();
        Set<String> families = new HashSet<>();
        for (Map.Entry<String, Long> entry : data.lastFlagTime.entrySet()) {
            if (now - entry.getValue() <= windowMs) {
                families.add(signalFamily(entry.getKey()));
            }
        }
        return families.size() >= minDistinct;
    }

    /**
     * Groups related checks into one signal family, so they do not count as
     * independent corroboration of each other.
     */
    private static String signalFamily(String checkId) {
        // Ids are lowercased here. Ids not listed form a family of their own.
        return switch (checkId.toLowerCase(Locale.ROOT)) {
            case "timer-a", "timer-b" -> "timer";
            case "noswing-a", "badpackets-b" -> "no-swing";
            case "flight-a", "flight-b", "abilities-a" -> "flight";
            case "speed-a", "speed-b" -> "speed";
            case "spider-a", "spider-b" -> "spider";
            case "aimgcd-a", "aim-analyzer" -> "aim-gcd";
            default -> checkId.toLowerCase(Locale.ROOT);
        };
    }

    private void logHeldBackBan(Player player, String checkId, double checkVl, PlayerData data) {
        plugin.evidence().log(player.getUniqueId(), new Json()
                .put("time", System.currentTimeMillis())
                .put("player", player.getName())
                .put("check", checkId)
                .put("detail", "ban held back — insufficient corroboration, tempban issued instead")
                .put("vl", checkVl)
                .put("suspicion", data.suspicion)
                .put("held-back-ban", true)
                .toString());
        plugin.alerts().broadcast("<gold>[Sentinel]</gold> <white>" + player.getName()
                + "</white> <gray>reached the ban threshold but lacked a second opinion — "
                + "issued a tempban instead. Review on the dashboard's Ask Sentinel chat: "
                + "\"explain</gray> <yellow>" + player.getName() + "</yellow><gray>\"</gray>", false);
    }

    /** Add raw suspicion without an associated check. */
    public void addRaw(Player player, String source, double amount) {
        // Unlike violation(), this skips the bypass, runtime, test-mode and shadow checks, fires
        // no event and never punishes. A negative amount lowers suspicion, and only the decay task
        // clamps the score back at 0.
        PlayerData data = plugin.playerData().get(player);
        data.suspicion += amount;
        plugin.evidence().log(player.getUniqueId(), new Json()
                .put("time", System.currentTimeMillis())
                .put("player", player.getName())
                .put("check", source)
                .put("detail", "raw suspicion")
                .put("vl", amount)
                .put("suspicion", data.suspicion)
                .toString());
    }

    /** Periodic decay of suspicion, per-check VL and shadow VL for all tracked players. */
    public void startDecayTask() {
        // every minute
        plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            // This runs every 1200 ticks, starting after the first 1200. At the default 3 per
            // minute, suspicion 55 reaches 0 after 19 runs. Per-check and shadow VL always drop by
            // a fixed 1 per run.
            double decay = plugin.getConfig().getDouble("suspicion.decay-per-minute", 3.0);
            for (PlayerData d : plugin.playerData().all().values()) {
                d.suspicion = Math.max(0, d.suspicion - decay);
                d.checkVl.replaceAll((k, v) -> Math.max(0, v - 1.0));
                d.shadowVl.replaceAll((k, v) -> Math.max(0, v - 1.0));
            }
        }, 20L * 60, 20L * 60);
    }
}
