/*
 * Tri-state flag: UNKNOWN sits beside DISABLED and ENABLED, so "not yet decided" stays distinct.
 */
package dev.sentinel.libs.packetevents.impl.util.viaversion;

enum ViaState {
    UNKNOWN,
    DISABLED,
    ENABLED
}
