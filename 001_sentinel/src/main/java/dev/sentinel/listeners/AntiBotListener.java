package dev.sentinel.listeners;

import dev.sentinel.SentinelAI;
import dev.sentinel.antibot.AntiBotManager;
import dev.sentinel.utils.ColorUtil;
import dev.sentinel.utils.Log;

import java.net.InetAddress;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Screens logins before join, sends the captcha after join, and takes captcha answers out of chat.
 */
public class AntiBotListener implements Listener {

    private final SentinelAI plugin;
    private final AntiBotManager antiBot;
    private final java.util.Set<java.util.UUID> captchaRequired = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public AntiBotListener(SentinelAI plugin) {
        this.plugin = plugin;
        this.antiBot = plugin.getAntiBotManager();
    }

    /**
     * Intercept every login attempt before the player joins.
     * Priority is LOWEST so we run before other plugins that may also kick.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        InetAddress addr = event.getAddress();
        // A null address becomes the literal "unknown", so all such logins are checked under the
        // same IP string.
        String ip = addr != null ? addr.getHostAddress() : "unknown";
        String name = event.getName();

        AntiBotManager.JoinResult result = antiBot.checkConnection(
                name, ip, event.getUniqueId());

        // Only the four refusals below disallow the login; CAPTCHA_REQUIRED and any other result
        // leave it allowed.
        switch (result) {
            case BLACKLISTED:
                // Only a blacklist hit uses KICK_BANNED. Every other refusal uses KICK_OTHER.
                event.disallow(
                        AsyncPlayerPreLoginEvent.Result.KICK_BANNED,
                        ColorUtil.c("&c&lSentinelAI\n\n&fYour connection has been blocked.\n&7Reason: IP Blacklisted"));
                Log.debug("AntiBot: blocked blacklisted — " + ip + " / " + name);
                break;

            case RATE_LIMITED:
                event.disallow(
                        AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                        ColorUtil.c("&c&lSentinelAI\n\n&fToo many connections from your IP.\n&7Please wait and try again."));
                Log.debug("AntiBot: rate limited — " + ip + " / " + name);
                break;

            case BOT_NAME:
                event.disallow(
                        AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                        ColorUtil.c("&c&lSentinelAI\n\n&fYour username was flagged as suspicious."));
                Log.debug("AntiBot: bot name blocked — " + name);
                break;

            case LOCKDOWN:
                event.disallow(
                        AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                        ColorUtil.c("&c&lSentinelAI — Server Lockdown\n\n&fThe server is under a bot attack.\n&7Please try again shortly."));
                Log.debug("AntiBot: lockdown blocked — " + name);
                break;

            case CAPTCHA_REQUIRED:
                // Allow the join; the captcha is issued after PlayerJoinEvent
                captchaRequired.add(event.getUniqueId());
                Log.debug("AntiBot: captcha required — " + name);
                break;

            default:
                // Let through silently
                break;
        }
    }

    /**
     * Fire captcha at the right moment — after the player is fully in the world.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // If pre-login answered CAPTCHA_REQUIRED, or a captcha is already pending,
        // trigger it 20 ticks later so the player is fully loaded
        if (captchaRequired.remove(event.getPlayer().getUniqueId()) || antiBot.hasPendingCaptcha(event.getPlayer().getUniqueId())) {
            // The task keeps the event, and the player may already have quit by the time it runs
            // 20 ticks later.
            Bukkit.getScheduler().runTaskLater(plugin,
                    () -> antiBot.issueCaptcha(event.getPlayer()), 20L);
        }
    }

    /**
     * Intercept chat messages from players under captcha challenge.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        // This runs on the async chat thread, so hasPendingCaptcha and checkCaptcha must tolerate
        // calls from outside the main thread. At LOWEST priority the answer is cancelled before
        // other chat handlers see it.
        if (!antiBot.hasPendingCaptcha(event.getPlayer().getUniqueId()))
            return;

        // Cancel the chat message — it's a captcha answer, not a real message
        event.setCancelled(true);
        antiBot.checkCaptcha(event.getPlayer(), event.getMessage());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        antiBot.clearCaptcha(event.getPlayer().getUniqueId());
    }
}
