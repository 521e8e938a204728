// Stand-in for JDA/Discord: User, a Discord account (the bot itself, or the person at the server console).
package dev.sentinel.libs.jda.api.entities;

public class User {

    private final String id;
    private final String name;
    private final String discriminator;

    public User(String id, String name, String discriminator) {
        this.id = id;
        this.name = name;
        this.discriminator = discriminator;
    }

    public String getId() { return id; }

    public String getName() { return name; }

    /** "name#discriminator". */
    public String getAsTag() { return name + "#" + discriminator; }

    /** The mention markup Discord renders as @name. */
    public String getAsMention() { return "<@" + id + ">"; }
}
