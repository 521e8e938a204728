package dev.sentinel.ai;

import dev.sentinel.Sentinel;
import dev.sentinel.replay.ReplayRecorder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Owns the intelligence layer and its sampling cadence.
 *
 * <p>Every {@code sample-interval-seconds} the most recent replay window of each online
 * player is reduced to {@link BehaviorFeatures} and folded into that player's profile.
 * Everything else on this class is a read-out over the data that accumulates there.
 */
public final class AiEngine {

    private final Sentinel plugin;
    private final ProfileStore profiles;
    private final CorrelationEngine correlation;
    private final PatternMiner patterns;
    private BukkitTask sampler;
    private BukkitTask saver;

    /**
     * Counts windows folded into profiles since this engine was created; it is not persisted.
     */
    private long windowsAnalysed;

    public AiEngine(Sentinel plugin) {
        this.plugin = plugin;
        this.profiles = new ProfileStore(plugin);
        this.correlation = new CorrelationEngine(plugin);
        this.patterns = new PatternMiner(plugin, profiles);
    }

    public ProfileStore profiles() {
        return profiles;
    }

    public CorrelationEngine correlation() {
        return correlation;
    }

    public PatternMiner patterns() {
        return patterns;
    }

    public long windowsAnalysed() {
        return windowsAnalysed;
    }

    /** True if the layer is switched on in config. */
    public boolean enabled() {
        // Read on every call, so a config reload takes effect without restarting the layer.
        return plugin.getConfig().getBoolean("ai.enabled", true);
    }

