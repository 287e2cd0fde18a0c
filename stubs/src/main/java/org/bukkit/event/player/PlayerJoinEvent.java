// Stand-in for Paper 1.21.1's org.bukkit.event.player.PlayerJoinEvent (stubs/).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player player) {
        super(player);
    }
}
