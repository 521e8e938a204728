// Stand-in for PacketEvents: a book a client edits, written from Sentinel's calls. Field: pages (a String[] or List).
package dev.sentinel.libs.packetevents.api.wrapper.play.client;

import dev.sentinel.libs.packetevents.api.event.PacketReceiveEvent;
import dev.sentinel.libs.packetevents.api.wrapper.PacketWrapper;

import java.util.List;

public class WrapperPlayClientEditBook extends PacketWrapper {
    private final List<String> pages;

    public WrapperPlayClientEditBook(PacketReceiveEvent event) {
        super(event);
        pages = readStringList("pages");
    }

    public List<String> getPages() {
        return pages;
    }
}
