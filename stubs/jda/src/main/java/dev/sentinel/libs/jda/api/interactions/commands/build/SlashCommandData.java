// Stand-in for JDA/Discord: SlashCommandData, a slash command to register (name, description, options).
package dev.sentinel.libs.jda.api.interactions.commands.build;

import java.util.ArrayList;
import java.util.List;

public class SlashCommandData {

    private final String name;
    private final List<OptionData> options = new ArrayList<>();

    SlashCommandData(String name, String description) {
        this.name = Commands.checkName(name);
        Commands.checkDescription(description);
    }

    /** Discord keeps at most 25 options and every required option before the optional ones. */
    public SlashCommandData addOptions(OptionData... added) {
        for (OptionData o : added) {
            if (options.size() == 25) throw new IllegalArgumentException("A command may have at most 25 options");
            if (o.isRequired() && options.stream().anyMatch(p -> !p.isRequired())) {
                throw new IllegalArgumentException("Required option " + o.getName() + " may not follow an optional one");
            }
            if (options.stream().anyMatch(p -> p.getName().equals(o.getName()))) {
                throw new IllegalArgumentException("Option " + o.getName() + " is declared twice");
            }
            options.add(o);
        }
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
