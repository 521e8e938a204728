// Stand-in for JDA/Discord: CacheFlag, the caches a session can turn off (taken, the stand-in caches none of them).
package dev.sentinel.libs.jda.api.utils.cache;

public enum CacheFlag {
    VOICE_STATE,
    EMOJI,
    STICKER,
    SCHEDULED_EVENTS
}
