/*
 * Turns a report into operator-facing prose. conclude builds a paragraph in a fixed order: an
 * early exit for LEARNING, another for a report with no findings, then a corroboration sentence
 * chosen by the number of independent sources, the strongest finding, any behaviour change, the
 * contextual confounders and finally a recommendation keyed on risk. headline gives the short
 * phrase used for each player on the overview screen.
 */
package dev.sentinel.ai;

import java.util.List;
import java.util.Locale;

/**
 * Turns an {@link InvestigationReport} into language an operator can act on, without overstating it: a
 * report whose detections come from a single measurement family is phrased as a lead rather than a case.
 *
 * <p>No natural-language model is involved; every sentence below is assembled from fixed fragments and
 * values the deterministic pipeline actually measured.</p>
 */
final class Explainer {

    private Explainer() {}

    /** A prose conclusion for a full report. */
    static String conclude(InvestigationReport r, CorrelationEngine.Incident inc, ContextAnalyzer.Context ctx) {
        // LEARNING returns before the incident or context is used, so neither has any effect on a
        // learning report.
        if (r.risk == InvestigationReport.Risk.LEARNING) {
            return "Not enough observed play to compare this player against their own baseline. "
                    + "Sentinel is still learning what normal looks like for them; detections are still "
                    + "recorded and enforced by the ordinary checks.";
        }
        StringBuilder sb = new StringBuilder();

        // With no findings the method ends here, mentioning the detection count only when it is
        // non-zero.
        if (r.findings.isEmpty()) {
            sb.append("Nothing in this player's recent behaviour stood out. ");
            if (r.detectionCount > 0) {
                sb.append("The ").append(r.detectionCount).append(" recorded detection(s) did not form a coherent pattern, ");
                sb.append("which is typical of isolated false positives or ordinary edge cases. ");
            }
            return sb.append("No investigation is suggested.").toString();
        }

        // The joining sentence: how much independent corroboration exists.
        if (inc != null && r.independentSources >= 3) {
            // The span is rounded to whole seconds; for example, an incident lasting 4600 ms reads
            // as "5 seconds".
            sb.append("The evidence is mutually corroborating: ").append(r.independentSources)
                    .append(" independent measurement families flagged the same ")
                    .append(Math.round(inc.spanMillis() / 1000.0)).append(" seconds of play. ")
                    .append("That combination is difficult to produce by accident. ");
        } else if (inc != null && r.independentSources == 2) {
            sb.append("Two independent measurement families agree on the same episode, ")
                    .append("which is meaningful but short of conclusive on its own. ");
        } else if (inc != null) {
            // This branch is reached with fewer than two independent sources while an incident
            // exists; when the incident is null, no corroboration sentence is written at all.
            sb.append("The detections all come from a single measurement family (")
                    .append(String.join(", ", inc.categories()))
                    .append("), so this is a lead rather than a case — ")
                    .append("one subsystem disagreeing with itself repeatedly is exactly what a ")
                    .append("mistuned check also looks like. ");
        }

        // What drove it.
        List<InvestigationReport.Finding> ranked = r.ranked();
        if (!ranked.isEmpty()) {
            // The first entry of ranked() is the one reported as the strongest signal.
            InvestigationReport.Finding top = ranked.get(0);
            // The claim is lower-cased at its first letter so that it reads correctly in the
            // middle of a sentence.
            sb.append("Strongest signal: ").append(lowerFirst(top.claim())).append(" (")
                    .append(top.evidence()).append("). ");
        }

        if (r.behaviourChange != null) {
            sb.append("This is a departure from how the player previously behaved, ")
                    .append("which is worth more than the same reading from a first-time visitor. ");
        }

        // Name what argues against the case.
        if (!ctx.clean()) {
            sb.append("Weighed against this: ").append(String.join("; ", ctx.confounders()))
                    .append(". Sentinel reduced its assessment accordingly");
            // The "substantially" clause appears at a discount of 0.5 or lower; for example, a
            // recent teleport alone gives 0.4 and triggers it, while elevated ping alone gives
            // 0.75 and does not.
            if (ctx.discount() <= 0.5) {
                sb.append(" — substantially, because these conditions can produce the same readings");
            }
            sb.append(". ");
        }

        sb.append(recommendation(r));
        return sb.toString();
    }

    private static String recommendation(InvestigationReport r) {
        // LOW, and any other level without its own case, falls through to the default.
        return switch (r.risk) {
            case CRITICAL -> "Recommended action: review the replay and act if it confirms what the "
                    + "measurements describe. The ordinary checks will have already applied any "
                    + "punishment their own thresholds warranted.";
            case HIGH -> "Recommended action: watch this player and review the replay before acting.";
            case ELEVATED -> "Recommended action: keep this player under observation; the evidence is "
                    + "suggestive but not yet strong enough to justify action on its own.";
            case GUARDED -> "Recommended action: none for now — logged so a pattern can emerge if the "
                    + "behaviour repeats.";
            default -> "No action suggested.";
        };
    }

    private static String lowerFirst(String s) {
        // A null or empty claim yields an empty string.
        return s == null || s.isEmpty() ? "" : Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    /** One line for the overview screen — short enough to scan across every online player. */
    static String headline(InvestigationReport r) {
        // Because this switch expression has no default, it compiles only while these six cases
        // cover every Risk constant, so a new level must be added here as well.
        String base = switch (r.risk) {
            case CRITICAL -> "strongly corroborated anomalies";
            case HIGH -> "multiple agreeing anomalies";
            case ELEVATED -> "notable anomalies";
            case GUARDED -> "minor anomalies";
            case LOW -> "nothing notable";
            case LEARNING -> "still building a baseline";
        };
        // The source count is appended for any non-LEARNING risk with at least one source; for
        // example, a single source reads "across 1 source".
        if (r.independentSources > 0 && r.risk != InvestigationReport.Risk.LEARNING) {
            base += " across " + r.independentSources + " source" + (r.independentSources == 1 ? "" : "s");
        }
        return base.toLowerCase(Locale.ROOT);
    }
}
