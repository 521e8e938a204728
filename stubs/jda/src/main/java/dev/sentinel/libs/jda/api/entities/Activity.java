// Stand-in for JDA/Discord: Activity, the "watching ..." line under the bot's name.
package dev.sentinel.libs.jda.api.entities;

public final class Activity {

    private final String type;
    private final String name;

    private Activity(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public static Activity watching(String name) {
        return new Activity("watching", name);
    }

    /** As Discord shows it, e.g. "watching 3 players | /status". */
    @Override public String toString() { return type + " " + name; }
}
