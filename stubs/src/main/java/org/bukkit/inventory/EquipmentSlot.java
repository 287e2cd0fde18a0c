// Stand-in for Paper 1.21.1's org.bukkit.inventory.EquipmentSlot (stubs/).
package org.bukkit.inventory;

/**
 * Paper 1.21.1 also has BODY, which is absent here.
 */
public enum EquipmentSlot {
    HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD
}
