// Stand-in for Paper 1.21.1's org.bukkit.Keyed (stubs/).
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
