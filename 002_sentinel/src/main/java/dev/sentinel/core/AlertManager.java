package dev.sentinel.core;

import dev.sentinel.Sentinel;
import dev.sentinel.api.event.SentinelAlertEvent;
import dev.sentinel.util.CheckDescriptions;
import dev.sentinel.util.Msg;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Owns staff alert delivery: per-player alert/verbose toggles and the alert
 * line builder.
 *
 * <p>Every delivered alert is also announced as a {@link SentinelAlertEvent}
 * (fired once, before any recipient check), so addons observe the same stream
 * staff see.
 */
public class AlertManager {

    private final Sentinel plugin;
    /**
     * Opt-out set: staff not listed here receive alerts, so a staff member with no stored state
     * defaults to alerts on.
     */
    private final Set<UUID> alertsOff = new HashSet<>(); // opted out of alerts
    private final Set<UUID> verbose = new HashSet<>();   // opted in to verbose output

    public AlertManager(Sentinel plugin) {
        this.plugin = plugin;
    }

    /** @return true if alerts are now ON */
    public boolean toggleAlerts(Player staff) {
        // A successful remove means they were opted out and are now back on.
        if (alertsOff.remove(staff.getUniqueId())) return true;
        alertsOff.add(staff.getUniqueId());
        return false;
    }

    /** @return true if verbose is now ON */
    public boolean toggleVerbose(Player staff) {
        if (verbose.remove(staff.getUniqueId())) return false;
        verbose.add(staff.getUniqueId());
        return true;
    }

    public boolean isVerboseAnyone() {
        return !verbose.isEmpty();
    }

    /** Staff alert for a failed check. */
    public void alert(Player suspect, String checkId, String detail, double checkVl, double suspicion) {
        // Calls from other threads re-run themselves on the server thread, so events and player
        // messages are only touched there.
        if (!Bukkit.isPrimaryThread()) {
            plugin.getServer().getScheduler().runTask(plugin,
                    () -> alert(suspect, checkId, detail, checkVl, suspicion));
            return;
        }
        // Scores are rounded to whole numbers, so 4.6 prints as "x5"; ping is read when the line
        // is built.
        String msg = "<white>" + suspect.getName() + "</white> <gray>failed</gray> "
                + hoverName(checkId, "yellow")
                + " <dark_gray>(x" + String.format("%.0f", checkVl) + ", score "
                + String.format("%.0f", suspicion) + ", " + suspect.getPing() + "ms)</dark_gray>"
                + "<newline><dark_gray>  ↳ " + detail + "</dark_gray>";
        dispatch(new SentinelAlertEvent(suspect, SentinelAlertEvent.Kind.VIOLATION,
                checkId, detail, checkVl, suspicion, msg, false));
    }

    /** Shadow-mode alert: logged + shown to staff, but explicitly marked as no action taken. */
    public void shadowAlert(Player suspect, String checkId, String detail, double checkVl) {
        if (!Bukkit.isPrimaryThread()) {
            plugin.getServer().getScheduler().runTask(plugin,
                    () -> shadowAlert(suspect, checkId, detail, checkVl));
            return;
        }
        String msg = "<dark_gray>[shadow]</dark_gray> <white>" + suspect.getName() + "</white> "
                + "<gray>would fail</gray> " + hoverName(checkId, "yellow")
                + " <dark_gray>(x" + String.format("%.0f", checkVl) + ", no action taken)</dark_gray>"
                + "<newline><dark_gray>  ↳ " + detail + "</dark_gray>";
        dispatch(new SentinelAlertEvent(suspect, SentinelAlertEvent.Kind.SHADOW,
                checkId, detail, checkVl, null, msg, false));
    }

    /** Test-mode alert: the check fired but no action is taken. */
    public void testAlert(Player suspect, String checkId, String detail, double checkVl) {
        if (!Bukkit.isPrimaryThread()) {
            plugin.getServer().getScheduler().runTask(plugin,
                    () -> testAlert(suspect, checkId, detail, checkVl));
            return;
        }
        String msg = "<dark_gray>[test]</dark_gray> <white>" + suspect.getName() + "</white> "
                + "<gray>would fail</gray> " + hoverName(checkId, "aqua")
                + " <dark_gray>(x" + String.format("%.0f", checkVl) + ", test mode — no action)</dark_gray>"
                + "<newline><dark_gray>  ↳ " + detail + "</dark_gray>";
        dispatch(new SentinelAlertEvent(suspect, SentinelAlertEvent.Kind.TEST,
                checkId, detail, checkVl, null, msg, false));
    }

    /** Wraps a check id in a hover tooltip showing its description,
     *  falling back to a plain colored id when no description is known. */
    private static String hoverName(String checkId, String colour) {
        String desc = CheckDescriptions.get(checkId);
        if (desc == null) return "<" + colour + ">" + checkId + "</" + colour + ">";
        // Backslashes must be escaped before quotes, or the quote escapes would get doubled; a"b
        // becomes a\"b. With no angle brackets left inside, the console regex also strips the
        // whole hover tag as one match.
        String safe = desc.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("<", "(").replace(">", ")"); // keep MiniMessage from parsing the tooltip itself
        return "<hover:show_text:\"" + safe + "\"><" + colour + ">" + checkId + "</" + colour + "></hover>";
    }

    /** Generic staff broadcast. Runs on the main thread. */
    public void broadcast(String miniMessage, boolean everyoneWithPerm) {
        if (!Bukkit.isPrimaryThread()) {
            plugin.getServer().getScheduler().runTask(plugin,
                    () -> broadcast(miniMessage, everyoneWithPerm));
            return;
        }
        // The notification text doubles as the detail and the displayed line; with no suspect,
        // there are no score or level values.
        dispatch(new SentinelAlertEvent(null, SentinelAlertEvent.Kind.NOTIFICATION,
                "notification", miniMessage, null, null, miniMessage, everyoneWithPerm));
    }

    private void dispatch(SentinelAlertEvent event) {
        // The event fires once, before any recipient filter, even if no staff are online.
        plugin.getServer().getPluginManager().callEvent(event);
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            if (!p.hasPermission("sentinel.alerts")) continue;
            // Only broadcasts flagged to ignore opt-out reach staff who turned alerts off; the
            // sentinel.alerts permission is always required.
            if (!event.isIgnoringAlertOptOut() && alertsOff.contains(p.getUniqueId())) continue;
            Msg.send(p, event.getMiniMessage());
        }
        // Also logged to the console, with MiniMessage tags stripped.
        plugin.getLogger().info(event.getMiniMessage().replaceAll("<[^>]*>", ""));
    }
}
