// Stand-in for Paper 1.21.1's org.bukkit.entity.Fireball (stubs/).
package org.bukkit.entity;

public interface Fireball extends Projectile {
}
