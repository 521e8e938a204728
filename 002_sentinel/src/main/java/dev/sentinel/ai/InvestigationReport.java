package dev.sentinel.ai;

import dev.sentinel.util.Json;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * The outcome of investigating one player: the weighted findings {@link AiEngine} gathered, the
 * context that argues against them, the resulting risk band and the prose conclusion.
 * {@link #render()} gives the chat version, {@link #toJson()} the dashboard one.
 */
public final class InvestigationReport {

    /**
     * Risk bands, lowest first: {@code ordinal() >= ELEVATED.ordinal()} means "elevated or above".
     * LEARNING (no baseline yet) sorts below everything, since it asserts nothing.
     */
    public enum Risk {
        LEARNING("<gray>", "Learning"),
        LOW("<green>", "Low"),
        GUARDED("<yellow>", "Guarded"),
        ELEVATED("<gold>", "Elevated"),
        HIGH("<red>", "High"),
        CRITICAL("<dark_red>", "Critical");

        /** MiniMessage opening colour tag for this band. */
        public final String colour;
        public final String label;

        Risk(String colour, String label) {
            this.colour = colour;
            this.label = label;
        }
    }

    /** One weighed piece of evidence: what it claims, the measurement behind it, and where it came from. */
    public record Finding(String claim, String evidence, double weight, String source) {}

    public final UUID uuid;
    public final String name;
    public Risk risk = Risk.LOW;
    /** Summed finding weight, clamped to 0..100 by the engine. */
    public double score;
    public int detectionCount;
    public int independentSources;
    public double observedMinutes;
    public String conclusion;
    /** How recent behaviour departs from the player's own history; null when it does not. */
    public String behaviourChange;
    public String replayHint;
    /** Conditions that explain away part of the evidence (lag, teleports, Bedrock input, ...). */
    public final List<String> mitigations = new ArrayList<>();
    public final List<String> concerns = new ArrayList<>();
    public final List<Finding> findings = new ArrayList<>();

    public InvestigationReport(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public void add(String claim, String evidence, double weight, String source) {
        findings.add(new Finding(claim, evidence, weight, source));
    }

    public double rawWeight() {
        double sum = 0;
        for (Finding f : findings) sum += f.weight();
        return sum;
    }

    /** Findings, strongest first. */
    public List<Finding> ranked() {
        List<Finding> out = new ArrayList<>(findings);
        out.sort(Comparator.comparingDouble(Finding::weight).reversed());
        return out;
    }

    /** The report as MiniMessage chat lines. */
    public List<String> render() {
        List<String> out = new ArrayList<>();
        out.add("<dark_gray>──────────────────────────────</dark_gray>");
        out.add("<white><bold>Investigation: " + esc(name) + "</bold></white> <dark_gray>("
                + String.format("%.0f", observedMinutes) + " min observed)</dark_gray>");
        out.add("<gray>Assessment:</gray> " + risk.colour + risk.label + close(risk.colour)
                + " <gray>— " + Explainer.headline(this) + "</gray>");
        out.add("<gray>Score <white>" + Math.round(score) + "%</white> · detections <white>" + detectionCount
                + "</white> · independent sources <white>" + independentSources + "</white></gray>");
        if (!concerns.isEmpty()) {
            out.add("<gray>Concerns:</gray> <white>" + esc(String.join(", ", concerns)) + "</white>");
        }
        List<Finding> ranked = ranked();
        if (!ranked.isEmpty()) {
            out.add("<white><bold>Findings</bold></white>");
            for (Finding f : ranked) {
                out.add("  <gray>•</gray> <white>" + esc(f.claim()) + "</white> <dark_gray>(+"
                        + String.format("%.1f", f.weight()) + ", " + esc(f.source()) + ")</dark_gray>");
                out.add("    <dark_gray>" + esc(f.evidence()) + "</dark_gray>");
            }
        }
        if (behaviourChange != null) {
            out.add("<gold>Behaviour change:</gold> <gray>" + esc(behaviourChange) + "</gray>");
        }
        if (!mitigations.isEmpty()) {
            out.add("<gray>Weighed against:</gray> <white>" + esc(String.join("; ", mitigations)) + "</white>");
        }
        if (conclusion != null) out.add("<gray>" + esc(conclusion) + "</gray>");
        if (replayHint != null) out.add("<gray>Replay:</gray> <yellow>" + esc(replayHint) + "</yellow>");
        return out;
    }

    public String toJson() {
        Json j = new Json()
                .put("uuid", uuid.toString())
                .put("name", name)
                .put("risk", risk.name())
                .put("score", score)
                .put("detectionCount", detectionCount)
                .put("independentSources", independentSources)
                .put("observedMinutes", observedMinutes)
                .put("conclusion", conclusion)
                .put("behaviourChange", behaviourChange)
                .put("replayHint", replayHint);
        StringBuilder fs = new StringBuilder("[");
        for (Finding f : ranked()) {
            if (fs.length() > 1) fs.append(',');
            fs.append(new Json().put("claim", f.claim()).put("evidence", f.evidence())
                    .put("weight", f.weight()).put("source", f.source()));
        }
        j.putRaw("findings", fs.append(']').toString());
        j.putRaw("mitigations", array(mitigations));
        j.putRaw("concerns", array(concerns));
        return j.toString();
    }

    private static String array(List<String> items) {
        StringBuilder sb = new StringBuilder("[");
        for (String s : items) {
            if (sb.length() > 1) sb.append(',');
            sb.append(Json.quote(s));
        }
        return sb.append(']').toString();
    }

    /** "&lt;red&gt;" → "&lt;/red&gt;". */
    private static String close(String openTag) {
        return "</" + openTag.substring(1);
    }

    /** Keeps measured text from being read as MiniMessage tags. */
    private static String esc(String s) {
        return s == null ? "" : s.replace("<", "‹").replace(">", "›");
    }
}
