// Stand-in for PacketEvents: a compound tag (named tags, in insertion order), written from Sentinel's calls.
package dev.sentinel.libs.packetevents.api.protocol.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

public class NBTCompound extends NBT {
    private final Map<String, NBT> tags = new LinkedHashMap<>();

    public NBTCompound() {
    }

    public void setTag(String key, NBT tag) {
        tags.put(key, tag);
    }

    @Override
    public String toString() {
        StringJoiner j = new StringJoiner(",", "{", "}");
        for (Map.Entry<String, NBT> e : tags.entrySet()) {
            String key = e.getKey().matches("[A-Za-z0-9._+-]+") ? e.getKey() : quote(e.getKey());
            j.add(key + ":" + e.getValue());
        }
        return j.toString();
    }
}
