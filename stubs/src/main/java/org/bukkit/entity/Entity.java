// Stand-in for Paper 1.21.1's org.bukkit.entity.Entity (stubs/).
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

/**
 * Declares only a few of the methods Paper's Entity has.
 */
public interface Entity {
    UUID getUniqueId();
    String getName();
    EntityType getType();
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    Vector getVelocity();
    void setVelocity(Vector velocity);
    List<Entity> getNearbyEntities(double x, double y, double z);
    int getFireTicks();
    void setFireTicks(int ticks);
    boolean isValid();
    boolean isDead();
    void remove();
}
