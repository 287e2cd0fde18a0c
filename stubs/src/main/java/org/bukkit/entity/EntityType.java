// Stand-in for Paper 1.21.1's org.bukkit.entity.EntityType (stubs/): players, a few mobs and the projectiles used.
package org.bukkit.entity;

/**
 * Paper has many more types; valueOf on those throws here.
 */
public enum EntityType {
    PLAYER, ZOMBIE, SKELETON, COW, PIG,
    ARROW, SNOWBALL, EGG, FIREBALL, SMALL_FIREBALL, WITHER_SKULL, LIGHTNING_BOLT
}
