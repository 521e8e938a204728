// Stand-in for JDA/Discord: OptionMapping, one option value of a slash-command interaction, typed by its OptionType.
package dev.sentinel.libs.jda.api.interactions.commands;

public class OptionMapping {

    private final OptionType type;
    private final String name;
    private final String value;

    public OptionMapping(OptionType type, String name, String value) {
        this.type = type;
        this.name = name;
        this.value = value;
    }

    public String getName() { return name; }

    public String getAsString() { return value; }

    /** Only an INTEGER option has a number. */
    public int getAsInt() {
        if (type != OptionType.INTEGER) throw new IllegalStateException("Option " + name + " is " + type + ", not INTEGER");
        return (int) Long.parseLong(value);
    }
}
