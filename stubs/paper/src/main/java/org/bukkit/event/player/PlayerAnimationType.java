// Stand-in for the Paper API: org.bukkit.event.player.PlayerAnimationType, written from Sentinel's calls.
package org.bukkit.event.player;

public enum PlayerAnimationType { ARM_SWING, OFF_ARM_SWING }
