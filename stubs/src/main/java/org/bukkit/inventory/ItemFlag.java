// Stand-in for Paper 1.21.1's org.bukkit.inventory.ItemFlag (stubs/): the flags MyItems files carry.
package org.bukkit.inventory;

/**
 * Paper has more flags, such as HIDE_DYE; valueOf on those throws here.
 */
public enum ItemFlag {
    HIDE_ENCHANTS, HIDE_ATTRIBUTES, HIDE_UNBREAKABLE
}
