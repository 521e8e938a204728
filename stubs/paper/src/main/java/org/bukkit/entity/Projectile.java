// Stand-in for the Paper API: org.bukkit.entity.Projectile, written from Sentinel's calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;

/** An arrow, trident, pearl, snowball, ... with the one who shot it. */
public class Projectile extends Entity {
    private ProjectileSource shooter;

    public Projectile(EntityType type, Location location) {
        super(type, location);
    }

    public ProjectileSource getShooter() { return shooter; }
    public void setShooter(ProjectileSource source) { shooter = source; }
}
