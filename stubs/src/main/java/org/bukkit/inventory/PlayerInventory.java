// Stand-in for Paper 1.21.1's org.bukkit.inventory.PlayerInventory (stubs/): 36 slots, the held one is the main hand.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    ItemStack getItem(EquipmentSlot slot);
    void setItem(EquipmentSlot slot, ItemStack item);
    int getHeldItemSlot();
    void setHeldItemSlot(int slot);
}
