// Stand-in for JDA/Discord: JDABuilder, which gathers the session settings and builds a JDA that logs in to the
// stand-in Discord (no network; any non-blank token is taken, as there is no Discord to check it against). Intents,
// caches and reconnecting change nothing without a gateway, so those settings are taken and not kept.
package dev.sentinel.libs.jda.api;

import dev.sentinel.libs.jda.api.entities.Activity;
import dev.sentinel.libs.jda.api.requests.GatewayIntent;
import dev.sentinel.libs.jda.api.utils.cache.CacheFlag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class JDABuilder {

    private final String token;
    private final List<Object> listeners = new ArrayList<>();
    private OnlineStatus status = OnlineStatus.ONLINE;
    private Activity activity;

    private JDABuilder(String token) {
        this.token = token;
    }

    public static JDABuilder createLight(String token, Collection<GatewayIntent> intents) {
        return new JDABuilder(token);
    }

    public JDABuilder disableCache(CacheFlag flag, CacheFlag... flags) {
        return this;
    }

    public JDABuilder setAutoReconnect(boolean autoReconnect) {
        return this;
    }

    public JDABuilder setStatus(OnlineStatus status) {
        this.status = status;
        return this;
    }

    public JDABuilder setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public JDABuilder addEventListeners(Object... listeners) {
        this.listeners.addAll(Arrays.asList(listeners));
        return this;
    }

    /** Starts the login; the session becomes CONNECTED shortly after, which awaitReady() waits for. */
    public JDA build() {
        if (token == null || token.isBlank()) throw new IllegalArgumentException("The bot token may not be blank");
        JDA jda = new JDA(token.trim(), status, activity, listeners);
        jda.login();
        return jda;
    }
}
