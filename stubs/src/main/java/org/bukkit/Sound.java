// Stand-in for Paper 1.21.1's org.bukkit.Sound (stubs/): the sounds FenteDor's sounds.yml names.
package org.bukkit;

public enum Sound {
    ENTITY_EXPERIENCE_ORB_PICKUP,
    ENTITY_PLAYER_ATTACK_NODAMAGE,
    ITEM_SHIELD_BLOCK,
    ENTITY_PLAYER_ATTACK_CRIT,
    ENTITY_BLAZE_SHOOT,
    ENTITY_ILLUSIONER_CAST_SPELL
}
