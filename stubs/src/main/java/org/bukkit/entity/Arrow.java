// Stand-in for Paper 1.21.1's org.bukkit.entity.Arrow (stubs/).
package org.bukkit.entity;

public interface Arrow extends Projectile {
}
