// Stand-in for JDA/Discord: Role, a guild role a member holds (known here by its id).
package dev.sentinel.libs.jda.api.entities;

public class Role {

    private final String id;

    public Role(String id) { this.id = id; }

    public String getId() { return id; }
}
