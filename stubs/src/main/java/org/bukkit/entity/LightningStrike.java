// Stand-in for Paper 1.21.1's org.bukkit.entity.LightningStrike (stubs/).
package org.bukkit.entity;

public interface LightningStrike extends Entity {
}
