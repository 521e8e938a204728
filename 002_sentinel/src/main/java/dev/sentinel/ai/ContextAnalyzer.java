package dev.sentinel.ai;

import dev.sentinel.Sentinel;
import dev.sentinel.core.PlayerData;
import dev.sentinel.util.BedrockUtil;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

/**
 * Decides how much to trust a reading right now. Server lag, network latency and server-imposed movement
 * can all produce readings that look like cheating; this collects every such condition that applies to a
 * player and turns it into a discount on the raw suspicion.
 *
 * <p>The deliberate choice here is to <b>down-weight and explain</b>, not to blanket-suppress. A flag that
 * would have been strong during a lag spike should read as "strong, but under conditions that are
 * known-flaky", leaving the operator to decide whether it counts.</p>
 */
public final class ContextAnalyzer {

    private ContextAnalyzer() {}

    /**
     * @param confounders human-readable reasons the evidence may not be trustworthy, empty if it is clean
     * @param discount   multiplier applied to the raw suspicion, {@code 1.0} when fully trustworthy
     */
    public record Context(List<String> confounders, double discount) {

        public boolean clean() {
            return confounders.isEmpty();
        }

        public double adjust(double raw) {
            return raw * discount;
        }
    }

    /**
     * Shared result for "no confounders": an immutable empty list and no discount.
     */
    public static final Context CLEAN = new Context(List.of(), 1.0);

    /** Audits {@code player} right now. Returns {@link #CLEAN} if either argument is {@code null}. */
    public static Context analyze(Sentinel plugin, Player player) {
        if (plugin == null || player == null) {
            return CLEAN;
        }
        List<String> found = new ArrayList<>();
        double discount = 1.0;
        long now = System.currentTimeMillis();

        // ── Server health ────────────────────────────────────────────────────
        // TPS below the floor makes timing-derived readings unreliable.
        double tps = plugin.ticks().tps();
        double minTps = plugin.getConfig().getDouble("lag-compensation.min-tps", 17.5);
        // The tiers are exclusive, so TPS below the floor applies only 0.35, never 0.8 as well. If
        // min-tps is 19 or higher, the mild tier can never fire.
        if (tps < minTps) {
            found.add(String.format("server TPS was %.1f (below the %.1f floor), so timing-derived readings are unreliable", tps, minTps));
            discount *= 0.35;
        } else if (tps < 19.0) {
            found.add(String.format("server TPS was mildly depressed (%.1f)", tps));
            discount *= 0.8;
        }

        // ── Network conditions ───────────────────────────────────────────────
        int ping = player.getPing();
        int softPing = plugin.getConfig().getInt("lag-compensation.soft-ping", 120);
        int hardPing = plugin.getConfig().getInt("lag-compensation.hard-ping", 400);
        // The comparison is strict, so ping exactly at hard-ping falls into the soft tier.
        if (ping > hardPing) {
            found.add("player ping was " + ping + "ms, high enough that packet order and timing cannot be trusted");
            discount *= 0.3;
        } else if (ping > softPing) {
            found.add("player ping was elevated (" + ping + "ms)");
            discount *= 0.75;
        }

        // ── Recent server-imposed movement ───────────────────────────────────
        // These states move the player in ways that originate from the server, not the client.
        PlayerData d = plugin.playerData().get(player);
        if (d != null) {
            // Each condition multiplies in independently, so they compound. For example, a
            // teleport together with knockback gives 0.4 × 0.6 = 0.24.
            if (now - d.lastTeleport < 3_000) {
                found.add("the player had teleported within the last 3 seconds");
                discount *= 0.4;
            }
            if (now - d.lastVelocity < 2_000) {
                found.add("the player was still carrying server-applied knockback");
                discount *= 0.6;
            }
            if (now - d.lastDamageTaken < 2_000) {
                found.add("the player had taken damage moments earlier");
                discount *= 0.8;
            }
            if (now - d.joinTime < 10_000) {
                found.add("the player had only just joined, so movement state was still settling");
                discount *= 0.5;
            }
        }
        if (player.isGliding()) {
            found.add("the player was gliding with an elytra");
            discount *= 0.5;
        }
        if (player.isRiptiding()) {
            found.add("the player was riptiding");
            discount *= 0.4;
        }
        if (player.isInsideVehicle()) {
            found.add("the player was riding a vehicle, whose motion the client drives");
            discount *= 0.5;
        }

        // ── Input modality ───────────────────────────────────────────────────
        // Bedrock/Geyser players use touch or controller input, which produces different aim and movement.
        try {
            // Every discount is paired with a confounder line, so Context.clean() and a discount
            // of 1.0 always agree.
            if (plugin.getConfig().getBoolean("bedrock.enabled", true)
                    && BedrockUtil.isBedrockPlayer(plugin, player)) {
                found.add("the player is on Bedrock via Geyser, where touch/controller input produces "
                        + "genuinely different aim and movement");
                discount *= 0.6;
            }
        } catch (Throwable ignored) {
            // Best-effort: a failed Bedrock lookup simply means no modality discount.
        }

        // Floor the discount so even the worst conditions never erase a signal entirely.
        return new Context(found, Math.max(0.05, discount));
    }
}
