// Stand-in for Paper 1.21.1's org.bukkit.entity.Player (stubs/).
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, CommandSender {
    boolean isOnline();
    boolean isSneaking();
    void setSneaking(boolean sneak);
    /**
     * Paper deprecates this String form for the Component one.
     */
    void sendActionBar(String message);
    void sendActionBar(Component message);
    void playSound(Location location, Sound sound, float volume, float pitch);
}
