/*
 * Decides whether a connecting player is let in. It applies a fixed chain of tests: UUID
 * whitelist, timed IP blacklist, lockdown, name patterns, a per-IP join rate, and a server-wide
 * join rate that can start a timed lockdown. It also runs a small arithmetic captcha: a correct
 * answer whitelists the player, and repeated wrong answers blacklist their IP and kick them. The
 * maps, the deque and the lockdown fields are shared between join handling, captcha handling and
 * the periodic cleanup. Config is read on each call, so changes take effect without rebuilding the
 * object.
 */
package dev.sentinel.antibot;

import dev.sentinel.SentinelAI;
import dev.sentinel.utils.ColorUtil;
import dev.sentinel.utils.Log;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * AntiBot engine: connection rate limiting, IP blacklist, captcha, pattern detection.
 */
public class AntiBotManager {

    /**
     * Each level pairs a time window with the most joins one IP may make inside it. For NORMAL, a
     * fourth join within 5000 ms trips the limit. Code compares levels by ordinal, so the constant
     * order LOW, NORMAL, HIGH, EXTREME sets which rules apply.
     */
    public enum SecurityLevel {
        LOW(10000, 5), NORMAL(5000, 3), HIGH(3000, 2), EXTREME(1000, 1);
        private final long windowMs;
        private final int maxJoinsPerWindow;
        SecurityLevel(long w, int m) { windowMs = w; maxJoinsPerWindow = m; }
        public long getWindowMs()      { return windowMs; }
        public int getMaxJoinsPerWindow() { return maxJoinsPerWindow; }
    }

    public enum JoinResult { ALLOW, BLACKLISTED, RATE_LIMITED, BOT_NAME, LOCKDOWN, CAPTCHA_REQUIRED }

    private final SentinelAI plugin;
    /**
     * Timestamps of recent joins per IP. Each deque is an ArrayDeque, so every access is
     * synchronised on that deque.
     */
    private final Map<String, Deque<Long>> ipJoinTimes  = new ConcurrentHashMap<>();
    /**
     * Timestamps of joins across all IPs. Access is guarded by synchronising on this deque.
     */
    private final Deque<Long>              globalJoins  = new ArrayDeque<>();
    /**
     * Maps an IP to the epoch millisecond at which its block ends.
     */
    private final Map<String, Long>        blacklist    = new ConcurrentHashMap<>();
    /**
     * UUIDs that pass checkConnection straight away, before the blacklist is consulted. Entries
     * come from a passed captcha or addWhitelist.
     */
    private final Set<UUID>                whitelist    = Collections.synchronizedSet(new HashSet<>());
    /**
     * Expected captcha answer per player, kept as a decimal string.
     */
    private final Map<UUID, String>        captchaPending = new ConcurrentHashMap<>();
    private final Map<UUID, Integer>       captchaFails   = new ConcurrentHashMap<>();

    private boolean lockdownActive = false;
    private long lockdownSince = 0;
    private final AtomicInteger botsBlockedSession = new AtomicInteger();
    /**
     * Time of the last rate-limit Discord alert, used to space alerts at least five seconds apart.
     */
    private long lastAlertTime = 0;

    /**
     * Each pattern must match the whole name. The five shapes are: one to three letters followed
     * by four or more digits (for example ab12345); four or more digits only; exactly sixteen
     * letters or digits; Bot followed by digits; and Player followed by digits.
     */
    private static final List<Pattern> BOT_NAME_PATTERNS = List.of(
        Pattern.compile("^[a-z]{1,3}\\d{4,}$", Pattern.CASE_INSENSITIVE),
        Pattern.compile("^\\d{4,}$"),
        Pattern.compile("^[A-Za-z0-9]{16}$"),
        Pattern.compile("^Bot\\d+$", Pattern.CASE_INSENSITIVE),
        Pattern.compile("^Player\\d+$", Pattern.CASE_INSENSITIVE)
    );

    public AntiBotManager(SentinelAI plugin) { this.plugin = plugin; }

