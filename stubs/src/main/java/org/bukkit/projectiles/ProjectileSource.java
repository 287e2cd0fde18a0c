// Stand-in for Paper 1.21.1's org.bukkit.projectiles.ProjectileSource (stubs/).
package org.bukkit.projectiles;

public interface ProjectileSource {
}
