// Stand-in for JDA/Discord: Activity, the "watching ..." line under the bot's name.
package dev.sentinel.libs.jda.api.entities;

import java.util.Objects;

public final class Activity {

    private final String type;
    private final String name;

    private Activity(String type, String name) {
        if (name == null || name.isBlank()) throw new IllegalArgumentException("The activity name may not be blank");
        if (name.length() > 128) throw new IllegalArgumentException("The activity name may be at most 128 characters");
        this.type = type;
        this.name = name;
    }

    public static Activity watching(String name) {
        return new Activity("watching", name);
    }

    public String getName() { return name; }

    @Override public boolean equals(Object o) {
        return o instanceof Activity a && a.type.equals(type) && a.name.equals(name);
    }

    @Override public int hashCode() { return Objects.hash(type, name); }

    /** As Discord shows it, e.g. "watching 3 players | /status". */
    @Override public String toString() { return type + " " + name; }
}
