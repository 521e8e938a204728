/*
 * Builds the server roll-up as a list of colour-tagged text lines, one section after another:
 * detection totals grouped by category and by check, shadow-mode volume, the online players rated
 * ELEVATED or above, the count of players drifting from their own history, mined patterns, a TPS
 * reliability line and a footer. It reads from the plugin's suspicion counters, tick monitor and
 * config, and from the AI engine's correlation, overview, pattern and profile sources. Nothing is
 * cached, so each call recomputes every section from the current state of those sources.
 */
package dev.sentinel.ai;

import dev.sentinel.Sentinel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The server roll-up: what Sentinel detected since the last restart, who stands out, what changed, and
 * whether the server itself was healthy enough to trust the numbers.
 *
 * <p>The reliability line in {@link #build(Sentinel, AiEngine, long)} warns when TPS is below the
 * configured floor, since timing-based detections are then suppressed and the numbers understate
 * reality.</p>
 */
final class DailyIntelligence {

    private DailyIntelligence() {}

    /**
     * The hours argument only appears in the heading text; the counts below are whatever the
     * suspicion tracker holds when this is called.
     */
    static List<String> build(Sentinel plugin, AiEngine ai, long hours) {
        List<String> out = new ArrayList<>();
        out.add("<dark_gray>──────────────────────────────</dark_gray>");
        out.add("<white><bold>Sentinel AI — server intelligence</bold></white> <dark_gray>(last " + hours + "h, since last restart)</dark_gray>");

        // ── Mitigations ──────────────────────────────────────────────────────
        Map<String, Long> flags = plugin.suspicion().flagCounts();
        // The grand total sums every check's count, and the check count comes from the number of
        // map entries, so "check" is pluralised for anything but exactly one.
        long total = flags.values().stream().mapToLong(Long::longValue).sum();
        out.add("<white><bold>Detections:</bold></white> <white>" + total + "</white> <gray>across "
                + flags.size() + " check" + (flags.size() == 1 ? "" : "s") + "</gray>");
        if (!flags.isEmpty()) {
            Map<String, Long> byCat = new LinkedHashMap<>();
            for (Map.Entry<String, Long> e : flags.entrySet()) {
                // Per-check counts are folded into categories; for example, two checks that both
                // resolve to Combat with counts 4 and 2 merge into a single Combat entry of 6.
                byCat.merge(ai.correlation().categoryOf(e.getKey()), e.getValue(), Long::sum);
            }
            // Categories are sorted by descending count, at most five are shown, and they are
            // joined with a grey comma separator.
            String cats = byCat.entrySet().stream().sorted((a, b) -> Long.compare(b.getValue(), a.getValue())).limit(5)
                    .map(e -> "<white>" + e.getKey() + "</white> <yellow>" + e.getValue() + "</yellow>")
                    .reduce((a, b) -> a + "<gray>, </gray>" + b).orElse("");
            out.add("<white><bold>By category:</bold></white> " + cats);

            // Individual checks use the same descending sort as the category line, but only the
            // top three are shown, each with its count.
            String top = flags.entrySet().stream().sorted((a, b) -> Long.compare(b.getValue(), a.getValue())).limit(3)
                    .map(e -> "<white>" + e.getKey() + "</white> <dark_gray>x" + e.getValue() + "</dark_gray>")
                    .reduce((a, b) -> a + "<gray>, </gray>" + b).orElse("none");
            out.add("<white><bold>Most active checks:</bold></white> " + top);
        }

        // ── Shadow-mode (non-enforcing) volume ───────────────────────────────
        Map<String, Long> shadow = plugin.suspicion().shadowFlagCounts();
        if (!shadow.isEmpty()) {
            long shadowTotal = shadow.values().stream().mapToLong(Long::longValue).sum();
            out.add("<white><bold>Shadow (non-enforcing):</bold></white> <gray>" + shadowTotal
                    + " would-be flags across " + shadow.size() + " unproven check"
                    + (shadow.size() == 1 ? "" : "s") + "</gray>");
        }

        // ── Who stands out ───────────────────────────────────────────────────
        List<Map.Entry<String, InvestigationReport>> overview = ai.overview();
        // The filter compares enum ordinals, so it keeps ELEVATED and every Risk level declared
        // after it.
        List<Map.Entry<String, InvestigationReport>> notable = overview.stream()
                .filter(e -> e.getValue().risk.ordinal() >= InvestigationReport.Risk.ELEVATED.ordinal())
                .toList();
        out.add("<white><bold>Players online:</bold></white> <white>" + overview.size()
                + "</white> <gray>· flagged as elevated or above: <white>" + notable.size() + "</white></gray>");
        // At most five notable players are listed, in the order the overview returned them.
        for (Map.Entry<String, InvestigationReport> e : notable.stream().limit(5).toList()) {
            InvestigationReport r = e.getValue();
            out.add("  " + r.risk.colour + "▍ <white>" + e.getKey() + "</white> <dark_gray>("
                    + r.risk.label + ", " + Math.round(r.score) + "%)</dark_gray> <gray>" + Explainer.headline(r) + "</gray>");
        }

        // ── What changed ─────────────────────────────────────────────────────
        int changed = 0;
        // Behaviour changes are counted across every online player, not only the notable ones.
        for (Map.Entry<String, InvestigationReport> e : overview) {
            if (e.getValue().behaviourChange != null) {
                changed++;
            }
        }
        if (changed > 0) {
            out.add("<white><bold>Behaviour changes:</bold></white> <gold>" + changed
                    + "</gold> <gray>player(s) are behaving unlike their own history</gray>");
        }

        // ── Emerging patterns ────────────────────────────────────────────────
        List<PatternMiner.Pattern> patterns = ai.patterns().mine();
        if (!patterns.isEmpty()) {
            out.add("<white><bold>Emerging patterns:</bold></white>");
            // Only the first three mined patterns are printed.
            for (PatternMiner.Pattern p : patterns.stream().limit(3).toList()) {
                out.add("  <gray>•</gray> <gold>" + p.describe() + "</gold>");
            }
            out.add("  <dark_gray>No existing check classifies this. Worth investigating as a possible "
                    + "shared client or an unmodelled technique.</dark_gray>");
        }

        // ── Reliability: was the server healthy? ─────────────────────────────
        double tps = plugin.ticks().tps();
        // This uses the same config key and 17.5 default as ContextAnalyzer's TPS floor, so this
        // line agrees with the discount applied to individual reports.
        if (tps < plugin.getConfig().getDouble("lag-compensation.min-tps", 17.5)) {
            out.add("<white><bold>Server health:</bold></white> <red>TPS " + String.format("%.1f", tps)
                    + "</red> <gray>— timing-based detections are being suppressed and today's numbers "
                    + "understate reality.</gray>");
        } else {
            out.add("<white><bold>Server health:</bold></white> <green>TPS "
                    + String.format("%.1f", tps) + "</green> <gray>— no lag-related distortion.</gray>");
        }

        out.add("<dark_gray>Profiles learned: " + ai.profiles().all().size()
                + " · windows analysed: " + ai.windowsAnalysed() + "</dark_gray>");
        return out;
    }
}
