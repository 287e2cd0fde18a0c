// Stand-in for Paper 1.21.1's org.bukkit.enchantments.Enchantment (stubs/): the vanilla enchantments FenteDor names,
// found by key.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class Enchantment implements Keyed {
    private static final Map<String, Enchantment> BY_KEY = new LinkedHashMap<>();
    static {
        // Only these keys exist, so vanilla enchantments such as depth_strider or lure give null
        // here.
        for (String key : List.of("protection", "fire_protection", "feather_falling", "blast_protection",
                "projectile_protection", "respiration", "aqua_affinity", "thorns", "sharpness", "smite",
                "bane_of_arthropods", "knockback", "fire_aspect", "looting", "efficiency", "silk_touch", "unbreaking",
                "fortune", "power", "punch", "flame", "infinity", "loyalty", "riptide", "channeling", "sweeping_edge",
                "mending", "density", "breach", "wind_burst")) {
            NamespacedKey nk = NamespacedKey.minecraft(key);
            BY_KEY.put(key, new Enchantment() {
                @Override public NamespacedKey getKey() { return nk; }
            });
        }
    }

    /** Finds a vanilla enchantment by its key's name in any case, e.g. "SHARPNESS"; null when there is none. */
    public static Enchantment getByName(String name) {
        return name == null ? null : BY_KEY.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public String toString() {
        return "Enchantment[" + getKey() + "]";
    }
}
