/*
 * Starts the plugin with the Discord bot enabled and drives it from the server console, where the
 * test host prints each bot action as text: messages sent to a channel begin with a bracketed
 * channel tag, and a line typed as `discord <command> key=value` runs a slash command. The tests
 * then search the console output for the expected embed text. They cover the bot's start, reload
 * and stop, the slash commands answered from live data and the database, cutting long embeds, the
 * admin role gate, alerts sent to the alert channel, and a blank or placeholder token that keeps
 * the bot off.
 */
package dev.sentinel.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sentinel.Harness;
import dev.sentinel.api.Check;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.standin.Console;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SentinelAI's Discord bot on the JDA stand-in: lifecycle, the 8 slash commands, the role gate, outbound embeds. */
class DiscordBotTest {

    /**
     * Console prefix of messages sent to the alert channel whose id start() configures; LOG
     * matches the log channel id passed by the first test.
     */
    private static final String ALERTS = "[discord #111111111111111111]";
    private static final String LOG = "[discord #222222222222222222]";

    @TempDir Path dir;
    private Harness h;

    @AfterEach
    void stop() {
        if (h != null) h.stop();
    }

    /** Starts the plug-in with the bot on, and waits until its slash commands are registered. */
    private void start(Map<String, Object> extra) {
        // Copied into a HashMap because Map.of is immutable, so the extra entries can be added and
        // can replace these defaults.
        Map<String, Object> cfg = new HashMap<>(Map.of("discord.enabled", true,
                "discord.bot-token", "MTIzNDU2Nzg5MDEyMzQ1Njc4.Gx1a2b.secret",
                "discord.alert-channel-id", "111111111111111111"));
        cfg.putAll(extra);
        h = Harness.start(dir, cfg);
        // Waiting for registration here means a test never types a command before the bot can
        // answer it.
        assertTrue(h.awaitOut("Discord slash commands registered."));
    }

    /** The console block (one message) that contains the text, once it is printed. */
    private String block(String text) {
        assertTrue(h.awaitOut(text), "no output with: " + text);
        // Keeps the last matching line, so after a reload the newest block with the same text is
        // returned.
        return h.out().stream().filter(l -> l.contains(text)).reduce((a, b) -> b).orElseThrow();
    }

    /** Types `discord <line>` at the server console and returns the reply block holding the answer. */
    private String discord(String line, String answer) {
        // Only output printed after the command is typed is searched, and a failure lists exactly
        // those lines.
        int from = h.out().size();
        Console.execute(h.host, "discord " + line);
        assertTrue(h.await(() -> h.out().stream().skip(from).anyMatch(l -> l.contains(answer))),
                "/" + line + " did not answer " + answer + ": " + h.out().stream().skip(from).toList());
        return block(answer);
    }

    private long count(String text) {
        return h.out().stream().filter(l -> l.contains(text)).count();
    }

    @Test
    void botStartsSetsPresenceAndStopsCleanlyOnReloadAndStop() {
        start(Map.of("discord.log-channel-id", "222222222222222222"));
        assertTrue(block("✅ SentinelAI v1.2.0 Online").startsWith(LOG));
        h.join("Steve");
        // 1200 ticks are 60 s of server time; after them the presence is expected to count the one
        // joined player.
        h.host.tick(1200);
        assertTrue(h.awaitOut("presence: online, watching 1 players | /status"));

        h.host.console("sentinel reload");
        assertTrue(block("🔴 SentinelAI Offline").startsWith(LOG));
        assertTrue(h.await(() -> count("✅ SentinelAI v1.2.0 Online") == 2));
        // The reload sends Offline, then a second Online, with one disconnect in between.
        assertEquals(1, count("disconnected"));

        // Stopping adds the second Offline message and second disconnect; no send error may appear
        // during either shutdown.
        h.stop();
        assertEquals(2, count("🔴 SentinelAI Offline"));
        assertEquals(2, count("disconnected"));
        assertFalse(h.printed("Discord send error"));
        // Cleared so the AfterEach method does not stop the server a second time.
        h = null;
    }

