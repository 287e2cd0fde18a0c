// Stand-in for Paper 1.21.1's org.bukkit.event.player.PlayerInteractEvent (stubs/).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Paper's event is Cancellable and has getItem; this one has neither.
 */
public class PlayerInteractEvent extends PlayerEvent {
    private final Action action;
    private final ItemStack item;
    private final EquipmentSlot hand;

    public PlayerInteractEvent(Player player, Action action, ItemStack item, EquipmentSlot hand) {
        super(player);
        this.action = action;
        this.item = item;
        this.hand = hand;
    }

    public Action getAction() { return action; }

    /** The hand this interaction is for: a right-click fires once for each hand that holds an item. */
    public EquipmentSlot getHand() { return hand; }
}
