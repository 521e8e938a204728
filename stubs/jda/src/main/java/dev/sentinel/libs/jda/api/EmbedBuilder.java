// Stand-in for JDA/Discord: EmbedBuilder, which gathers an embed and keeps to Discord's embed limits (title 256,
// description 4096, 25 fields of name 256 / value 1024, footer 2048, 6000 characters in all).
package dev.sentinel.libs.jda.api;

import dev.sentinel.libs.jda.api.entities.MessageEmbed;

import java.awt.Color;
import java.time.Instant;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.List;

public class EmbedBuilder {

    private String title;
    private String description;
    private Integer color;
    private final List<MessageEmbed.Field> fields = new ArrayList<>();
    private String footer;
    private Instant timestamp;

    public EmbedBuilder setTitle(String title) {
        this.title = limit(title, 256, "title");
        return this;
    }

    public EmbedBuilder setDescription(CharSequence description) {
        this.description = limit(description == null ? null : description.toString(), 4096, "description");
        return this;
    }

    public EmbedBuilder setColor(Color color) {
        this.color = color == null ? null : color.getRGB() & 0xFFFFFF;
        return this;
    }

    public EmbedBuilder addField(String name, String value, boolean inline) {
        if (fields.size() == 25) throw new IllegalArgumentException("An embed may hold at most 25 fields");
        if (name == null || value == null) throw new IllegalArgumentException("A field needs a name and a value");
        fields.add(new MessageEmbed.Field(limit(name, 256, "field name"), limit(value, 1024, "field value"), inline));
        return this;
    }

    public EmbedBuilder setFooter(String text) {
        this.footer = limit(text, 2048, "footer");
        return this;
    }

    public EmbedBuilder setTimestamp(TemporalAccessor time) {
        this.timestamp = time == null ? null : Instant.from(time);
        return this;
    }

    public MessageEmbed build() {
        boolean empty = title == null && (description == null || description.isEmpty()) && fields.isEmpty()
                && footer == null && timestamp == null;
        if (empty) throw new IllegalStateException("Cannot build an empty embed");
        int length = len(title) + len(description) + len(footer);
        for (MessageEmbed.Field f : fields) length += f.name().length() + f.value().length();
        if (length > 6000) throw new IllegalStateException("An embed may hold at most 6000 characters, this one has " + length);
        return new MessageEmbed(title, description, color, fields, footer, timestamp);
    }

    private static int len(String s) { return s == null ? 0 : s.length(); }

    private static String limit(String text, int max, String what) {
        if (text != null && text.length() > max) {
            throw new IllegalArgumentException("The " + what + " may be at most " + max + " characters, got " + text.length());
        }
        return text;
    }
}
