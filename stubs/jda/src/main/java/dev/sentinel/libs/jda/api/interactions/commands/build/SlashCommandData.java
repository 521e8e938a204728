// Stand-in for JDA/Discord: SlashCommandData, a slash command to register (name, description, options).
package dev.sentinel.libs.jda.api.interactions.commands.build;

import java.util.ArrayList;
import java.util.List;

public class SlashCommandData {

    private final String name;
    private final List<OptionData> options = new ArrayList<>();

    /**
     * Unlike JDA, the name is not checked for length or lowercase, and no description is kept.
     */
    SlashCommandData(String name) {
        this.name = name;
    }

    public SlashCommandData addOptions(OptionData... added) {
        options.addAll(List.of(added));
        return this;
    }

    public String getName() { return name; }

    public List<OptionData> getOptions() { return options; }

    /** e.g. "/punish <name> [action:warn|kick|ban|tempban|setback]". */
    @Override public String toString() {
        StringBuilder sb = new StringBuilder("/").append(name);
        for (OptionData o : options) sb.append(' ').append(o);
        return sb.toString();
    }
}
