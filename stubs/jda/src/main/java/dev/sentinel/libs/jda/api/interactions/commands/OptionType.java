// Stand-in for JDA/Discord: OptionType, the type of a slash-command option (the two the code declares).
package dev.sentinel.libs.jda.api.interactions.commands;

public enum OptionType {
    STRING,
    INTEGER
}
