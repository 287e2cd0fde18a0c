// Stand-in for Paper 1.21.1's org.bukkit.event.player.PlayerItemHeldEvent (stubs/): fired before the held slot changes.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Paper's has getPreviousSlot, getNewSlot and cancelling; this one has none.
 */
public class PlayerItemHeldEvent extends PlayerEvent {
    private final int previous;
    private final int current;

    public PlayerItemHeldEvent(Player player, int previous, int current) {
        super(player);
        this.previous = previous;
        this.current = current;
    }
}
