// Stand-in for JDA/Discord: JDABuilder, which gathers the session settings and builds a JDA that logs in to the
// stand-in Discord (no network; any non-blank token is taken, as there is no Discord to check it against).
package dev.sentinel.libs.jda.api;

import dev.sentinel.libs.jda.api.entities.Activity;
import dev.sentinel.libs.jda.api.requests.GatewayIntent;
import dev.sentinel.libs.jda.api.utils.cache.CacheFlag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

public class JDABuilder {

    private final String token;
    private final EnumSet<GatewayIntent> intents = EnumSet.noneOf(GatewayIntent.class);
    private final EnumSet<CacheFlag> disabledCache = EnumSet.noneOf(CacheFlag.class);
    private final List<Object> listeners = new ArrayList<>();
    private boolean autoReconnect = true;
    private OnlineStatus status = OnlineStatus.ONLINE;
    private Activity activity;

    private JDABuilder(String token, Collection<GatewayIntent> intents) {
        this.token = token;
        this.intents.addAll(intents);
    }

    public static JDABuilder createLight(String token, Collection<GatewayIntent> intents) {
        return new JDABuilder(token, intents);
    }

    public JDABuilder disableCache(CacheFlag flag, CacheFlag... flags) {
        disabledCache.add(flag);
        disabledCache.addAll(Arrays.asList(flags));
        return this;
    }

    public JDABuilder setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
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
