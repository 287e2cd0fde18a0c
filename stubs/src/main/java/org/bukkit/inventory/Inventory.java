// Stand-in for Paper 1.21.1's org.bukkit.inventory.Inventory (stubs/).
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    /** Returns what did not fit, by argument index; empty when everything was stored. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
