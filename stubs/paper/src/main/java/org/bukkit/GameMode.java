// Stand-in for the Paper API: org.bukkit.GameMode, written from Sentinel's calls.
package org.bukkit;

public enum GameMode {
    CREATIVE, SURVIVAL, ADVENTURE, SPECTATOR
}