    public void enable() {
        if (!enabled()) {
            plugin.getLogger().info("[ai] Intelligence layer disabled in config.");
            return;
        }
        profiles.load();
        // Apply retention once per start. The default is 90 days; set
        // ai.profile-retention-days to 0 to keep profiles indefinitely.
        long retainDays = plugin.getConfig().getLong("ai.profile-retention-days", 90L);
        if (retainDays > 0) {
            // The multiplication is done in long, e.g. 90 days × 86,400,000 ms = 7,776,000,000 ms,
            // which is too large for an int.
            int purged = profiles.purgeOlderThan(System.currentTimeMillis() - retainDays * 86_400_000L);
            if (purged > 0) plugin.getLogger().info("[ai] Retired " + purged + " stale profile(s).");
        }
        // Clamped to at least 2 s. At 20 ticks per second the default of 10 s gives a 200-tick
        // period; sampling starts after 300 ticks (15 s), and saving starts after 60 s and then
        // runs every 6000 ticks (5 min).
        long interval = Math.max(2L, plugin.getConfig().getLong("ai.sample-interval-seconds", 10L));
        // Entry points run on the main thread; only the analysis below is asynchronous.
        sampler = plugin.getServer().getScheduler().runTaskTimer(plugin, this::sampleOnline,
                20L * 15, 20L * interval);
        // Persist asynchronously so a large profile set never stalls the tick.
        saver = plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, profiles::save,
                20L * 60, 20L * 60 * 5);
        plugin.getLogger().info("[ai] Intelligence layer active (local inference, advisory only).");
    }

    public void disable() {
        if (sampler != null) sampler.cancel();
        if (saver != null) saver.cancel();
        // The periodic saver is already cancelled, so this synchronous save is the last write;
        // marking dirty first ties it to the same flag the sampler sets.
        profiles.markDirty();
        profiles.save();
    }

    /** Reduce each online player's latest replay window into the statistical model. */
    private void sampleOnline() {
        // Without a replay recorder there are no windows, so nothing is sampled.
        if (!enabled() || plugin.replay() == null) return;
        int minTicks = plugin.getConfig().getInt("ai.min-window-ticks", 40);
        // Snapshot on the main thread (player and Bukkit state must not be touched async),
        // then compute features off-thread.
        List<Pending> batch = new ArrayList<>();
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            // Players with the bypass permission are never profiled.
            if (p.hasPermission("sentinel.bypass")) continue;
            var window = plugin.replay().samplesFor(p.getUniqueId());
            // Short windows are dropped here on the main thread, so they are never handed to the
            // async task.
            if (window.size() < minTicks) continue;
            batch.add(new Pending(p.getUniqueId(), p.getName(), window));
        }
        if (batch.isEmpty()) return;

        // Each analysed window is credited as one sampling interval of observed time, clamped as
        // in enable().
        double windowSeconds = Math.max(2L, plugin.getConfig().getLong("ai.sample-interval-seconds", 10L));
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            for (Pending pending : batch) {
                var f = BehaviorFeatures.from(pending.window());
                // from() returns EMPTY for fewer than three samples, and EMPTY fails this check
                // for any positive minimum.
                if (!f.usable(minTicks)) continue;
                var profile = profiles.get(pending.uuid(), pending.name());
                profile.observe(f, windowSeconds);
                windowsAnalysed++;
            }
            // Marked once per batch so the next periodic save writes the new observations.
            profiles.markDirty();
        });
    }

    private record Pending(UUID uuid, String name,
                           List<ReplayRecorder.Sample> window) {}

    // === Hooks from the detection engine ===

    public void onDetection(UUID uuid, String checkId, String detail, double vl) {
        if (!enabled()) return;
        // Detections that arrive while the layer is disabled are dropped, not queued.
        correlation.record(uuid, checkId, detail, vl);
    }

    public void onQuit(UUID uuid) {
        // Correlation state ends with the session; the long-term profile is kept and marked for
        // saving.
        correlation.forget(uuid);
        profiles.markDirty();
    }

    // === Investigation ===

    /**
     * Produce a complete investigation for one player. Nothing here accuses — it gathers
     * recent-window evidence, weighs it against the player's own history and population
     * norms, subtracts what the context explains, and returns a consolidated opinion.
     */
    public InvestigationReport investigate(Player p) {
        var report = new InvestigationReport(p.getUniqueId(), p.getName());
        // A disabled report carries only this conclusion; nothing is scored or banded.
        if (!enabled()) {
            report.conclusion = "The intelligence layer is disabled in config (ai.enabled).";
            return report;
        }
        var profile = profiles.get(p.getUniqueId(), p.getName());
        report.observedMinutes = profile.observedMinutes;

        // Independent signals already present in the engine.
        report.detectionCount = correlation.detections(p.getUniqueId()).size();

        // Context first — it discounts everything that follows.
        double minMinutes = plugin.getConfig().getDouble("ai.baseline-minutes", 20.0);
        // Context is computed before any evidence because every weight below is passed through
        // ctx.adjust.
        var ctx = ContextAnalyzer.analyze(plugin, p);
        report.mitigations.addAll(ctx.confounders());

        var inc = correlation.strongest(p.getUniqueId());
        if (inc != null) {
            report.independentSources = inc.independentSources();
            for (String c : inc.categories()) {
                report.concerns.add(c.toLowerCase(Locale.ROOT) + " behaviour");
            }
            // Strength is weighted 2.2× with a cap of 45 before context; e.g. strength 15 gives
            // 33, and strength 25 gives 55, which is capped to 45.
            double w = ctx.adjust(Math.min(45.0, inc.strength() * 2.2));
            report.add(inc.detections().size() + " detections formed a single episode",
                    inc.independentSources() + " independent measurement "
                            + (inc.independentSources() == 1 ? "family" : "families") + " ("
                            + String.join(", ", inc.categories()) + ") disagreed with the same "
                            + Math.round(inc.spanMillis() / 1000.0) + "s of play, across checks: "
                            + String.join(", ", inc.checks()),
                    w, "correlation");
        }

        if (profile.mature(minMinutes)) {
            // Compare the current window against this player's own learned normal.
            var now = currentFeatures(p);
            // Uses the same minimum and default as the sampler, so a live window is judged by the
            // same rule as stored ones.
            if (now.usable(plugin.getConfig().getInt("ai.min-window-ticks", 40))) {
                selfComparison(report, profile, now, ctx);
            }
            // Long-run drift: has character changed since the profile matured?
            var drift = profile.driftReport();
            double driftGate = plugin.getConfig().getDouble("ai.drift-sigma", 2.5);
            // The sign is ignored, so a drift in either direction past the gate counts; it
            // contributes a base weight of 12.
            if (drift != null && Math.abs(drift.sigma()) >= driftGate) {
                report.behaviourChange = String.format(
                        "%s shifted %.1fσ from this player's long-run norm (%.3f → %.3f)",
                        pretty(drift.metric()), Math.abs(drift.sigma()), drift.baseline(), drift.recent());
                report.add("Recent behaviour differs from this player's own history",
                        report.behaviourChange + ", measured over "
                                + String.format("%.0f", profile.observedMinutes) + " minutes of observation",
                        ctx.adjust(12.0), "behaviour-drift");
            }
        } else {
            // An immature profile skips self-comparison and drift, and population comparison also
            // returns early for it.
            report.risk = InvestigationReport.Risk.LEARNING;
        }

        // Compare against the rest of the server too.
        populationComparison(report, p, profile, minMinutes, ctx);

        // Score: the summed evidence weight, clamped to 0..100.
        report.score = Math.max(0.0, Math.min(100.0, report.rawWeight()));
        // LEARNING is set only for an immature profile, so this bands exactly the mature ones; an
        // immature profile stays LEARNING whatever its score.
        if (report.risk != InvestigationReport.Risk.LEARNING || profile.mature(minMinutes)) {
            report.risk = band(report.score, report.independentSources);
        }

        // Synthesize.
        report.conclusion = Explainer.conclude(report, inc, ctx);
        // A replay hint is offered only when there are detections to look at.
        if (report.detectionCount > 0) {
            report.replayHint = "/ac replay " + p.getName();
        }
        return report;
    }

    /** Same feature extraction the sampler uses, run on the player's current window. */
    private BehaviorFeatures currentFeatures(Player p) {
        if (plugin.replay() == null) return BehaviorFeatures.EMPTY;
        return BehaviorFeatures.from(plugin.replay().samplesFor(p.getUniqueId()));
    }

    /** The current window against this player's own running baseline, metric by metric. */
    private void selfComparison(InvestigationReport r, BehaviorProfile profile, BehaviorFeatures now,
                                ContextAnalyzer.Context ctx) {
        double gate = plugin.getConfig().getDouble("ai.anomaly-sigma", 3.0);
        long minSamples = plugin.getConfig().getLong("ai.min-metric-samples", 25L);
        // Smaller = more regular = more robot. Low CV is the interesting direction.
        check(r, ctx, profile, "attack_cv", now.attackIntervalCv(), gate, minSamples,
                "Attack timing is more regular than this player's norm", "click-interval variation", true);
        check(r, ctx, profile, "pre_attack_snap", now.preAttackSnap(), gate, minSamples,
                "Aim moves further immediately before landing hits than usual", "pre-attack rotation", false);
        check(r, ctx, profile, "yaw_jitter", now.yawDeltaStdDev(), gate, minSamples,
                "Rotation jitter departs from this player's norm", "yaw jitter", false);
        check(r, ctx, profile, "speed", now.hSpeedMean(), gate, minSamples,
                "Movement speed departs from this player's norm", "horizontal speed", false);
    }

    private void check(InvestigationReport r, ContextAnalyzer.Context ctx, BehaviorProfile profile,
                       String metric, double value, double gate, long minSamples, String claim,
                       String label, boolean lowerIsSuspicious) {
        // A negative value is the -1 that BehaviorFeatures returns when it has too few data
        // points.
        if (value < 0) return;
        RunningStat stat = profile.metrics().get(metric);
        if (stat == null) return;
        double z = stat.zScore(value, minSamples);
        // A z-score of exactly zero is never treated as evidence, whatever the gate.
        if (z == 0.0) return;
        // With the default gate of 3, attack_cv at −3.2σ is flagged but +3.2σ is not; speed is
        // flagged at either sign.
        boolean interesting = lowerIsSuspicious ? z <= -gate : Math.abs(z) >= gate;
        if (!interesting) return;
        // 4 weight per sigma, capped at 20: 3.5σ gives 14, and 5σ or more gives 20.
        r.add(claim,
                String.format("%s measured %.4f against a personal baseline of %.4f (%.1fσ over %d samples)",
                        label, value, stat.mean(), z, stat.count()),
                ctx.adjust(Math.min(20.0, Math.abs(z) * 4.0)), metric);
    }

    /**
     * Where this player sits among everyone else's profiles, weighted lower than the
     * comparison against the player's own baseline.
     */
    private void populationComparison(InvestigationReport r, Player p, BehaviorProfile profile,
                                      double minMinutes, ContextAnalyzer.Context ctx) {
        int peers = profiles.matureCount(minMinutes);
        int needed = plugin.getConfig().getInt("ai.min-population", 8);
        // Needs at least ai.min-population mature profiles (8 by default) and a mature profile for
        // this player.
        if (peers < needed || !profile.mature(minMinutes)) return;
        double gate = plugin.getConfig().getDouble("ai.population-sigma", 3.0);
        for (String metric : List.of("attack_cv", "pre_attack_snap", "rot_quantum")) {
            RunningStat mine = profile.metrics().get(metric);
            // The player's own metric needs 10 samples, and the population z-score below requires
            // 5.
            if (mine == null || mine.count() < 10) continue;
            RunningStat pop = profiles.population(metric, minMinutes);
            double z = pop.zScore(mine.mean(), 5);
            if (Math.abs(z) < gate) continue;
            // 3 weight per sigma, capped at 15, so at the default gate of 3 a finding adds at
            // least 9 before context.
            r.add("Sits outside the range of everyone else on this server",
                    String.format("%s averages %.4f versus a server norm of %.4f across %d players (%.1fσ)",
                            pretty(metric), mine.mean(), pop.mean(), peers, z),
                    ctx.adjust(Math.min(15.0, Math.abs(z) * 3.0)), "population/" + metric);
        }
    }

    /**
     * E.g. score 80 with 2 sources is HIGH, not CRITICAL; score 60 with 1 source is ELEVATED.
     */
    private InvestigationReport.Risk band(double score, int sources) {
        // The top bands also require several independent sources.
        if (score >= 70 && sources >= 3) return InvestigationReport.Risk.CRITICAL;
        if (score >= 50 && sources >= 2) return InvestigationReport.Risk.HIGH;
        if (score >= 30) return InvestigationReport.Risk.ELEVATED;
        if (score >= 12) return InvestigationReport.Risk.GUARDED;
        return InvestigationReport.Risk.LOW;
    }

    static String pretty(String metric) {
        if (metric == null) return "metric";
        return switch (metric) {
            case "attack_cv" -> "attack-timing variation";
            case "attack_interval" -> "attack interval";
            case "pre_attack_snap" -> "pre-attack aim movement";
            case "yaw_jitter" -> "yaw jitter";
            case "pitch_jitter" -> "pitch jitter";
            case "rot_quantum" -> "rotation quantisation";
            case "speed" -> "movement speed";
            // Names not listed here are shown with underscores replaced by spaces.
            default -> metric.replace('_', ' ');
        };
    }

    // === Read-outs ===

    /** The server-wide daily intelligence digest (see {@link DailyIntelligence}). */
    public List<String> dailySummary(long trailingHours) {
        return DailyIntelligence.build(plugin, this, trailingHours);
    }

    public String exportJson() {
        StringBuilder sb = new StringBuilder("{\"generated\":");
        sb.append(System.currentTimeMillis());
        sb.append(",\"windowsAnalysed\":").append(windowsAnalysed);
        sb.append(",\"profiles\":").append(profiles.all().size());
        sb.append(",\"players\":[");
        boolean first = true;
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            if (!first) sb.append(',');
            // A full investigation runs for every online player, so an export costs as much as an
            // overview.
            sb.append(investigate(p).toJson());
            first = false;
        }
        sb.append("],\"patterns\":[");
        var found = patterns.mine();
        for (int i = 0; i < found.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(found.get(i).toJson());
        }
        sb.append("]}");
        return sb.toString();
    }

    /** Brief investigations of every online player, highest risk first. */
    public List<Map.Entry<String, InvestigationReport>> overview() {
        List<Map.Entry<String, InvestigationReport>> out = new ArrayList<>();
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            out.add(Map.entry(p.getName(), investigate(p)));
        }
        // Sorted by score, highest first; risk bands need not follow the same order, because they
        // also depend on source count.
        out.sort((a, b) -> Double.compare(b.getValue().score, a.getValue().score));
        return out;
    }
}
