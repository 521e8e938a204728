// Stand-in for the Paper API: org.bukkit.block.Sign, written from Sentinel's calls.
package org.bukkit.block;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** A sign's four lines; setLine changes this snapshot, update() stores them at the block. */
public class Sign extends CraftBlockState {
    private final String[] lines;

    public Sign(Block block) {
        super(block);
        String[] stored = block.getWorld().tileData(getX(), getY(), getZ(), () -> new String[] {"", "", "", ""});
        this.lines = stored.clone();
    }

    public String[] getLines() { return lines.clone(); }
    public void setLine(int index, String line) { lines[index] = line == null ? "" : line; }

    public List<Component> lines() {
        List<Component> out = new ArrayList<>();
        for (String l : lines) out.add(Component.text(l));
        return out;
    }

    public Component line(int index) { return Component.text(lines[index]); }

    public void line(int index, Component line) {
        setLine(index, line == null ? "" : PlainTextComponentSerializer.plainText().serialize(line));
    }

    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (!super.update(force, applyPhysics)) return false;
        block.getWorld().setTileData(getX(), getY(), getZ(), lines.clone());
        return true;
    }
}
