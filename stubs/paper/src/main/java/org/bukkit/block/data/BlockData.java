// Stand-in for the Paper API: org.bukkit.block.data.BlockData, written from Sentinel's calls.
package org.bukkit.block.data;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.bukkit.Material;

/** A block type with its state properties; its string form is "minecraft:name[key=value,...]". */
public class BlockData implements Cloneable {
    private final Material material;
    private TreeMap<String, String> properties;

    /** Made by Material.createBlockData; properties are the explicitly set states. */
    public BlockData(Material material, Map<String, String> properties) {
        this.material = Objects.requireNonNull(material, "material");
        this.properties = new TreeMap<>(properties);
    }

    public Material getMaterial() { return material; }

    /**
     * Only explicitly set properties are listed; Paper's getAsString lists every property of the
     * state, defaults included.
     */
    public String getAsString() {
        StringBuilder sb = new StringBuilder(material.getKey().toString());
        if (!properties.isEmpty()) {
            sb.append('[');
            properties.forEach((k, v) -> sb.append(k).append('=').append(v).append(','));
            sb.setCharAt(sb.length() - 1, ']');
        }
        return sb.toString();
    }

    @Override
    public BlockData clone() {
        try {
            BlockData copy = (BlockData) super.clone();
            copy.properties = new TreeMap<>(properties);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BlockData o && o.material == material && o.properties.equals(properties);
    }

    @Override
    public int hashCode() {
        return material.hashCode() * 31 + properties.hashCode();
    }

    @Override
    public String toString() {
        return "CraftBlockData{" + getAsString() + "}";
    }
}
