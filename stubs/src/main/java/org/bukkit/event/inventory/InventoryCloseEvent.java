// Stand-in for Paper 1.21.1's org.bukkit.event.inventory.InventoryCloseEvent (stubs/).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;

/**
 * Extends Event, not Paper's InventoryEvent.
 */
public class InventoryCloseEvent extends Event {
    private final HumanEntity player;

    public InventoryCloseEvent(HumanEntity player) {
        this.player = player;
    }

    public HumanEntity getPlayer() { return player; }
}
