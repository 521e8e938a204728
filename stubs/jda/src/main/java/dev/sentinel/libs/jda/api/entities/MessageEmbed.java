// Stand-in for JDA/Discord: MessageEmbed, a built embed; the stand-in renders it as readable console lines
// (colour, title, description, fields, footer and timestamp).
package dev.sentinel.libs.jda.api.entities;

import dev.sentinel.libs.jda.standin.Discord;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class MessageEmbed {

    /** One field: name and value. */
    public record Field(String name, String value) {}

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final String title;
    private final String description;
    private final Integer color;
    private final List<Field> fields;
    private final String footer;
    private final Instant timestamp;

    /**
     * Unlike JDA's MessageEmbed, whose timestamp is an OffsetDateTime, whose footer is a footer
     * object with text and icon, and whose fields also carry an inline flag, this stub takes an
     * Instant, plain footer text and name-value fields only.
     */
    public MessageEmbed(String title, String description, Integer color, List<Field> fields, String footer,
                        Instant timestamp) {
        this.title = title;
        this.description = description;
        this.color = color;
        this.fields = List.copyOf(fields);
        this.footer = footer;
        this.timestamp = timestamp;
    }

    /** The embed as console lines, each starting with "| ". */
    public List<String> toLines() {
        List<String> out = new ArrayList<>();
        if (color != null) out.add("| [colour #" + String.format("%06X", color & 0xFFFFFF) + "]");
        if (title != null) out.add("| " + Discord.render(title));
        if (description != null && !description.isEmpty()) addText(out, "| ", description);
        for (Field f : fields) {
            if (!f.value().contains("\n")) {
                out.add("| " + Discord.render(f.name()) + ": " + Discord.render(f.value()));
                continue;
            }
            out.add("| " + Discord.render(f.name()) + ":");
            addText(out, "|   ", f.value());
        }
        String foot = footer != null ? Discord.render(footer) : null;
        if (timestamp != null) {
            String time = TIME.format(timestamp.atZone(ZoneId.systemDefault()));
            foot = foot != null ? foot + " • " + time : time;
        }
        if (foot != null) out.add("| " + foot);
        return out;
    }

    private static void addText(List<String> out, String prefix, String text) {
        for (String line : text.strip().split("\n", -1)) out.add(prefix + Discord.render(line));
    }
}
