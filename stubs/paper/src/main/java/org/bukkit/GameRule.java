// Stand-in for the Paper API: org.bukkit.GameRule, written from Sentinel's calls.
package org.bukkit;

/** A world game rule with its value type; each world keeps its own values (World.getGameRuleValue/setGameRule). */
public final class GameRule<T> {
    public static final GameRule<Boolean> DO_IMMEDIATE_RESPAWN = new GameRule<>(Boolean.class, false);

    private final Class<T> type;
    final T defaultValue;

    private GameRule(Class<T> type, T defaultValue) {
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public Class<T> getType() { return type; }
}
