// Stand-in for JDA/Discord: OptionData, one declared option of a slash command (type, name, required, number range
// and choices).
package dev.sentinel.libs.jda.api.interactions.commands.build;

import dev.sentinel.libs.jda.api.interactions.commands.OptionType;

import java.util.LinkedHashMap;
import java.util.Map;

public class OptionData {

    private final OptionType type;
    private final String name;
    private final boolean required;
    private Long minValue;
    private Long maxValue;
    private final Map<String, String> choices = new LinkedHashMap<>();

    public OptionData(OptionType type, String name, String description, boolean required) {
        this.type = type;
        this.name = name;
        this.required = required;
    }

    public OptionData setMinValue(long value) {
        minValue = value;
        return this;
    }

    public OptionData setMaxValue(long value) {
        maxValue = value;
        return this;
    }

    public OptionData addChoice(String name, String value) {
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
                : minValue != null ? ":" + minValue + ".." + maxValue : "";
        return required ? "<" + name + detail + ">" : "[" + name + detail + "]";
    }
}
