// Stand-in for JDA/Discord: Commands, the factory for slash commands.
package dev.sentinel.libs.jda.api.interactions.commands.build;

public final class Commands {

    private Commands() {}

    public static SlashCommandData slash(String name, String description) {
        return new SlashCommandData(name);
    }
}
