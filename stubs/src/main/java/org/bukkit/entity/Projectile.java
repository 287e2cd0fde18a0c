// Stand-in for Paper 1.21.1's org.bukkit.entity.Projectile (stubs/).
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {
    void setShooter(ProjectileSource source);
}
