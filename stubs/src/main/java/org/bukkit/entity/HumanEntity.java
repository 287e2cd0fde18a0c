// Stand-in for Paper 1.21.1's org.bukkit.entity.HumanEntity (stubs/).
package org.bukkit.entity;

import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity {
    PlayerInventory getInventory();
}
