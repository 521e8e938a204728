// Stand-in for JDA/Discord: OptionData, one declared option of a slash command (type, name, description, required,
// number range and choices), checked against Discord's rules for options.
package dev.sentinel.libs.jda.api.interactions.commands.build;

import dev.sentinel.libs.jda.api.interactions.commands.OptionType;

import java.util.LinkedHashMap;
import java.util.Map;

public class OptionData {

    private final OptionType type;
    private final String name;
    private final String description;
    private final boolean required;
    private Long minValue;
    private Long maxValue;
    private final Map<String, String> choices = new LinkedHashMap<>();

    public OptionData(OptionType type, String name, String description, boolean required) {
        this.type = type;
        this.name = Commands.checkName(name);
        this.description = Commands.checkDescription(description);
        this.required = required;
    }

    public OptionData setMinValue(long value) {
        if (type != OptionType.INTEGER) throw new IllegalArgumentException("Only a number option has a minimum");
        minValue = value;
        return this;
    }

    public OptionData setMaxValue(long value) {
        if (type != OptionType.INTEGER) throw new IllegalArgumentException("Only a number option has a maximum");
        maxValue = value;
        return this;
    }

    public OptionData addChoice(String name, String value) {
        if (type != OptionType.STRING) throw new IllegalArgumentException("A text choice needs a STRING option");
        if (choices.size() == 25) throw new IllegalArgumentException("An option may have at most 25 choices");
        choices.put(name, value);
        return this;
    }

    public OptionType getType() { return type; }

    public String getName() { return name; }

    public boolean isRequired() { return required; }

    public Long getMinValue() { return minValue; }

    public Long getMaxValue() { return maxValue; }

    /** Choice name to value, in the order added. */
    public Map<String, String> getChoices() { return choices; }

    /** As Discord's command list shows it: "<name>" when required, "[limit:1..25]" or "[action:warn|kick]" when not. */
    @Override public String toString() {
        String detail = !choices.isEmpty() ? ":" + String.join("|", choices.values())
                : minValue != null || maxValue != null
                ? ":" + (minValue != null ? minValue : "") + ".." + (maxValue != null ? maxValue : "") : "";
        return required ? "<" + name + detail + ">" : "[" + name + detail + "]";
    }
}
