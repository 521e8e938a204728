package dev.sentinel.listeners;

import dev.sentinel.SentinelAI;

/**
 * Packet-level listener stub. ProtocolLib is not bundled, so registering
 * only logs that packet-level listening is disabled.
 */
public class PacketListener {

    private final SentinelAI plugin;

    public PacketListener(SentinelAI plugin) {
        this.plugin = plugin;
    }

    /**
     * Only logs a message. No packet handlers are registered, so nothing listens at packet level.
     */
    public void register() {
        plugin.getLogger().info("[SentinelAI] Packet-level listener: disabled (ProtocolLib not bundled).");
    }
}
