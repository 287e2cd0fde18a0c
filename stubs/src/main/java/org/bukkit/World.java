// Stand-in for Paper 1.21.1's org.bukkit.World (stubs/): one flat world; standin.StandinWorld implements it.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LightningStrike;

public interface World {
    String getName();
    <T extends Entity> T spawn(Location location, Class<T> clazz);
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);
    int getHighestBlockYAt(Location location);
    LightningStrike strikeLightningEffect(Location location);
    void playSound(Location location, Sound sound, float volume, float pitch);
    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);
    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);
}
