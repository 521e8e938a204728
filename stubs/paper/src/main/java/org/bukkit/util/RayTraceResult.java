// Stand-in for the Paper API: org.bukkit.util.RayTraceResult, written for Sentinel's checks.
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;

/** Where a ray trace hit, and the block or entity it hit. */
public class RayTraceResult {
    private final Vector hitPosition;
    private final Block hitBlock;
    private final BlockFace hitBlockFace;
    private final Entity hitEntity;

    public RayTraceResult(Vector hitPosition) {
        this(hitPosition, null, null, null);
    }

    public RayTraceResult(Vector hitPosition, Entity hitEntity) {
        this(hitPosition, null, null, hitEntity);
    }

    public RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace hitBlockFace) {
        this(hitPosition, hitBlock, hitBlockFace, null);
    }

    public RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace hitBlockFace, Entity hitEntity) {
        this.hitPosition = hitPosition.clone();
        this.hitBlock = hitBlock;
        this.hitBlockFace = hitBlockFace;
        this.hitEntity = hitEntity;
    }

    public Vector getHitPosition() { return hitPosition.clone(); }

    @Override
    public String toString() {
        return "RayTraceResult [hitPosition=" + hitPosition + ", hitBlock=" + hitBlock + ", hitBlockFace=" + hitBlockFace + ", hitEntity=" + hitEntity + "]";
    }
}
