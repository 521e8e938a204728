// Stand-in for JDA/Discord: ReplyCallbackAction, the one answer an interaction gets (a reply or "thinking…");
// queueing it acknowledges the interaction, and a second answer fails.
package dev.sentinel.libs.jda.api.requests.restaction.interactions;

import dev.sentinel.libs.jda.api.JDA;
import dev.sentinel.libs.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import dev.sentinel.libs.jda.api.interactions.InteractionHook;
import dev.sentinel.libs.jda.api.requests.RestAction;

import java.util.function.Consumer;

public class ReplyCallbackAction extends RestAction<InteractionHook> {

    private final SlashCommandInteractionEvent interaction;
    private final String content;   // null: a deferred reply
    private boolean ephemeral;

    public ReplyCallbackAction(JDA jda, SlashCommandInteractionEvent interaction, String content) {
        super(jda, null);
        this.interaction = interaction;
        this.content = content;
    }

    public ReplyCallbackAction setEphemeral(boolean ephemeral) {
        this.ephemeral = ephemeral;
        return this;
    }

    @Override
    public void queue(Consumer<? super InteractionHook> success, Consumer<? super Throwable> failure) {
        // Answering and queueing the answer happen under the interaction's lock, so a hook request made once the
        // interaction counts as answered is always queued after the answer.
        synchronized (interaction) {
            Runnable held = interaction.acknowledge();
            if (held == null) {
                jda.request(() -> { throw new IllegalStateException("This interaction has already been answered"); },
                        success, failure);
                return;
            }
            super.queue(success, failure);
            held.run();
        }
    }

    @Override
    protected InteractionHook execute() throws Exception {
        return interaction.answer(content, ephemeral);
    }
}
