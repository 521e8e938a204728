// Stand-in for JDA/Discord: Commands, the factory for slash commands, with Discord's naming rules (lower-case name
// of 1-32 letters, digits, - or _; description of 1-100 characters).
package dev.sentinel.libs.jda.api.interactions.commands.build;

import java.util.regex.Pattern;

public final class Commands {

    private static final Pattern NAME = Pattern.compile("[-_\\p{Ll}\\p{N}]{1,32}");

    private Commands() {}

    public static SlashCommandData slash(String name, String description) {
        return new SlashCommandData(name, description);
    }

    static String checkName(String name) {
        if (name == null || !NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("Invalid command or option name: " + name);
        }
        return name;
    }

    static String checkDescription(String description) {
        if (description == null || description.isBlank() || description.codePointCount(0, description.length()) > 100) {
            throw new IllegalArgumentException("A description must have 1 to 100 characters: " + description);
        }
        return description;
    }
}
