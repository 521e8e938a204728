/*
 * Keeps a fixed, ordered list of named sources, each paired with a version label and a short note
 * on what it contributed, and returns that same list to every caller.
 */
package dev.sentinel.util;

import java.util.List;

public final class IntegrationReport {
    /**
     * Each field is a free-form string, and version may hold several labels, as the
     * slash-separated pair in one entry shows.
     */
    public record Source(String name, String version, String contribution) {}

    private static final List<Source> SOURCES = List.of(
            new Source("Sentinel", "2.4.0", "base plugin, confidence scoring, evidence and moderation"),
            new Source("GrimAC", "2.3.74", "primary prediction/packet design reference and single-setback policy"),
            new Source("NoCheatPlus", "3.16.0-RC", "rolling state, decay, action-pipeline and cross-signal ideas"),
            new Source("Themis", "0.17.7", "Bedrock-aware thresholds and cancellable integration events"),
            new Source("AntiFly", "1.1.0", "vehicle, hover, elytra and diagnostic state windows"),
            new Source("AntiAura-ESP", "0.3.1", "per-viewer entity concealment and conservative reveal rules"),
            new Source("RaycastedAntiESP", "0.6.0/0.9.0", "visibility hysteresis, ray budgets and multi-point occlusion"),
            new Source("CrystalzPvP Anticheat", "1.0", "staff history, audit workflow, webhooks and appeal tooling"),
            new Source("UBAntiCheat", "1.0", "check taxonomy, bounded buffers and centralized decay concepts"));

    private IntegrationReport() {}
    /**
     * Returns the shared list itself. List.of makes it unmodifiable and free of nulls, and it
     * keeps declaration order.
     */
    public static List<Source> sources() { return SOURCES; }
}
