// Stand-in for the Paper API: org.bukkit.GameMode, written from Sentinel's calls.
package org.bukkit;

public enum GameMode {
    CREATIVE(1), SURVIVAL(0), ADVENTURE(2), SPECTATOR(3);

    private final int value;

    GameMode(int value) {
        this.value = value;
    }

    public int getValue() { return value; }

}
