// Stand-in for the Paper API: org.bukkit.inventory.EquipmentSlot, written from Sentinel's calls.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD, BODY;

}
