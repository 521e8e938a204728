// Stand-in for JDA/Discord: the Discord side. It keeps the connected bot sessions, shows what they send on the
// server console the way the Discord client would (timestamps and mentions rendered), and gives the stand-in server's
// console the verb `discord <command> [option=value …] [role=<id>]`, which a person uses as they would a slash
// command in Discord: the options are checked and typed against the registered command, and the interaction goes
// to the bot's listeners on its event thread.
package dev.sentinel.libs.jda.standin;

import dev.sentinel.libs.jda.api.JDA;
import dev.sentinel.libs.jda.api.entities.Member;
import dev.sentinel.libs.jda.api.entities.MessageEmbed;
import dev.sentinel.libs.jda.api.entities.Role;
import dev.sentinel.libs.jda.api.entities.User;
import dev.sentinel.libs.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import dev.sentinel.libs.jda.api.interactions.commands.OptionMapping;
import dev.sentinel.libs.jda.api.interactions.commands.OptionType;
import dev.sentinel.libs.jda.api.interactions.commands.build.OptionData;
import dev.sentinel.libs.jda.api.interactions.commands.build.SlashCommandData;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.standin.Console;
import org.bukkit.standin.HostOutput;

/**
 * Plays Discord's side with no network behind it: sessions join on connect and leave on
 * disconnect, the console verb `discord` builds an interaction from typed words and hands it to a
 * session's listeners, and what the bot sends goes to the host output instead of a channel.
 */
public final class Discord {

    /** The person at the server console, as a member of the bot's guild. */
    public static final User CONSOLE_USER = new User("100000000000000001", "console", "0001");

    private static final Set<JDA> LIVE = new CopyOnWriteArraySet<>();
    /**
     * Only the D and R timestamp styles are rendered here; Discord also renders t, T, d, f, F and
     * the bare <t:seconds> form, which this stub leaves as raw markup.
     */
    private static final Pattern TIMESTAMP = Pattern.compile("<t:(-?\\d+):([DR])>");
    private static final Pattern MENTION = Pattern.compile("<@(\\d+)>");
    private static ScheduledExecutorService timer;

    private Discord() {}

    // ── sessions ────────────────────────────────────────────────────────────

    /** The bot account a token logs in as (one account per token). */
    public static User botUser(String token) {
        // No account is looked up as on Discord: the id comes from the token's string hash, the
        // name is always standin-bot, and the discriminator is the id's last four digits.
        String id = Long.toString(100000000000000000L + (token.hashCode() & 0x7fffffffL));
        return new User(id, "standin-bot", id.substring(id.length() - 4));
    }

    public static void connected(JDA jda) {
        LIVE.add(jda);
        Console.registerVerb("discord", Discord::command);
        println("[discord] " + jda.getSelfUser().getAsTag() + " connected (" + jda.getPresence().describe() + ")");
    }

    public static void disconnected(JDA jda) {
        LIVE.remove(jda);
    }

    // ── the console verb ────────────────────────────────────────────────────

