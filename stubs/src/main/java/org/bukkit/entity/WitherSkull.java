// Stand-in for Paper 1.21.1's org.bukkit.entity.WitherSkull (stubs/).
package org.bukkit.entity;

public interface WitherSkull extends Fireball {
    void setCharged(boolean charged);
}
