// Stand-in for JDA/Discord: GatewayIntent, the gateway events a session asks for (taken, nothing is filtered).
package dev.sentinel.libs.jda.api.requests;

public enum GatewayIntent {
    GUILD_MESSAGES,
    MESSAGE_CONTENT
}
