package com.fentedor.stats;

import com.fentedor.lore.ItemData;
import com.fentedor.lore.LoreParser;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Manages per-player aggregated stats derived from custom item lore.
 *
 * <p>Responsibilities:</p>
 * <ul>
 *   <li>Store a PlayerStats object per player</li>
 *   <li>Recalculate stats when equipment changes (dirty flag system)</li>
 *   <li>Apply offhand rules (DAMAGE-only, scalable or absolute)</li>
 *   <li>Apply slot rules (e.g. armor stats only count from armor slots)</li>
 * </ul>
 */
public class StatsManager {

    private final LoreParser loreParser;

    /** Per-player computed stats. */
    private final Map<UUID, PlayerStats> playerStats = new ConcurrentHashMap<>();

    /**
     * Dirty flag set: UUIDs whose equipment has changed since last recalculation.
     */
    private final Set<UUID> pendingUpdate = ConcurrentHashMap.newKeySet();

    /**
     * Slot rules. For each stat type, the set of EquipmentSlots that can contribute.
     */
    private final Map<String, Set<EquipmentSlot>> statSlotRules = new HashMap<>();

    /**
     * Factor applied to offhand DAMAGE when the item has no offhand override.
     */
    private double offhandScale = 0.5;

    public StatsManager(LoreParser loreParser) {
        this.loreParser = loreParser;
        initDefaultSlotRules();
    }

