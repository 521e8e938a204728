/*
 * Immutable holder for one name string, set once at construction.
 */
package dev.sentinel.libs.packetevents.impl.impl.netty;

public class BuildData {
    private final String name;

    public BuildData(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
