/*
 * Punishes a player on the server's main thread, with at most one punishment per player waiting at
 * a time. Each public kick, tempban or ban call goes through submit, which reserves the player's
 * UUID in the shared pending set and schedules the matching *Now method. That method asks
 * listeners through allow, runs the caller's approval callback, writes the ban store, evidence,
 * records and Discord entries, then kicks the player with a formatted screen. The history-aware
 * ban path drops to a tempban until the player has enough prior punishments.
 */
package dev.sentinel.core;

import dev.sentinel.Sentinel;
import dev.sentinel.api.event.SentinelPunishmentEvent;
import dev.sentinel.util.Json;
import dev.sentinel.util.Msg;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Executes punishments — all on the main thread.
 *
 * At most one punishment per player is pending at a time. Every path fires a
 * cancellable {@link SentinelPunishmentEvent}.
 */
public class PunishmentManager {

    private final Sentinel plugin;
    /**
     * Concurrent key set, so callers can add a reservation and the scheduled runner can remove it
     * without locking.
     */
    private final Set<UUID> pending = ConcurrentHashMap.newKeySet();

    public PunishmentManager(Sentinel plugin) {
        this.plugin = plugin;
    }

    public void kick(Player p) {
        kick(p, () -> {});
    }

    /**
     * The callback runs only if the event is not cancelled, and it runs before any history or ban
     * bookkeeping.
     */
    void kick(Player p, Runnable onApproved) {
        submit(p, () -> kickNow(p, onApproved));
    }

    public void tempban(Player p, String reason) {
        tempban(p, reason, () -> {});
    }

    void tempban(Player p, String reason, Runnable onApproved) {
        submit(p, () -> tempbanNow(p, reason, onApproved));
    }

    public void ban(Player p, String reason) {
        ban(p, reason, () -> {});
    }

    void ban(Player p, String reason, Runnable onApproved) {
        submit(p, () -> banWithHistoryNow(p, reason, onApproved));
    }

    /** Bans directly, bypassing the prior-punishment requirement. */
    public void banOutright(Player p, String reason) {
        // Calls banNow directly, so the prior-punishment count in banWithHistoryNow never applies.
        submit(p, () -> banNow(p, reason, () -> {}));
    }

    private void submit(Player p, Runnable action) {
        UUID id = p.getUniqueId();
        // A second request while one is pending is dropped silently: a kick and a ban in the same
        // tick leave only the kick.
        if (!pending.add(id)) {
            return;
        }

        // The runner skips the action if the player logged off before the task ran. The finally
        // block frees the reservation even if the action throws.
        Runnable runner = () -> {
            try {
                if (p.isOnline()) {
                    action.run();
                }
            } finally {
                pending.remove(id);
            }
        };
        try {
            // If scheduling throws, the reservation is released first so later punishments for
            // this player are not blocked.
            plugin.getServer().getScheduler().runTask(plugin, runner);
        } catch (RuntimeException registrationFailure) {
            pending.remove(id);
            throw registrationFailure;
        }
    }

    private void kickNow(Player p, Runnable onApproved) {
        if (!allow(p, SentinelPunishmentEvent.Action.KICK, "suspicious activity", 0L)) {
            return;
        }
        // The callback runs before the kick, so callers can reset state while the player is still
        // online.
        runApprovalCallback(onApproved);
        // These history counts are what SuspicionEngine reads for repeat-offense escalation.
        plugin.bans().incrementHistory(p.getUniqueId(), "kick");
        p.kick(Msg.mm(Msg.msgWithBranding("kick-cheating")));
        // The records service is optional, so it is null-checked on every path.
        if (plugin.records() != null) {
            plugin.records().recordPunishment(p.getUniqueId(), p.getName(), "kick",
                    "suspicious activity", null, 0L);
        }
        plugin.discord().send("⚠ **Kick** " + p.getName() + " — suspicious activity");
        broadcast(p.getName() + " was kicked (suspicious activity)");
    }