    @Test
    void slashCommandsAnswerWithTheEmbedsBuiltFromLiveDataAndTheDatabase() {
        start(Map.of());
        Player steve = h.join("Steve");
        h.plugin.getPublicAPI().flag(steve, "Speed", "moved too fast", 0.9);
        // The flag reaches the database asynchronously, and several commands below read from it,
        // so the test waits for the single stored violation first.
        assertTrue(h.await(() -> h.plugin.getDatabaseManager().getRecentViolations(0L, 5).size() == 1));

        String status = discord("status", "Server Status");
        // The status embed reports one online player out of 20 and draws a bar for the single
        // Speed flag.
        assertTrue(status.contains("Players: `1 / 20`") && status.contains("Total Violations: `1`")
                && status.contains("**Speed** ██████████ `1`"), status);
        String player = discord("player name=Steve", "Player Report — Steve");
        assertTrue(player.contains("🟢 Online") && player.contains("**Speed** — 1×"), player);
        assertTrue(discord("player name=Nobody", "No records found").contains("**Nobody**"));
        String alerts = discord("alerts limit=5", "Recent Alerts — Last 1");
        assertTrue(alerts.contains("**Steve** `Speed` VL`0.9` — *[API] moved too fast*"), alerts);
        String checks = discord("checks", "Check Statistics");
        assertTrue(checks.contains("**Speed** `[MOVEMENT]`") && checks.contains("`1 flags`"), checks);

        String punish = discord("punish name=Steve action=warn", "Punishment Issued");
        assertTrue(punish.contains("Action: `WARN`") && punish.contains("Issued By: @console"), punish);
        // The warn is expected to reach Steve in game as well as in the Discord reply.
        assertTrue(h.awaitOut("[to Steve] SentinelAI flagged you for suspicious behaviour. (Speed)"));
        discord("resetvl name=Steve", "Violations Reset");
        assertEquals(0.0, h.plugin.getPublicAPI().getTotalVL(steve));
        assertTrue(discord("antibot", "AntiBot System").contains("Security Level: 🟡 `NORMAL`"));
        // Help for the bot is an ephemeral reply, marked as visible only to the caller.
        assertTrue(discord("sentinel", "Discord Commands").startsWith("[discord /sentinel] reply (only you can see this):"));
        assertFalse(h.printed("did not respond"));
    }

    @Test
    void aLongBreakdownOrCheckListIsCutToWhatAnEmbedHolds() {
        start(Map.of());
        Player steve = h.join("Steve");
        // Forty stored violations and forty extra registered checks make both the player breakdown
        // and the check list longer than an embed takes, so each must end with the truncation
        // marker.
        for (int i = 0; i < 40; i++) {
            h.plugin.getDatabaseManager().saveViolation(steve.getUniqueId(), "Steve", "Custom" + i, "test", 1);
            h.plugin.getCheckRegistry().register(new Check(h.plugin, "Custom" + i, Check.CheckCategory.WORLD) {});
        }
        assertTrue(discord("player name=Steve", "Player Report — Steve").contains("_…truncated_"));
        assertTrue(discord("checks", "Check Statistics").contains("_…truncated_"));
    }

    @Test
    void adminRoleGateRefusesAMemberWithoutTheRole() {
        start(Map.of("discord.admin-role-id", "999"));
        // A member whose roles lack 999 gets an ephemeral refusal and no status embed; listing 999
        // among the roles lets the same command through.
        assertTrue(discord("status role=5", "You need the SentinelAI admin role").contains("only you can see this"));
        assertFalse(h.printed("Server Status"));
        discord("status role=5,999", "Server Status");
    }

    @Test
    void alertsPunishmentsAndBotAttacksReachTheAlertChannel() {
        start(Map.of());
        Player steve = h.join("Steve");
        h.plugin.getPublicAPI().flag(steve, "Speed", "moved too fast", 0.9);
        String alert = block("⚠️ Cheat Detection — Speed");
        // The flag's 0.9 is shown as 90% confidence, and the embed carries the red colour expected
        // for a cheat alert.
        assertTrue(alert.startsWith(ALERTS) && alert.contains("[colour #E74C3C]") && alert.contains("Confidence: `90%`"), alert);

        h.host.console("sentinel punish Steve warn");
        assertTrue(block("⚡ Punishment — WARN").startsWith(ALERTS));

        // Four joins from one IP exceed the per-IP rate limit on the fourth, so the attack alert
        // names the fourth player.
        for (String name : List.of("Alex", "Notch", "Jeb", "Dinnerbone")) h.host.join(name, "10.0.0.9", null);
        String attack = block("🚨 Bot Attack Alert");
        assertTrue(attack.startsWith(ALERTS) && attack.contains("IP Rate Limit — IP: 10.0.0.9 Name: Dinnerbone"), attack);
    }

    @Test
    void blankOrPlaceholderTokenKeepsTheBotOffAndSaysSo() {
        for (String token : List.of(" ", "YOUR_BOT_TOKEN_HERE")) {
            // Each token gets its own folder so the two runs do not share a config or database.
            h = Harness.start(dir.resolve(token.isBlank() ? "blank" : "placeholder"),
                    Map.of("discord.enabled", true, "discord.bot-token", token));
            assertTrue(h.printed("Discord bot-token not set — bot disabled."));
            h.host.console("sentinel status");
            assertTrue(h.printed("Discord: Disabled"));
            assertFalse(h.printed("[discord]"));
            h.stop();
            h = null;
        }
    }
}
