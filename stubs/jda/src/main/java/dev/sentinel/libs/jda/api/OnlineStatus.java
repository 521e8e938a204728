// Stand-in for JDA/Discord: OnlineStatus, the bot's status dot (only the value the code sets).
package dev.sentinel.libs.jda.api;

public enum OnlineStatus {
    ONLINE("online");

    private final String key;

    OnlineStatus(String key) { this.key = key; }

    public String getKey() { return key; }
}