    /**
     * The security level is read from config on every call. Tests run in order and the first one
     * that fires decides the result. A whitelisted UUID skips even the blacklist.
     */
    public JoinResult checkConnection(String playerName, String ip, UUID uuid) {
        SecurityLevel level = getSecurityLevel();
        if (whitelist.contains(uuid)) return JoinResult.ALLOW;
        if (isBlacklisted(ip)) {
            Log.debug("AntiBot: blocked blacklisted IP " + ip + " (" + playerName + ")");
            return JoinResult.BLACKLISTED;
        }
        // During a lockdown only HIGH and EXTREME reject at once. LOW and NORMAL carry on with the
        // remaining tests.
        if (lockdownActive) {
            if (level == SecurityLevel.EXTREME) return JoinResult.LOCKDOWN;
            if (level == SecurityLevel.HIGH) return JoinResult.LOCKDOWN;
        }
        // Name patterns apply from NORMAL upward. A match also blacklists the IP, so later joins
        // from it stop at the blacklist test.
        if (level.ordinal() >= SecurityLevel.NORMAL.ordinal() && isBotName(playerName)) {
            Log.debug("AntiBot: suspicious name pattern — " + playerName);
            blacklistIP(ip, getBlacklistDuration());
            botsBlockedSession.incrementAndGet();
            plugin.getMetricsManager().recordBotBlock();
            return JoinResult.BOT_NAME;
        }
        // This call records the join for the IP even when the result is a rejection. Because of
        // that, repeated attempts keep the count high.
        if (isIPRateLimited(ip, level)) {
            Log.debug("AntiBot: IP rate limit hit — " + ip + " (" + playerName + ")");
            blacklistIP(ip, getBlacklistDuration());
            botsBlockedSession.incrementAndGet();
            plugin.getMetricsManager().recordBotBlock();
            sendDiscordBotAlert(ip, playerName, "IP Rate Limit");
            return JoinResult.RATE_LIMITED;
        }
        // Only joins that reach this point are counted globally. Whitelisted, blacklisted,
        // name-blocked and rate-limited joins are left out.
        recordGlobalJoin();
        // A global attack starts a lockdown at any level, but only HIGH and above turn this join
        // away here.
        if (isGlobalAttack(level)) {
            if (!lockdownActive) triggerLockdown();
            if (level.ordinal() >= SecurityLevel.HIGH.ordinal()) return JoinResult.LOCKDOWN;
        }
        // From HIGH upward, a join without a pending captcha is answered with CAPTCHA_REQUIRED.
        if (level.ordinal() >= SecurityLevel.HIGH.ordinal() && !captchaPending.containsKey(uuid))
            return JoinResult.CAPTCHA_REQUIRED;
        return JoinResult.ALLOW;
    }

    private boolean isIPRateLimited(String ip, SecurityLevel level) {
        long window = level.getWindowMs();
        int maxJoins = level.getMaxJoinsPerWindow();
        // computeIfAbsent on a ConcurrentHashMap creates at most one deque per IP, even when joins
        // race.
        Deque<Long> times = ipJoinTimes.computeIfAbsent(ip, k -> new ArrayDeque<>());
        long now = System.currentTimeMillis();
        synchronized (times) {
            // The current join is added before old entries are pruned, so it counts toward the
            // limit.
            times.addLast(now);
            times.removeIf(t -> now - t > window);
            return times.size() > maxJoins;
        }
    }

    private void recordGlobalJoin() {
        synchronized (globalJoins) { globalJoins.addLast(System.currentTimeMillis()); }
    }

    private boolean isGlobalAttack(SecurityLevel level) {
        long now = System.currentTimeMillis();
        synchronized (globalJoins) {
            // The global window is fixed at five seconds. The threshold (default 20) is re-read
            // from config each time.
            globalJoins.removeIf(t -> now - t > 5000);
            int threshold = plugin.getConfig().getInt("antibot.attack-threshold", 20);
            return globalJoins.size() >= threshold;
        }
    }