    /** `discord <command> [option=value …] [role=<id>]`; a value with spaces goes in double quotes. */
    public static void command(String rest) {
        List<String> words = words(rest == null ? "" : rest);
        if (LIVE.isEmpty()) {
            println("[discord] no bot is connected");
            return;
        }
        if (words.isEmpty()) {
            println("[discord] usage: discord <command> [option=value …] [role=<id>]");
            for (JDA jda : LIVE) {
                println("[discord] commands of " + jda.getSelfUser().getAsTag() + ": "
                        + String.join(", ", jda.commands().stream().map(SlashCommandData::toString).toList()));
            }
            return;
        }
        String name = words.get(0).startsWith("/") ? words.get(0).substring(1) : words.get(0);
        JDA target = null;
        SlashCommandData command = null;
        for (JDA jda : LIVE) {
            for (SlashCommandData c : jda.commands()) {
                // When several sessions register the same command name, the first one in set order
                // takes the interaction; the `target == null` check keeps later matches from
                // replacing it.
                if (c.getName().equals(name) && target == null) {
                    target = jda;
                    command = c;
                }
            }
        }
        if (command == null) {
            println("[discord] /" + name + " is not a command of the connected bot (type `discord` for the list)");
            return;
        }
        try {
            List<Role> roles = new ArrayList<>();
            Map<String, OptionMapping> options = new LinkedHashMap<>();
            for (String word : words.subList(1, words.size())) {
                int eq = word.indexOf('=');
                if (eq <= 0) throw new IllegalArgumentException("expected option=value, got '" + word + "'");
                String key = word.substring(0, eq);
                String value = word.substring(eq + 1);
                if (key.equals("role")) {
                    for (String id : value.split(",")) roles.add(new Role(id));
                    continue;
                }
                OptionData option = command.getOptions().stream().filter(o -> o.getName().equals(key)).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("/" + name + " has no option " + key));
                options.put(key, new OptionMapping(key, checkValue(option, value)));
            }
            for (OptionData o : command.getOptions()) {
                if (o.isRequired() && !options.containsKey(o.getName())) {
                    throw new IllegalArgumentException("/" + name + " needs " + o.getName() + "=…  (" + command + ")");
                }
            }
            StringBuilder used = new StringBuilder("[discord] " + CONSOLE_USER.getName() + " used /" + name);
            options.values().forEach(o -> used.append(' ').append(o.getName()).append(':').append(o.getAsString()));
            if (!roles.isEmpty()) used.append("  (roles ").append(String.join(",", roles.stream().map(Role::getId).toList())).append(')');
            println(used.toString());
            target.deliver(new SlashCommandInteractionEvent(target, name, options, new Member(CONSOLE_USER, roles)));
        } catch (IllegalArgumentException e) {
            println("[discord] " + e.getMessage());
        }
    }

    /** What the Discord client accepts for an option: a whole number in range, or one of the choices. */
    private static String checkValue(OptionData option, String value) {
        if (value.isEmpty()) throw new IllegalArgumentException(option.getName() + " needs a value");
        if (option.getType() == OptionType.INTEGER) {
            long n;
            try {
                n = Long.parseLong(value);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(option.getName() + " must be a whole number, got '" + value + "'");
            }
            if ((option.getMinValue() != null && n < option.getMinValue()) || (option.getMaxValue() != null && n > option.getMaxValue())) {
                throw new IllegalArgumentException(option.getName() + " must be between " + option.getMinValue()
                        + " and " + option.getMaxValue() + ", got " + n);
            }
            return Long.toString(n);
        }
        if (option.getChoices().isEmpty()) return value;
        for (Map.Entry<String, String> c : option.getChoices().entrySet()) {
            if (c.getValue().equalsIgnoreCase(value) || c.getKey().equalsIgnoreCase(value)) return c.getValue();
        }
        throw new IllegalArgumentException(option.getName() + " must be one of "
                + String.join(", ", option.getChoices().values()) + ", got '" + value + "'");
    }

    private static List<String> words(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false, any = false;
        for (char ch : line.toCharArray()) {
            if (ch == '"') {
                quoted = !quoted;
                any = true;
            } else if (Character.isWhitespace(ch) && !quoted) {
                if (any) out.add(word.toString());
                word.setLength(0);
                any = false;
            } else {
                word.append(ch);
                any = true;
            }
        }
        if (any) out.add(word.toString());
        return out;
    }

    // ── showing messages ────────────────────────────────────────────────────

    public static void println(String line) {
        HostOutput.println(line);
    }

    /**
     * One message: a header, its text and its embeds, printed as one block so other output cannot cut into it; a
     * one-line text with no embed stays on the header's line.
     */
    public static void print(String head, String content, List<MessageEmbed> embeds) {
        String text = content == null ? "" : content.stripTrailing();
        if (embeds.isEmpty() && !text.contains("\n")) {
            println(head + " " + render(text));
            return;
        }
        StringBuilder block = new StringBuilder(head);
        if (!text.isEmpty()) for (String line : text.split("\n", -1)) block.append("\n  ").append(render(line));
        for (MessageEmbed embed : embeds) for (String line : embed.toLines()) block.append("\n  ").append(line);
        println(block.toString());
    }

    /** Discord's rendering of the timestamp markup the bot sends (<t:seconds:R or D>) and of mentions (<@id>). */
    public static String render(String text) {
        Matcher t = TIMESTAMP.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (t.find()) t.appendReplacement(sb, Matcher.quoteReplacement(time(Long.parseLong(t.group(1)), t.group(2))));
        t.appendTail(sb);
        Matcher m = MENTION.matcher(sb.toString());
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            // Every mention except the console user's shows as @unknown-user, since this stub
            // knows no other accounts.
            String who = m.group(1).equals(CONSOLE_USER.getId()) ? CONSOLE_USER.getName() : "unknown-user";
            m.appendReplacement(out, Matcher.quoteReplacement("@" + who));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String time(long seconds, String style) {
        if ("R".equals(style)) {
            long diff = seconds - Instant.now().getEpochSecond();
            long a = Math.abs(diff);
            if (a < 10) return "just now";
            String amount = a < 60 ? plural(a, "second") : a < 3600 ? plural(a / 60, "minute")
                    : a < 86400 ? plural(a / 3600, "hour") : plural(a / 86400, "day");
            return diff < 0 ? amount + " ago" : "in " + amount;
        }
        return DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ENGLISH)
                .format(Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()));
    }

    private static String plural(long n, String unit) {
        return n + " " + unit + (n == 1 ? "" : "s");
    }

    /** Runs a task later on the stand-in Discord's own timer thread (the 3-second answer window). */
    public static synchronized void later(long millis, Runnable task) {
        if (timer == null) {
            timer = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "Discord stand-in timer");
                t.setDaemon(true);
                return t;
            });
        }
        timer.schedule(task, millis, TimeUnit.MILLISECONDS);
    }
}
