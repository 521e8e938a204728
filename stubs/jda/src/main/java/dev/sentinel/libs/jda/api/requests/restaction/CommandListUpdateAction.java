// Stand-in for JDA/Discord: CommandListUpdateAction, which replaces the bot's whole global command list once queued.
package dev.sentinel.libs.jda.api.requests.restaction;

import dev.sentinel.libs.jda.api.JDA;
import dev.sentinel.libs.jda.api.interactions.commands.build.SlashCommandData;
import dev.sentinel.libs.jda.api.requests.RestAction;
import dev.sentinel.libs.jda.standin.Discord;

import java.util.ArrayList;
import java.util.List;

public class CommandListUpdateAction extends RestAction<List<SlashCommandData>> {

    private final List<SlashCommandData> commands = new ArrayList<>();

    public CommandListUpdateAction(JDA jda) {
        super(jda, null);
    }

    /**
     * JDA rejects duplicate command names and more than 100 slash commands; this stub adds any
     * commands unchecked.
     */
    public CommandListUpdateAction addCommands(SlashCommandData... added) {
        commands.addAll(List.of(added));
        return this;
    }

    @Override
    protected List<SlashCommandData> execute() {
        jda.setCommands(commands);
        Discord.println("[discord] " + jda.getSelfUser().getAsTag() + " registered " + commands.size()
                + " slash commands: " + String.join(", ", commands.stream().map(SlashCommandData::toString).toList()));
        return List.copyOf(commands);
    }
}
