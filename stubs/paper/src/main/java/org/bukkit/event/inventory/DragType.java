// Stand-in for the Paper API: org.bukkit.event.inventory.DragType, written from Sentinel's calls.
package org.bukkit.event.inventory;

/** SINGLE: one item per slot (right button); EVEN: the stack split evenly (left button). */
public enum DragType { SINGLE, EVEN }
