// Stand-in for Paper 1.21.1's org.bukkit.inventory.EntityEquipment (stubs/): an empty slot holds AIR, never null.
package org.bukkit.inventory;

public interface EntityEquipment {
    ItemStack getItem(EquipmentSlot slot);
    void setItem(EquipmentSlot slot, ItemStack item);
}
