/*
 * Tri-state flag: UNKNOWN sits beside DISABLED and ENABLED, so "not yet decided" stays distinct.
 */
package dev.sentinel.libs.packetevents.impl.util.protocolsupport;

enum ProtocolSupportState {
    UNKNOWN,
    DISABLED,
    ENABLED
}
