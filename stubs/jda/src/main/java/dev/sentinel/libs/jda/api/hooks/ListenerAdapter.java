// Stand-in for JDA/Discord: ListenerAdapter, the listener base class; a session hands each slash-command
// interaction to onSlashCommandInteraction on its event thread.
package dev.sentinel.libs.jda.api.hooks;

import dev.sentinel.libs.jda.api.events.interaction.command.SlashCommandInteractionEvent;

public abstract class ListenerAdapter {

    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {}
}