    private void initDefaultSlotRules() {
        // DAMAGE: main hand and offhand only
        statSlotRules.put("DAMAGE", EnumSet.of(EquipmentSlot.HAND, EquipmentSlot.OFF_HAND));
        // DEFENSE: armor slots
        statSlotRules.put("DEFENSE", EnumSet.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET));
        // HEALTH: any slot
        statSlotRules.put("HEALTH", EnumSet.allOf(EquipmentSlot.class));
        // Critical stats: main hand + offhand
        statSlotRules.put("CRITICAL_CHANCE", EnumSet.of(EquipmentSlot.HAND, EquipmentSlot.OFF_HAND));
        statSlotRules.put("CRITICAL_DAMAGE", EnumSet.of(EquipmentSlot.HAND, EquipmentSlot.OFF_HAND));
        // Combat rates: weapons
        statSlotRules.put("HIT_RATE", EnumSet.of(EquipmentSlot.HAND, EquipmentSlot.OFF_HAND));
        // Block/dodge: armor
        statSlotRules.put("BLOCK_RATE", EnumSet.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET));
        statSlotRules.put("DODGE_RATE", EnumSet.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET));
        // PvE/PvP: weapons
        statSlotRules.put("PVE_DAMAGE", EnumSet.of(EquipmentSlot.HAND, EquipmentSlot.OFF_HAND));
        statSlotRules.put("PVP_DAMAGE", EnumSet.of(EquipmentSlot.HAND, EquipmentSlot.OFF_HAND));
    }

    public void setStatSlots(String statKey, Set<EquipmentSlot> slots) {
        // The rule is stored upper-cased, but processSlot looks it up with the parser's key
        // exactly as given. EnumSet.copyOf throws if given an empty collection that is not an
        // EnumSet.
        statSlotRules.put(statKey.toUpperCase(), EnumSet.copyOf(slots));
    }

    public void setOffhandScale(double scale) {
        // No range is enforced. A value of 0 removes offhand DAMAGE from items that have no
        // override.
        this.offhandScale = scale;
    }

    // -------------------------------------------------------------------------
    // Accessors
    // -------------------------------------------------------------------------

    /**
     * Get the current aggregated stats for a player.
     * Returns a default PlayerStats if none have been calculated yet.
     */
    public PlayerStats getStats(Player player) {
        // Calling this creates and stores an empty entry for a player who has none yet.
        return playerStats.computeIfAbsent(player.getUniqueId(), id -> new PlayerStats());
    }

    // -------------------------------------------------------------------------
    // Dirty / scanning
    // -------------------------------------------------------------------------

    /**
     * Mark a player as needing a stat recalculation.
     */
    public void markDirty(Player player) {
        pendingUpdate.add(player.getUniqueId());
    }

    /**
     * Process all pending dirty players.
     */
    public void processPendingUpdates() {
        // Iterating over a copy lets markDirty run during processing. Each UUID is removed before
        // its recalculation, so a mark added meanwhile is kept for the next pass.
        Set<UUID> snapshot = new HashSet<>(pendingUpdate);
        for (UUID uuid : snapshot) {
            pendingUpdate.remove(uuid);
            Player player = Bukkit.getPlayer(uuid);
            // Players who are offline are dropped from the pending set without being recalculated.
            if (player != null && player.isOnline()) {
                recalculate(player);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Core calculation
    // -------------------------------------------------------------------------

    /**
     * Full recalculation of a player's stats from all equipped items.
     */
    public void recalculate(Player player) {
        PlayerStats stats = getStats(player);
        // The reset comes before the equipment check, so a player with no equipment ends up with
        // default stats, not stale ones.
        stats.reset();

        EntityEquipment equip = player.getEquipment();
        if (equip == null) return;

        // Only these six slots are read. Every stat is summed, so the order of the slots does not
        // change the result.
        processSlot(equip.getItem(EquipmentSlot.HAND),     EquipmentSlot.HAND,     stats);
        processSlot(equip.getItem(EquipmentSlot.OFF_HAND), EquipmentSlot.OFF_HAND, stats);
        processSlot(equip.getItem(EquipmentSlot.HEAD),     EquipmentSlot.HEAD,     stats);
        processSlot(equip.getItem(EquipmentSlot.CHEST),    EquipmentSlot.CHEST,    stats);
        processSlot(equip.getItem(EquipmentSlot.LEGS),     EquipmentSlot.LEGS,     stats);
        processSlot(equip.getItem(EquipmentSlot.FEET),     EquipmentSlot.FEET,     stats);

    }

    private void processSlot(ItemStack item, EquipmentSlot slot, PlayerStats stats) {
        if (item == null) return;
        ItemData data = loreParser.parse(item);
        if (data == null) return;

        boolean isOffhand = (slot == EquipmentSlot.OFF_HAND);

        for (Map.Entry<String, Double> entry : data.getAllStats().entrySet()) {
            String statKey = entry.getKey();
            double value   = entry.getValue();

            // Check slot rule  skip stats that don't contribute from this slot
            Set<EquipmentSlot> validSlots = statSlotRules.get(statKey);
            // A stat with no rule counts from every slot. Only stats that have a rule are
            // restricted to certain slots.
            if (validSlots != null && !validSlots.contains(slot)) continue;

            // Offhand DAMAGE special handling
            if (isOffhand && "DAMAGE".equals(statKey)) {
                // The override depends on its value. For example, with item DAMAGE 10, an override
                // of 50 gives 5, while an override of 150 gives 150 no matter what the item's
                // DAMAGE is.
                if (data.hasOffhandOverride()) {
                    // Up to 100: percentage of this item's DAMAGE value
                    double percent = data.getOffhandDamage();
                    if (percent <= 100) {
                        // An override of 0 or less yields zero or negative offhand damage.
                        value = value * (percent / 100.0);
                    }
                    // Above 100: used as an absolute damage value
                    else value = percent;
                } else {
                    // Use global scale
                    value = value * offhandScale;
                }
            }

            // The slot check comes before the offhand scaling, so scaling only ever applies where
            // DAMAGE is allowed from the offhand.
            stats.applyStat(statKey, value);
        }
    }

    // -------------------------------------------------------------------------
    // Cleanup
    // -------------------------------------------------------------------------

    /** Remove stats for a player when they disconnect. */
    public void removePlayer(UUID uuid) {
        // The dirty flag is cleared as well, so a pending update cannot recreate stats for a
        // player who has left.
        playerStats.remove(uuid);
        pendingUpdate.remove(uuid);
    }

    /** Force recalculate for all online players. */
    public void recalculateAll() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            recalculate(p);
        }
    }
}
