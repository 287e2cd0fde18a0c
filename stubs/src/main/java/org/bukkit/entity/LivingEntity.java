// Stand-in for Paper 1.21.1's org.bukkit.entity.LivingEntity (stubs/).
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
    double getHealth();
    /** Throws IllegalArgumentException outside 0..max health, as Paper does. */
    void setHealth(double health);
    /**
     * Paper marks this deprecated in favour of the max health attribute, and this stub does not.
     */
    double getMaxHealth();
    void damage(double amount, Entity source);
    Location getEyeLocation();
    boolean hasLineOfSight(Entity other);
    EntityEquipment getEquipment();
    boolean addPotionEffect(PotionEffect effect);
    boolean hasPotionEffect(PotionEffectType type);
    void removePotionEffect(PotionEffectType type);
    Collection<PotionEffect> getActivePotionEffects();
}
