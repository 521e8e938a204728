// Stand-in for JDA/Discord: EmbedBuilder, which gathers an embed and, as JDA does, refuses a description or a field
// value longer than Discord takes.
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

    /**
     * This stub accepts a title of any length. JDA rejects a title over 256 characters.
     */
    public EmbedBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public EmbedBuilder setDescription(CharSequence description) {
        if (description != null && description.length() > 4096)
            throw new IllegalArgumentException("embed description over 4096 characters");
        this.description = description == null ? null : description.toString();
        return this;
    }

    public EmbedBuilder setColor(Color color) {
        this.color = color == null ? null : color.getRGB() & 0xFFFFFF;
        return this;
    }

    /**
     * This stub ignores inline and checks only the value length. JDA keeps inline on the field and
     * also limits the name to 256 characters.
     */
    public EmbedBuilder addField(String name, String value, boolean inline) {
        if (value.length() > 1024) throw new IllegalArgumentException("embed field value over 1024 characters");
        fields.add(new MessageEmbed.Field(name, value));
        return this;
    }

    public EmbedBuilder setFooter(String text) {
        this.footer = text;
        return this;
    }

    public EmbedBuilder setTimestamp(TemporalAccessor time) {
        this.timestamp = time == null ? null : Instant.from(time);
        return this;
    }

    public MessageEmbed build() {
        return new MessageEmbed(title, description, color, fields, footer, timestamp);
    }
}