    private void tempbanNow(Player p, String reason, Runnable onApproved) {
        long hours = plugin.getConfig().getLong("punishments.tempban-hours", 24);
        // With the default of 24 hours, 24 × 3,600,000 = 86,400,000 ms is added to now. The same
        // expiry is passed to the event, the ban store, the records and the ban screen.
        long expires = System.currentTimeMillis() + hours * 3_600_000L;
        if (!allow(p, SentinelPunishmentEvent.Action.TEMPBAN, reason, expires)) {
            return;
        }
        runApprovalCallback(onApproved);
        // One appeal code is shared by the ban record, the evidence log, the records, Discord, the
        // kick screen and the broadcast.
        String code = plugin.bans().newAppealCode();
        plugin.bans().recordBan(p.getUniqueId(), p.getName(), reason + " (temporary, " + hours + "h)",
                code, expires);
        plugin.bans().incrementHistory(p.getUniqueId(), "tempban");
        logPunishment(p, "tempban", reason, code);
        if (plugin.records() != null) {
            plugin.records().recordPunishment(p.getUniqueId(), p.getName(), "tempban",
                    reason + " (" + hours + "h)", code, expires);
        }
        plugin.discord().send("⛔ **Tempban** " + p.getName() + " — " + reason + " ("
                + hours + "h) · appeal " + code);

        // Fills the ban-screen template placeholders, and appends the hours to the shown reason.
        p.kick(Msg.mm(Msg.msg("ban-screen")
                .replace("<banline>", BanStore.banLine(expires))
                .replace("<reason>", reason + " (" + hours + "h)")
                .replace("<code>", code)
                .replace("<time>", BanStore.timeLeft(expires))
                .replace("<appeal>", appealDomain())));

        broadcast(p.getName() + " was temporarily banned — appeal code " + code);
    }

    private void banWithHistoryNow(Player p, String reason, Runnable onApproved) {
        int required = plugin.getConfig().getInt("punishments.min-prior-punishments-for-ban", 1);
        // With the default required count of 1, a player with no prior punishments gets a tempban,
        // using the same callback. The next ban request then finds one prior entry and bans
        // outright.
        if (plugin.bans().totalPriorPunishments(p.getUniqueId()) < required) {
            tempbanNow(p, reason, onApproved);
            return;
        }
        banNow(p, reason, onApproved);
    }

    private void banNow(Player p, String reason, Runnable onApproved) {
        if (!allow(p, SentinelPunishmentEvent.Action.BAN, reason, 0L)) {
            return;
        }
        runApprovalCallback(onApproved);
        String code = plugin.bans().newAppealCode();
        // This permanent path passes 0 as the expiry to the ban store, the records, banLine and
        // timeLeft.
        plugin.bans().recordBan(p.getUniqueId(), p.getName(), reason, code, 0L);
        logPunishment(p, "ban", reason, code);
        if (plugin.records() != null) {
            plugin.records().recordPunishment(p.getUniqueId(), p.getName(), "ban", reason, code, 0L);
        }
        plugin.discord().send("⛔ **Ban** " + p.getName() + " — " + reason + " · appeal " + code);

        p.kick(Msg.mm(Msg.msg("ban-screen")
                .replace("<banline>", BanStore.banLine(0L))
                .replace("<reason>", reason)
                .replace("<code>", code)
                .replace("<time>", BanStore.timeLeft(0L))
                .replace("<appeal>", appealDomain())));

        broadcast(p.getName() + " was banned — appeal code " + code);
    }

    private String appealDomain() {
        return plugin.getConfig().getString("punishments.appeal-domain", "ban-appeals.example");
    }

    /**
     * Runs only after the event is approved, so a cancelled punishment never triggers the caller's
     * callback.
     */
    private void runApprovalCallback(Runnable callback) {
        try {
            callback.run();
        } catch (Throwable error) {
            // A failing callback is logged and never stops the approved punishment.
            plugin.getLogger().warning(
                    "Punishment bookkeeping failed: " + error.getMessage());
        }
    }

    private boolean allow(Player player,
                          SentinelPunishmentEvent.Action action,
                          String reason,
                          long expiresAtEpochMillis) {
        // Bukkit events here are required on the primary thread. submit's runTask is what ensures
        // this.
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException(
                    "Sentinel punishment events must run on the primary thread");
        }
        // Uses getIfPresent so that no player data is created. Suspicion is reported as 0 when no
        // data is loaded.
        PlayerData data = plugin.playerData().getIfPresent(player.getUniqueId());
        double suspicion = data != null ? data.suspicion : 0;
        SentinelPunishmentEvent event = new SentinelPunishmentEvent(
                player, action, reason, suspicion, expiresAtEpochMillis);
        plugin.getServer().getPluginManager().callEvent(event);
        // Any listener can veto the punishment by cancelling the event.
        return !event.isCancelled();
    }

    private void logPunishment(Player p, String type, String reason, String code) {
        // Tagged with check "punishment" so these entries sit beside check violations in the
        // player's evidence log.
        plugin.evidence().log(p.getUniqueId(), new Json()
                .put("time", System.currentTimeMillis())
                .put("player", p.getName())
                .put("check", "punishment")
                .put("detail", type + ": " + reason)
                .put("appeal-code", code)
                .toString());
    }

    private void broadcast(String text) {
        // Broadcasting is on unless punishments.broadcast-punishments is set to false.
        if (plugin.getConfig().getBoolean("punishments.broadcast-punishments", true)) {
            plugin.alerts().broadcast("<red>" + text + "</red>", true);
        }
    }
}
