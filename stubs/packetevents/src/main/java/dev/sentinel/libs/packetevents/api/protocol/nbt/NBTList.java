// Stand-in for PacketEvents: a list tag holding tags of one kind, written from Sentinel's calls.
package dev.sentinel.libs.packetevents.api.protocol.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

public class NBTList<T extends NBT> extends NBT {
    private final List<T> tags = new ArrayList<>();

    private NBTList() {
    }

    public static NBTList<NBTCompound> createCompoundList() {
        return new NBTList<>();
    }

    public void addTag(T tag) {
        tags.add(tag);
    }

    @Override
    public String toString() {
        StringJoiner j = new StringJoiner(",", "[", "]");
        for (T t : tags) {
            j.add(t.toString());
        }
        return j.toString();
    }
}