    private void triggerLockdown() {
        lockdownActive = true;
        lockdownSince = System.currentTimeMillis();
        Log.warn("ANTIBOT LOCKDOWN ACTIVATED — high join rate detected!");
        Bukkit.getOnlinePlayers().stream().filter(p -> p.hasPermission("sentinelai.admin"))
            .forEach(p -> p.sendMessage(ColorUtil.c(
                "&c&l[SentinelAI] &eBot attack detected! &cLockdown active.")));
        if (plugin.getDiscordBotManager().isReady())
            plugin.getDiscordBotManager().sendBotAttackAlert("Lockdown activated", botsBlockedSession.get());
        // Defaults to 300000 ms. The start time captured on the next line lets the delayed task
        // tell whether this is still the same lockdown.
        long duration = plugin.getConfig().getLong("antibot.lockdown-duration-ms", 300000L);
        long since = lockdownSince;
        Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
            // The start-time check stops this delayed task from lifting a lockdown that was
            // restarted after it was scheduled. Dividing by 50 converts milliseconds to ticks:
            // 300000 ms is 6000 ticks.
            if (lockdownActive && lockdownSince == since) liftLockdown();
        }, duration / 50);
    }

    /**
     * Clears only the flag. lockdownSince keeps its old value until the next lockdown overwrites
     * it.
     */
    public void liftLockdown() {
        lockdownActive = false;
        Log.info("AntiBot lockdown lifted.");
        if (plugin.getDiscordBotManager().isReady())
            plugin.getDiscordBotManager().sendBotAttackAlert("Lockdown lifted", botsBlockedSession.get());
    }

    public void issueCaptcha(Player player) {
        if (captchaPending.containsKey(player.getUniqueId())) return;
        // Math.random()*9 cast to int gives 0 to 8, so each operand is 1 to 9 and the answer is 2
        // to 18. A player who already has a pending captcha keeps the old question.
        int a = (int)(Math.random()*9)+1, b = (int)(Math.random()*9)+1;
        String ans = String.valueOf(a+b);
        captchaPending.put(player.getUniqueId(), ans);
        player.sendMessage(ColorUtil.c(
            "\n&c&l[SentinelAI] &eVerification Required\n" +
            "&7Please type the answer to pass:\n&f  "+a+" + "+b+" = &e?\n"));
        long timeout = plugin.getConfig().getLong("antibot.captcha-timeout-ms", 30000L);
        // The default timeout of 30000 ms is 600 ticks. The kick is handed to the main thread with
        // runTask, and it happens only if the captcha is still unanswered and the player is
        // online.
        Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
            if (captchaPending.containsKey(player.getUniqueId()) && player.isOnline()) {
                Bukkit.getScheduler().runTask(plugin, () ->
                    player.kickPlayer(ColorUtil.c("&cVerification timed out. Please rejoin.")));
                captchaPending.remove(player.getUniqueId());
            }
        }, timeout / 50);
    }

    /**
     * Returns true when no captcha is pending. The trimmed input must equal the stored string
     * exactly, so " 7 " passes for 7 but "07" does not.
     */
    public boolean checkCaptcha(Player player, String input) {
        String expected = captchaPending.get(player.getUniqueId());
        if (expected == null) return true;
        if (input.trim().equals(expected)) {
            captchaPending.remove(player.getUniqueId());
            captchaFails.remove(player.getUniqueId());
            player.sendMessage(ColorUtil.c("&a[SentinelAI] &fVerification passed. Welcome!"));
            whitelist.add(player.getUniqueId());
            return true;
        }
        // With the default max of 3: the first wrong answer gives fails=1 and a message saying 2
        // attempts remain, and the third wrong answer blacklists and kicks. The key read is
        // antibot.captcha.max-fails.
        int fails = captchaFails.merge(player.getUniqueId(), 1, Integer::sum);
        if (fails >= cfgInt("captcha.max-fails", 3)) {
            // When the player has no address, the literal string "unknown" is what gets
            // blacklisted.
            String ip = player.getAddress() != null ? player.getAddress().getAddress().getHostAddress() : "unknown";
            // Twice the normal duration: 1200000 ms with the default setting.
            blacklistIP(ip, getBlacklistDuration() * 2);
            Bukkit.getScheduler().runTask(plugin, () ->
                player.kickPlayer(ColorUtil.c("&cToo many wrong answers. Your IP has been blocked.")));
            captchaPending.remove(player.getUniqueId());
            captchaFails.remove(player.getUniqueId());
            botsBlockedSession.incrementAndGet();
            plugin.getMetricsManager().recordBotBlock();
            return false;
        }
        player.sendMessage(ColorUtil.c("&c[SentinelAI] Wrong answer. "+
            (cfgInt("captcha.max-fails", 3)-fails)+" attempts remaining."));
        return false;
    }

    public void blacklistIP(String ip, long durationMs) {
        // put replaces any existing expiry, so blacklisting an IP again resets its end time from
        // now.
        blacklist.put(ip, System.currentTimeMillis() + durationMs);
        Log.debug("AntiBot: blacklisted IP " + ip + " for " + (durationMs/1000) + "s");
    }

    public boolean isBlacklisted(String ip) {
        Long expiry = blacklist.get(ip);
        if (expiry == null) return false;
        // Expired entries are removed as they are found. An IP is still blocked at exactly its
        // expiry millisecond, because the test is strictly greater than.
        if (System.currentTimeMillis() > expiry) { blacklist.remove(ip); return false; }
        return true;
    }

    public void unblacklistIP(String ip) { blacklist.remove(ip); }

    private boolean isBotName(String name) {
        if (!plugin.getConfig().getBoolean("antibot.name-pattern-detection", true)) return false;
        for (Pattern p : BOT_NAME_PATTERNS) if (p.matcher(name).matches()) return true;
        // Names of eight or more characters with three or fewer distinct characters count as bots;
        // for example, aaaabbbb has two. Case matters, so 'A' and 'a' are counted separately.
        if (name.length() >= 8) {
            long unique = name.chars().distinct().count();
            if (unique <= 3) return true;
        }
        return false;
    }

    public void addWhitelist(UUID uuid) { whitelist.add(uuid); }
    public void removeWhitelist(UUID uuid) { whitelist.remove(uuid); }
    public boolean isWhitelisted(UUID uuid) { return whitelist.contains(uuid); }

    /**
     * Called every 1200 ticks by the plugin. It keeps per-IP timestamps for 60 s, longer than the
     * 10 s longest level window, so pruning here never changes a rate-limit decision.
     */
    public void cleanup() {
        long now = System.currentTimeMillis();
        blacklist.entrySet().removeIf(e -> now > e.getValue());
        ipJoinTimes.values().forEach(dq -> { synchronized (dq) { dq.removeIf(t -> now - t > 60000); } });
        // Deques left empty after pruning are dropped so IPs that have stopped joining do not stay
        // in the map.
        ipJoinTimes.entrySet().removeIf(e -> e.getValue().isEmpty());
        synchronized (globalJoins) { globalJoins.removeIf(t -> now - t > 30000); }
    }

    public void clearCaptcha(UUID uuid) { captchaPending.remove(uuid); captchaFails.remove(uuid); }
    /**
     * Clears captcha state. The whitelist is kept, and cleanup removes only expired blacklist
     * entries.
     */
    public void shutdown() { cleanup(); captchaPending.clear(); captchaFails.clear(); }
    /**
     * Clears the lockdown without the lifted alert. A delayed lift task that is still waiting then
     * finds the flag false and does nothing.
     */
    public void reload()   { lockdownActive = false; cleanup(); }

    private void sendDiscordBotAlert(String ip, String name, String reason) {
        long now = System.currentTimeMillis();
        // The timestamp is updated even when Discord is not ready, so an alert dropped in that
        // state still starts a new five-second gap.
        if (now - lastAlertTime < 5000) return;
        lastAlertTime = now;
        if (plugin.getDiscordBotManager().isReady())
            plugin.getDiscordBotManager().sendBotAttackAlert(
                reason + " — IP: " + ip + " Name: " + name, botsBlockedSession.get());
    }

    private SecurityLevel getSecurityLevel() {
        // Any name that is not a SecurityLevel constant falls back to NORMAL, as does a missing
        // key.
        String s = plugin.getConfig().getString("antibot.security-level","NORMAL").toUpperCase();
        try { return SecurityLevel.valueOf(s); } catch (Exception e) { return SecurityLevel.NORMAL; }
    }

    /**
     * Defaults to 600000 ms, which is ten minutes.
     */
    private long getBlacklistDuration() {
        return plugin.getConfig().getLong("antibot.blacklist-duration-ms", 600000L);
    }

    private int cfgInt(String key, int def) {
        return plugin.getConfig().getInt("antibot." + key, def);
    }

    public boolean isLockdownActive()  { return lockdownActive; }
    public int getBotsBlockedSession() { return botsBlockedSession.get(); }
    /**
     * A read-only view of the live map, so it shows later changes, including expired entries not
     * yet removed.
     */
    public Map<String, Long> getBlacklist() { return Collections.unmodifiableMap(blacklist); }
    public boolean hasPendingCaptcha(UUID uuid) { return captchaPending.containsKey(uuid); }
}
