/*
 * Screens logins through the plug-in's pre-login checks on a fresh server that the test Harness
 * starts in a temporary directory. Each test joins players by name and address through the host,
 * which returns null when the login is refused. It then checks the kick text printed to the
 * console, the messages an operator received and the anti-bot manager's lockdown state. Timers
 * move on only through host ticks, drainAsync and real sleeps, so their order decides what each
 * assertion sees. The last test fires the pre-login event itself from two threads at once, to show
 * that simultaneous joins are all counted.
 */
package dev.sentinel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Pre-login screening: bot names, per-IP rate limit, blacklist, lockdown and the captcha. */
class AntiBotTest {

    /**
     * JUnit gives each test its own empty directory, which Harness.start uses as the server root,
     * so a blacklist or config written by one test never reaches another.
     */
    @TempDir Path dir;

    @Test
    void botNamesAreRefusedAndTheirAddressBlacklisted() {
        Harness h = Harness.start(dir);
        try {
            List<String> bots = List.of("Bot7", "Player99", "abc12345", "123456", "aaaabbbb", "Abcdefgh12345678");
            for (int i = 0; i < bots.size(); i++) assertNull(h.host.join(bots.get(i), "10.0.0." + i, null), bots.get(i));
            assertTrue(h.printed("[kick Bot7] SentinelAI\n\nYour username was flagged as suspicious."));
            assertNull(h.host.join("Alice", "10.0.0.0", null));
            assertTrue(h.printed("[kick Alice] SentinelAI\n\nYour connection has been blocked.\nReason: IP Blacklisted"));
            assertNotNull(h.host.join("Notch_2", "10.0.1.1", null));
            h.host.console("sentinel status");
            assertTrue(h.printed("Bots Blocked: 6"));
        } finally {
            h.stop();
        }
    }

    @Test
    void theFourthJoinFromOneAddressWithinFiveSecondsIsRateLimited() {
        Harness h = Harness.start(dir);
        try {
            for (String n : List.of("Anna", "Bert", "Cleo")) assertNotNull(h.host.join(n, "10.0.0.9", null));
            assertNull(h.host.join("Dora", "10.0.0.9", null));
            assertTrue(h.printed("[kick Dora] SentinelAI\n\nToo many connections from your IP."));
            assertNull(h.host.join("Emil", "10.0.0.9", null));          // now blacklisted
            assertTrue(h.printed("Reason: IP Blacklisted"));
        } finally {
            h.stop();
        }
    }

    @Test
    void aJoinFloodLocksDownUntilLiftedByCommandOrTimer() throws Exception {
        // A lockdown of 100 ms lasts two 50 ms ticks, so the tick calls below count directly
        // against both timers.
        Harness h = Harness.start(dir, Map.of("antibot.security-level", "HIGH", "antibot.attack-threshold", 3,
                "antibot.lockdown-duration-ms", 100));
        try {
            Player admin = h.host.join("Steve", "10.0.2.1", null);
            // Being op makes Steve the admin who receives the lockdown broadcast and may run the
            // lockdown subcommand.
            h.host.op("Steve");
            assertNotNull(h.host.join("Anna", "10.0.2.2", null));
            assertNull(h.host.join("Bert", "10.0.2.3", null));        // third join in 5 s
            assertTrue(admin.receivedMessages().contains("[SentinelAI] Bot attack detected! Lockdown active."));
            assertNull(h.host.join("Cleo", "10.0.2.4", null));
            assertTrue(h.printed("[kick Cleo] SentinelAI — Server Lockdown"));
            // One tick passes, which is half of the first lockdown's two ticks, before it is
            // lifted by hand.
            h.host.tick(1);
            h.host.as("Steve", "sentinel lockdown");
            assertTrue(admin.receivedMessages().contains("[SentinelAI] Lockdown lifted."));
            Thread.sleep(2);
            // Five joins have now come within the window, which is still above the threshold. So
            // the flood check locks down again straight after the lift, without waiting for a
            // tick.
            assertNull(h.host.join("Dora", "10.0.2.5", null));        // still a flood: locked again, between ticks
            h.host.tick(1);                                            // the first lockdown's 2 ticks (100 ms)
            // Async work queued by the tick is run before the state is read, so the assertion sees
            // whatever the timer did.
            h.host.drainAsync();
            // The first timer has now fired, but it belongs to the lifted lockdown, so the new
            // lockdown must still be active.
            assertTrue(h.plugin.getAntiBotManager().isLockdownActive());
            h.host.tick(1);                                            // the second's 2 ticks, under 100 ms later
            h.host.drainAsync();
            assertFalse(h.plugin.getAntiBotManager().isLockdownActive());
            assertTrue(h.printed("AntiBot lockdown lifted."));
        } finally {
            h.stop();
        }
    }

