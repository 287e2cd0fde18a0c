// Stand-in for Paper 1.21.1's org.bukkit.inventory.meta.ItemMeta (stubs/); standin.StandinItemMeta implements it.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();
    /**
     * Paper deprecates the String name and lore methods for Component ones.
     */
    String getDisplayName();
    void setDisplayName(String name);
    boolean hasLore();
    List<String> getLore();
    void setLore(List<String> lore);
    boolean hasEnchants();
    Map<Enchantment, Integer> getEnchants();
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);
    Set<ItemFlag> getItemFlags();
    void addItemFlags(ItemFlag... flags);
    boolean isUnbreakable();
    void setUnbreakable(boolean unbreakable);
    boolean hasCustomModelData();
    int getCustomModelData();
    void setCustomModelData(Integer data);
    PersistentDataContainer getPersistentDataContainer();
    ItemMeta clone();
}
