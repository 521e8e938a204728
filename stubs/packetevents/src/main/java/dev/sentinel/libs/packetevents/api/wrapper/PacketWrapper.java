// Stand-in for PacketEvents: the base of packet wrappers, written from Sentinel's calls. A packet here is its type
// plus named fields: a client wrapper reads the fields of the received packet (a Number, Boolean, String, byte[],
// String[] or List value; an enum or a payload may also come as text), a server wrapper writes the fields the host
// records and shows.
package dev.sentinel.libs.packetevents.api.wrapper;

import dev.sentinel.libs.packetevents.api.event.PacketReceiveEvent;
import dev.sentinel.libs.packetevents.api.protocol.packettype.PacketTypeCommon;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

public abstract class PacketWrapper {
    private final PacketTypeCommon packetType;
    private final Map<String, Object> fields;

    /** Reads a received packet. */
    protected PacketWrapper(PacketReceiveEvent event) {
        this.packetType = event.getPacketType();
        this.fields = event.getFields();
    }

    /** Builds a packet to send. */
    protected PacketWrapper(PacketTypeCommon packetType) {
        this.packetType = packetType;
        this.fields = new LinkedHashMap<>();
    }

    /** Host side: the packet's type. */
    public PacketTypeCommon getPacketType() {
        return packetType;
    }

    protected void write(String field, Object value) {
        fields.put(field, value);
    }

    protected boolean has(String field) {
        return fields.get(field) != null;
    }

    private Object read(String field) {
        Object v = fields.get(field);
        if (v == null) {
            throw new IllegalArgumentException(packetType + " packet has no field '" + field + "'");
        }
        return v;
    }

    protected double readDouble(String field) {
        return ((Number) read(field)).doubleValue();
    }

    protected float readFloat(String field) {
        return ((Number) read(field)).floatValue();
    }

    protected int readInt(String field) {
        return ((Number) read(field)).intValue();
    }

    protected boolean readBoolean(String field) {
        return (Boolean) read(field);
    }

    protected String readString(String field) {
        return read(field).toString();
    }

    /** A String[] or List as given. */
    protected List<String> readStringList(String field) {
        Object v = read(field);
        List<?> l = v instanceof Object[] a ? Arrays.asList(a) : (List<?>) v;
        return l.stream().map(String::valueOf).toList();
    }

    /** A byte[] as given, or a text as its UTF-8 bytes. */
    protected byte[] readBytes(String field) {
        Object v = read(field);
        return v instanceof byte[] b ? b.clone() : v.toString().getBytes(StandardCharsets.UTF_8);
    }

    protected <E extends Enum<E>> E readEnum(Class<E> type, String field) {
        Object v = read(field);
        return type.isInstance(v) ? type.cast(v) : Enum.valueOf(type, v.toString().trim().toUpperCase(Locale.ROOT));
    }

    @Override
    public String toString() {
        StringJoiner j = new StringJoiner(" ");
        j.add(String.valueOf(packetType));
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            Object v = e.getValue();
            String text = v instanceof byte[] b ? new String(b, StandardCharsets.UTF_8)
                    : v instanceof Object[] a ? Arrays.toString(a) : String.valueOf(v);
            j.add(e.getKey() + "=" + text);
        }
        return j.toString();
    }
}
