// Stand-in for the Paper server (host runtime): the console's verbs and command lines.
package org.bukkit.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Built-in verbs: join, quit, op, as, chat, stop, help; other stand-ins add theirs with {@link #registerVerb};
 * any other line is a command run by the console sender.
 */
public final class Console {
    private static final Map<String, Consumer<String>> VERBS = new ConcurrentHashMap<>();

    private Console() {
    }

    /** Adds a verb: a line "verb rest..." hands "rest..." (may be empty) to the consumer on the main thread. */
    public static void registerVerb(String verb, Consumer<String> rest) {
        VERBS.put(verb.toLowerCase(Locale.ROOT), rest);
    }

    /** Runs one console line on the calling (main) thread; false when the line is "stop". */
    public static boolean execute(Host host, String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty()) return true;
        int space = trimmed.indexOf(' ');
        String verb = (space < 0 ? trimmed : trimmed.substring(0, space)).toLowerCase(Locale.ROOT);
        String rest = space < 0 ? "" : trimmed.substring(space + 1).trim();
        try {
            switch (verb) {
                // Here stop just returns false and never reaches the command dispatcher, whereas
                // on a Paper server stop is a command that shuts the server down.
                case "stop" -> {
                    return false;
                }
                case "help" -> {
                    HostOutput.println("Verbs: join <name> [ip=...] [brand=...] [channels=a,b], quit <name>, op <name>,"
                            + " as <name> <command...>, chat <name> <text...>, stop" + (VERBS.isEmpty() ? "" : ", " + String.join(", ", VERBS.keySet())));
                    List<String> commands = new ArrayList<>();
                    host.plugins().forEach(p -> commands.addAll(p.getDescription().getCommands().keySet()));
                    HostOutput.println("Commands: " + (commands.isEmpty() ? "(none)" : String.join(", ", commands)));
                }
                case "join" -> join(host, rest);
                case "quit" -> host.quit(word(rest, "quit <name>"));
                case "op" -> host.op(word(rest, "op <name>"));
                case "as" -> {
                    String[] parts = split(rest, "as <name> <command...>");
                    host.as(parts[0], parts[1]);
                }
                case "chat" -> {
                    String[] parts = split(rest, "chat <name> <text...>");
                    host.chat(parts[0], parts[1]);
                }
                default -> {
                    Consumer<String> registered = VERBS.get(verb);
                    if (registered != null) registered.accept(rest);
                    else host.console(trimmed);
                }
            }
        } catch (RuntimeException e) {
            HostOutput.println("Error: " + e.getMessage());
        }
        return true;
    }

    private static String word(String rest, String usage) {
        if (rest.isEmpty() || rest.contains(" ")) throw new IllegalArgumentException("Usage: " + usage);
        return rest;
    }

    private static String[] split(String rest, String usage) {
        int space = rest.indexOf(' ');
        if (space <= 0) throw new IllegalArgumentException("Usage: " + usage);
        return new String[] {rest.substring(0, space), rest.substring(space + 1)};
    }

    /** join <name> [ip=...] [brand=...] [channels=a,b] */
    private static void join(Host host, String rest) {
        String usage = "Usage: join <name> [ip=...] [brand=...] [channels=a,b]";
        String[] words = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        if (words.length == 0) throw new IllegalArgumentException(usage);
        String ip = "127.0.0.1";
        String brand = null;
        List<String> channels = new ArrayList<>();
        for (int i = 1; i < words.length; i++) {
            String w = words[i];
            if (w.startsWith("ip=")) ip = w.substring(3);
            else if (w.startsWith("brand=")) brand = w.substring(6);
            else if (w.startsWith("channels=")) {
                for (String c : w.substring(9).split(",")) if (!c.isEmpty()) channels.add(c);
            } else throw new IllegalArgumentException(usage);
        }
        host.join(words[0], ip, brand, channels.toArray(new String[0]));
    }
}
