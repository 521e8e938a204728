/*
 * Builds a chat reply for an admin question as a list of MiniMessage-tagged lines, beginning with
 * the question echoed back. The lowercased question is tested against keyword groups in a fixed
 * order, and the first group that matches produces the rest of the reply. The figures come from
 * AiEngine (per-player investigations, the overview, mined patterns, correlation categories) and
 * from the plugin's TPS, config and suspicion counters. Nothing is stored between calls.
 */
package dev.sentinel.ai;

import dev.sentinel.Sentinel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.entity.Player;

/**
 * Answers administrator questions about the server from data this plugin already
 * gathered. A small keyword classifier routes the question to the handler that can
 * compute an answer, and every figure in the reply comes from a live detector or the
 * profile store. Questions outside the handled intents fall back to listing what the
 * assistant can answer.
 */
public final class AiAssistant {

    private AiAssistant() {
    }

    /**
     * A null question becomes an empty string, which matches no keyword group, so the reply is the
     * echo line followed by the capability list.
     */
    public static List<String> answer(Sentinel plugin, AiEngine ai, String question) {
        String q = question == null ? "" : question.toLowerCase(Locale.ROOT).trim();
        List<String> out = new ArrayList<>();
        out.add("<dark_gray>▸</dark_gray> <white>" + question + "</white>");

        // A "why" question with neither a matching online name nor a punishment word does not
        // return here and falls through to the later groups, so "why is tps low" reaches the lag
        // branch.
        if (contains(q, "why")) {
            // Whichever online player is found first with a name appearing anywhere in the text is
            // chosen, even when that name is only part of a longer word.
            Player target = findNamed(plugin, q);
            if (target != null) {
                out.addAll(ai.investigate(target).render());
                return out;
            }
            if (contains(q, "kick", "ban", "punish")) {
                out.add("<gray>Name the player and I can explain, e.g. <white>/ac ai ask why was Steve flagged</white>. For someone already offline, ask the dashboard's Ask Sentinel chat to explain them — it reads the full stored evidence log.</gray>");
                return out;
            }
        }

        // This group must stay ahead of the category group below, which also matches "most" and
        // would otherwise take "who is most suspicious".
        if (contains(q, "most suspicious", "suspicious player", "who is", "worst",
                "highest risk", "look at", "investigate")) {
            // overview() runs a full investigation for every online player and sorts the results
            // by score, highest first, so the loop below meets the strongest cases first.
            var list = ai.overview();
            if (list.isEmpty()) {
                out.add("<gray>Nobody is online right now.</gray>");
                return out;
            }
            out.add("<white><bold>Highest-risk players online</bold></white>");
            int shown = 0;
            for (var e : list) {
                // LOW entries are skipped (bands need not follow the score order), so when every
                // player is LOW nobody is listed.
                if (e.getValue().risk == InvestigationReport.Risk.LOW) continue;
                out.add("  " + e.getValue().risk.colour + "▍ <white>" + e.getKey()
                        + "</white> <dark_gray>(" + e.getValue().risk.label + ", "
                        + Math.round(e.getValue().score) + "%)</dark_gray> <gray>"
                        + Explainer.headline(e.getValue()) + "</gray>");
                // At most five non-LOW players are listed, because LOW entries never increment
                // shown.
                if (++shown >= 5) break;
            }
            if (shown == 0) out.add("<green>Nobody currently stands out.</green>");
            return out;
        }

        if (contains(q, "lag", "tps", "performance", "latency", "ping")) {
            double tps = plugin.ticks().tps();
            // The floor defaults to 17.5 when unset. With a TPS of 16.9 against that default, the
            // "Yes, plausibly" line is produced.
            double floor = plugin.getConfig().getDouble("lag-compensation.min-tps", 17.5);
            if (tps < floor) {
                out.add("<gold>Yes, plausibly.</gold> <gray>TPS is currently "
                        + String.format("%.1f", tps) + ", below the " + String.format("%.1f", floor)
                        + " floor. Movement and timing checks suspend themselves under that line, and "
                        + "the AI discounts any anomaly recorded during it.</gray>");
            } else {
                out.add("<green>Unlikely.</green> <gray>TPS is " + String.format("%.1f", tps)
                        + ", above the " + String.format("%.1f", floor) + " floor, so lag is not currently "
                        + "suppressing checks or distorting timing.</gray>");
            }
            int laggy = 0;
            for (Player p : plugin.getServer().getOnlinePlayers()) {
                // A player counts only when their ping is strictly above soft-ping, so at the
                // default of 120 a ping of exactly 120 is not counted.
                if (p.getPing() > plugin.getConfig().getInt("lag-compensation.soft-ping", 120)) laggy++;
            }
            if (laggy > 0) {
                out.add("<gray>" + laggy + " online player(s) are above the soft-ping threshold; "
                        + "their detections are held to widened tolerances.</gray>");
            }
            return out;
        }

        // behaviourChange is non-null only when investigate found a long-run drift at or beyond
        // ai.drift-sigma on a mature profile, so unmatured players never appear here.
        if (contains(q, "change", "different", "suddenly", "new behaviour", "new behavior")) {
            var list = new ArrayList<String>();
            for (var e : ai.overview()) {
                if (e.getValue().behaviourChange != null) {
                    list.add("  <gold>•</gold> <white>" + e.getKey() + "</white>"
                            + " <gray>— " + e.getValue().behaviourChange + "</gray>");
                }
            }
            if (list.isEmpty()) {
                out.add("<green>No online player is behaving unlike their own history.</green>");
            } else {
                out.add("<white><bold>Players behaving unlike themselves</bold></white>");
                out.addAll(list);
                out.add("<dark_gray>A change is not guilt — new gear, a different game mode or simple improvement all look like this. It is a prompt to look.</dark_gray>");
            }
            return out;
        }

        if (contains(q, "type", "kind", "category", "common", "increase", "trend", "most")) {
            // Only the live counters are available; they reset on restart.
            Map<String, Long> byCat = new LinkedHashMap<>();
            // Counts from different checks that map to the same category are summed. For example,
            // two checks with 3 and 4 flags in one category show as 7.
            for (var e : plugin.suspicion().flagCounts().entrySet()) {
                byCat.merge(ai.correlation().categoryOf(e.getKey()), e.getValue(), Long::sum);
            }
            if (byCat.isEmpty()) {
                out.add("<gray>No detections recorded since the last restart.</gray>");
                return out;
            }
            out.add("<white><bold>Detections by category</bold></white> <dark_gray>(since restart)</dark_gray>");
            // The sort is by count, highest first. Because the sort is stable, tied categories
            // keep the order they were first seen in the LinkedHashMap.
            byCat.entrySet().stream().sorted((a, b) -> Long.compare(b.getValue(), a.getValue()))
                    .forEach(e -> out.add("  <gray>•</gray> <white>" + e.getKey() + "</white> <yellow>" + e.getValue() + "</yellow>"));
            return out;
        }

        if (contains(q, "pattern", "unknown", "undetected", "emerging", "wave")) {
            // Patterns are mined afresh on every call rather than read from a cache.
            var found = ai.patterns().mine();
            if (found.isEmpty()) {
                out.add("<gray>No shared signature has emerged. This needs several players with mature "
                        + "baselines before it can report anything.</gray>");
            } else {
                for (var p : found) {
                    out.add("  <gold>• " + p.describe() + "</gold>");
                }
            }
            return out;
        }

        if (contains(q, "replay", "footage", "clip", "video")) {
            out.add("<gray>Replay clips are listed with <white>/ac replay <player></white> and exported for the viewer with <white>/ac replay export <id></white>.</gray>");
            return out;
        }

        // This list is reached only when no earlier group returned.
        out.add("<gray>I answer from Sentinel's own live data. Things I understand:</gray>");
        out.add("  <dark_gray>•</dark_gray> <white>why was <player> flagged</white>");
        out.add("  <dark_gray>•</dark_gray> <white>who is most suspicious</white>");
        out.add("  <dark_gray>•</dark_gray> <white>did lag cause any detections</white>");
        out.add("  <dark_gray>•</dark_gray> <white>whose behaviour changed</white>");
        out.add("  <dark_gray>•</dark_gray> <white>what kind of cheating is most common</white>");
        out.add("  <dark_gray>•</dark_gray> <white>any emerging patterns</white>");
        return out;
    }

    /**
     * This is plain substring matching, not whole-word matching, so "type" also matches inside
     * "prototype".
     */
    private static boolean contains(String q, String... needles) {
        for (String n : needles) {
            if (q.contains(n)) return true;
        }
        return false;
    }

    /**
     * Returns null when no online player's name occurs in the text, and the caller then falls back
     * to the punishment-word prompt.
     */
    private static Player findNamed(Sentinel plugin, String q) {
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            if (q.contains(p.getName().toLowerCase(Locale.ROOT))) return p;
        }
        return null;
    }
}
