// Stand-in for Paper 1.21.1's org.bukkit.entity.Snowball (stubs/).
package org.bukkit.entity;

public interface Snowball extends Projectile {
}
