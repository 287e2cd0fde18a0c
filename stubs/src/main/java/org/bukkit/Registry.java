// Stand-in for Paper 1.21.1's org.bukkit.Registry (stubs/): only the enchantment registry, looked up by key.
package org.bukkit;

import net.kyori.adventure.key.Key;
import org.bukkit.enchantments.Enchantment;

public interface Registry<T extends Keyed> {
    Registry<Enchantment> ENCHANTMENT = key -> "minecraft".equals(key.namespace()) ? Enchantment.getByName(key.value()) : null;

    T get(Key key);
}
