// Stand-in for JDA/Discord: InteractionHook, the handle on an answered interaction: edit the original reply or send
// a follow-up. Its requests wait until the interaction has been answered.
package dev.sentinel.libs.jda.api.interactions;

import dev.sentinel.libs.jda.api.JDA;
import dev.sentinel.libs.jda.api.entities.MessageEmbed;
import dev.sentinel.libs.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import dev.sentinel.libs.jda.api.requests.RestAction;
import dev.sentinel.libs.jda.standin.Discord;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

public class InteractionHook {

    private final JDA jda;
    private final SlashCommandInteractionEvent interaction;

    public InteractionHook(JDA jda, SlashCommandInteractionEvent interaction) {
        this.jda = jda;
        this.interaction = interaction;
    }

    /**
     * JDA returns webhook message actions whose success hands over the sent or edited Message; in
     * this stub each of these actions gives null.
     */
    public RestAction<Void> editOriginal(String content) {
        return new HookAction(() -> { interaction.editOriginal(content, null); return null; });
    }

    public RestAction<Void> editOriginalEmbeds(MessageEmbed... embeds) {
        return new HookAction(() -> { interaction.editOriginal(null, List.of(embeds)); return null; });
    }

    public RestAction<Void> sendMessage(String content) {
        return new HookAction(() -> { interaction.followUp(content); return null; });
    }

    private final class HookAction extends RestAction<Void> {
        HookAction(Callable<Void> request) { super(InteractionHook.this.jda, request); }

        @Override
        public void queue(Consumer<? super Void> success, Consumer<? super Throwable> failure) {
            Consumer<Throwable> fail = failure != null ? failure::accept
                    : e -> Discord.println("[discord] request failed: " + e);
            interaction.whenAcknowledged(() -> super.queue(success, failure), fail);
        }
    }
}