    /**
     * Returns the sum asked by the first received message of the form "a + b = ?", where a and b
     * are single digits; for example "3 + 4 = ?" gives "7". Returns null when no such message has
     * arrived yet, which the captcha test uses to show the captcha has not been issued.
     */
    static String answer(Player p) {
        for (String m : p.receivedMessages()) {
            Matcher x = Pattern.compile("(\\d) \\+ (\\d) = \\?").matcher(m);
            if (x.find()) return String.valueOf(Integer.parseInt(x.group(1)) + Integer.parseInt(x.group(2)));
        }
        return null;
    }

    @Test
    void captchaAtHighSecurity() throws Exception {
        Harness h = Harness.start(dir, Map.of("antibot.security-level", "HIGH", "antibot.captcha-timeout-ms", 200));
        try {
            Player ok = h.host.join("Steve", "10.0.3.1", null);
            Player bad = h.host.join("Mia", "10.0.3.2", null);
            // After 19 ticks nothing has been asked, and the 20th tick below sends the captcha.
            h.host.tick(19);
            assertNull(answer(ok));                                    // issued 20 ticks after joining
            h.host.tick(1);
            h.host.chat("Steve", answer(ok));
            assertTrue(ok.receivedMessages().contains("[SentinelAI] Verification passed. Welcome!"));
            assertFalse(h.printed("<Steve>"));                         // the answer is not chat
            h.host.chat("Steve", "hello");
            assertTrue(h.printed("<Steve> hello"));
            // After the first wrong answer, two attempts remain, so the third wrong answer uses up
            // the limit.
            for (int i = 0; i < 3; i++) h.host.chat("Mia", "0");
            assertTrue(bad.receivedMessages().contains("[SentinelAI] Wrong answer. 2 attempts remaining."));
            // The kick for wrong answers arrives one tick after the third answer.
            h.host.tick(1);
            assertTrue(h.printed("[kick Mia] Too many wrong answers. Your IP has been blocked."));
            // Mia's address was blocked along with the kick, so even her own name is refused from
            // it.
            assertNull(h.host.join("Mia", "10.0.3.2", null));
            Player slow = h.host.join("Tom", "10.0.3.3", null);
            h.host.tick(20);
            assertNotNull(answer(slow));
            // The real wait of 250 ms passes the 200 ms captcha-timeout. The ticks then let the
            // timeout check run, and await allows for the kick arriving off the main thread.
            Thread.sleep(250);
            h.host.tick(5);
            assertTrue(h.await(() -> h.printed("[kick Tom] Verification timed out. Please rejoin.")));
            // Steve has also been online past the timeout, but a passed player is not kicked.
            assertTrue(ok.isOnline());                                 // passed: no timeout kick
            Player left = h.host.join("Lena", "10.0.3.4", null);
            h.host.tick(20);
            assertNotNull(answer(left));
            h.host.quit("Lena");                                       // quits with the captcha open
            // Rejoining after quitting with an open captcha gets a captcha that can still be
            // answered and passed.
            Player back = h.host.join("Lena", "10.0.3.4", null);
            h.host.tick(20);
            h.host.chat("Lena", answer(back));
            assertTrue(back.receivedMessages().contains("[SentinelAI] Verification passed. Welcome!"));
            h.host.quit("Steve");
            assertNotNull(h.host.join("Steve", "10.0.3.1", null));
            h.host.tick(20);
            // Across the whole console log only one captcha line is addressed to Steve, so his
            // pass is kept across his quit and rejoin.
            assertEquals(1, h.out().stream().filter(l -> l.contains("[to Steve]") && l.contains("= ?")).count());
        } finally {
            h.stop();
        }
    }

    @Test
    void twoJoinsFromOneAddressAtOnceOnTheLoginThreadsAreBothCounted() throws Exception {
        Harness h = Harness.start(dir);
        try {
            AtomicInteger arrived = new AtomicInteger(), refused = new AtomicInteger();
            Runnable login = () -> {
                for (int i = 0; i < 2000; i++) {                       // 4 joins from each of 1000 addresses
                    arrived.incrementAndGet();
                    while (arrived.get() < 2 * (i + 1)) Thread.onSpinWait();
                    try {
                        InetAddress ip = InetAddress.getByName("10.1." + i / 512 + "." + i / 2 % 256);
                        // The event is fired on the test threads, not the main thread, as the
                        // server's async login threads would fire it. Any result other than
                        // ALLOWED counts as a refusal.
                        if (h.call(new AsyncPlayerPreLoginEvent("Anna_" + i, ip, UUID.randomUUID())).getLoginResult()
                                != AsyncPlayerPreLoginEvent.Result.ALLOWED) refused.incrementAndGet();
                    } catch (Exception e) { throw new IllegalStateException(e); }
                }
            };
            Thread other = new Thread(login);
            other.start();
            login.run();
            other.join();
            assertEquals(1000, refused.get());                         // only the fourth of each address
        } finally {
            h.stop();
        }
    }
}
