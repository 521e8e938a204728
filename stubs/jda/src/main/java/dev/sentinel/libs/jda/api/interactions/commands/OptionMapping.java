// Stand-in for JDA/Discord: OptionMapping, one option value of a slash-command interaction.
package dev.sentinel.libs.jda.api.interactions.commands;

public class OptionMapping {

    private final String name;
    private final String value;

    public OptionMapping(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() { return name; }

    public String getAsString() { return value; }

    public int getAsInt() {
        return Integer.parseInt(value);
    }
}
