// Stand-in for PacketEvents: the listener registry, written from Sentinel's calls. callEvent runs the listeners by
// priority (registration order within one priority); a cancelled packet still reaches the later listeners, and a
// listener that throws is logged and does not stop the others.
package dev.sentinel.libs.packetevents.api.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventManager {
    private final Logger logger;
    private final List<PacketListenerAbstract> listeners = new ArrayList<>();

    public EventManager(Logger logger) {
        this.logger = logger;
    }

    public PacketListenerAbstract registerListener(PacketListenerAbstract listener) {
        synchronized (listeners) {
            listeners.add(listener);
            // stable sort: registration order is kept within one priority
            listeners.sort(Comparator.comparing(PacketListenerAbstract::getPriority));
        }
        return listener;
    }

    public void unregisterAllListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    public void callEvent(PacketReceiveEvent event) {
        List<PacketListenerAbstract> snapshot;
        synchronized (listeners) {
            snapshot = new ArrayList<>(listeners);
        }
        for (PacketListenerAbstract l : snapshot) {
            try {
                l.onPacketReceive(event);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Packet listener " + l.getClass().getName() + " failed on "
                        + event.getPacketType(), t);
            }
        }
    }
}
