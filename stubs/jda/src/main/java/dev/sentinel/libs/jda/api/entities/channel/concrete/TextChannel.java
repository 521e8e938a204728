// Stand-in for JDA/Discord: TextChannel, a text channel of the bot's guild; what is sent to it is printed on the
// server console as Discord would show it.
package dev.sentinel.libs.jda.api.entities.channel.concrete;

import dev.sentinel.libs.jda.api.JDA;
import dev.sentinel.libs.jda.api.entities.MessageEmbed;
import dev.sentinel.libs.jda.api.requests.RestAction;
import dev.sentinel.libs.jda.standin.Discord;

import java.util.ArrayList;
import java.util.List;

public class TextChannel {

    private final JDA jda;
    private final String id;

    public TextChannel(JDA jda, String id) {
        this.jda = jda;
        this.id = id;
    }

    public RestAction<Void> sendMessageEmbeds(MessageEmbed embed, MessageEmbed... other) {
        List<MessageEmbed> embeds = new ArrayList<>();
        embeds.add(embed);
        embeds.addAll(List.of(other));
        return new RestAction<>(jda, () -> {
            Discord.print("[discord #" + id + "] " + jda.getSelfUser().getAsTag() + ":", "", embeds);
            return null;
        });
    }
}
