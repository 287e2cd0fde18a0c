// Stand-in for Paper 1.21.1's org.bukkit.event.block.Action (stubs/).
package org.bukkit.event.block;

/**
 * Paper also has LEFT_CLICK_AIR, LEFT_CLICK_BLOCK and PHYSICAL, which are absent here.
 */
public enum Action {
    RIGHT_CLICK_AIR, RIGHT_CLICK_BLOCK
}
