// Stand-in for PacketEvents: the text a client writes on a sign, written from Sentinel's calls. Field: lines (a
// String[] or List); a sign has four lines, missing ones are empty.
package dev.sentinel.libs.packetevents.api.wrapper.play.client;

import dev.sentinel.libs.packetevents.api.event.PacketReceiveEvent;
import dev.sentinel.libs.packetevents.api.wrapper.PacketWrapper;

import java.util.List;

public class WrapperPlayClientUpdateSign extends PacketWrapper {
    private final String[] textLines = {"", "", "", ""};

    public WrapperPlayClientUpdateSign(PacketReceiveEvent event) {
        super(event);
        List<String> lines = readStringList("lines");
        for (int i = 0; i < lines.size(); i++) {
            textLines[i] = lines.get(i);
        }
    }

    public String[] getTextLines() {
        return textLines;
    }
}
