// Stand-in for JDA/Discord: Member, a user as a member of the bot's guild, with the roles they hold.
package dev.sentinel.libs.jda.api.entities;

import java.util.List;

public class Member {

    private final User user;
    private final List<Role> roles;

    public Member(User user, List<Role> roles) {
        this.user = user;
        this.roles = List.copyOf(roles);
    }

    public User getUser() { return user; }

    public List<Role> getRoles() { return roles; }
}
