// Stand-in for JDA/Discord: Presence, the bot's status and activity as Discord shows them; a change is printed.
package dev.sentinel.libs.jda.api.managers;

import dev.sentinel.libs.jda.api.JDA;
import dev.sentinel.libs.jda.api.OnlineStatus;
import dev.sentinel.libs.jda.api.entities.Activity;
import dev.sentinel.libs.jda.standin.Discord;

public class Presence {

    private final JDA jda;
    private final OnlineStatus status;
    private volatile Activity activity;

    public Presence(JDA jda, OnlineStatus status, Activity activity) {
        this.jda = jda;
        this.status = status;
        this.activity = activity;
    }

    public void setActivity(Activity activity) {
        Activity before = this.activity;
        this.activity = activity;
        if (jda.getStatus() == JDA.Status.CONNECTED && !String.valueOf(before).equals(String.valueOf(activity))) {
            Discord.println("[discord] " + jda.getSelfUser().getAsTag() + " presence: " + describe());
        }
    }

    /** e.g. "online, watching 3 players | /status". */
    public String describe() {
        return status.getKey() + (activity != null ? ", " + activity : "");
    }
}
