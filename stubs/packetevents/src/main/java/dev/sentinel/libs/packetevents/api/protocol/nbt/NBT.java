// Stand-in for PacketEvents: the base of NBT tags, written from Sentinel's calls. toString gives the tag in the
// stringified NBT form (e.g. {front_text:{messages:[{translate:"key"}]}}), which is how sent packets are shown.
package dev.sentinel.libs.packetevents.api.protocol.nbt;

public abstract class NBT {
    NBT() {
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder(s.length() + 2).append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\');
            }
            b.append(c);
        }
        return b.append('"').toString();
    }
}
