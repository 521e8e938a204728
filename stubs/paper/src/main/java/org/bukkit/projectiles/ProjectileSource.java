// Stand-in for the Paper API: org.bukkit.projectiles.ProjectileSource, written from Sentinel's calls.
package org.bukkit.projectiles;

/** What can shoot a projectile (a living entity, or a dispenser in the real server). */
public interface ProjectileSource {
}
