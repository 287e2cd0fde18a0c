// Stand-in for Paper 1.21.1's org.bukkit.entity.SmallFireball (stubs/).
package org.bukkit.entity;

public interface SmallFireball extends Fireball {
}
