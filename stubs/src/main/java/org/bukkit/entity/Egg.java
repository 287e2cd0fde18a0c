// Stand-in for Paper 1.21.1's org.bukkit.entity.Egg (stubs/).
package org.bukkit.entity;

public interface Egg extends Projectile {
}
