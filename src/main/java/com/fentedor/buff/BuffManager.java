/*
 * Keeps players' potion effects in step with the buffs found in the lore of what they hold and
 * wear. The repeating task from start calls applyBuffs for each online player. applyBuffs asks
 * LoreParser about six equipment slots and keeps the highest level per buff name. It then maps
 * each name through a static alias table and applies a short effect that the next run renews.
 * loadConfig sets the enabled flag and the period, so it must run before start for a new period to
 * apply.
 */
package com.fentedor.buff;

import com.fentedor.lore.ItemData;
import com.fentedor.lore.LoreParser;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class BuffManager {

    private final Plugin plugin;
    private final LoreParser loreParser;

    /**
     * Ticks between task runs, and also the base for each effect's length.
     */
    private int periodEffect = 100;
    private boolean enabled  = true;
    /**
     * Scheduler id of the running task, or -1 when none is scheduled; start tests it so the task
     * is never scheduled twice.
     */
    private int taskId       = -1;

    /**
     * Several names are aliases of one type, e.g. STRENGTH and INCREASE_DAMAGE. applyBuffs ignores
     * names missing here, and clearBuffs removes every type listed.
     */
    private static final Map<String, PotionEffectType> BUFF_MAP = new HashMap<>();
    static {
        BUFF_MAP.put("SPEED",             PotionEffectType.SPEED);
        BUFF_MAP.put("FAST_DIGGING",      PotionEffectType.HASTE);
        BUFF_MAP.put("INCREASE_DAMAGE",   PotionEffectType.STRENGTH);
        BUFF_MAP.put("JUMP",              PotionEffectType.JUMP_BOOST);
        BUFF_MAP.put("REGENERATION",      PotionEffectType.REGENERATION);
        BUFF_MAP.put("DAMAGE_RESISTANCE", PotionEffectType.RESISTANCE);
        BUFF_MAP.put("FIRE_RESISTANCE",   PotionEffectType.FIRE_RESISTANCE);
        BUFF_MAP.put("WATER_BREATHING",   PotionEffectType.WATER_BREATHING);
        BUFF_MAP.put("HEALTH_BOOST",      PotionEffectType.HEALTH_BOOST);
        BUFF_MAP.put("ABSORPTION",        PotionEffectType.ABSORPTION);
        BUFF_MAP.put("NIGHT_VISION",      PotionEffectType.NIGHT_VISION);
        BUFF_MAP.put("LUCK",              PotionEffectType.LUCK);
        BUFF_MAP.put("INVISIBILITY",      PotionEffectType.INVISIBILITY);
        BUFF_MAP.put("SATURATION",        PotionEffectType.SATURATION);
        BUFF_MAP.put("VISION",            PotionEffectType.NIGHT_VISION);
        BUFF_MAP.put("STRENGTH",          PotionEffectType.STRENGTH);
        BUFF_MAP.put("PROTECTION",        PotionEffectType.RESISTANCE);
        BUFF_MAP.put("ABSORB",            PotionEffectType.ABSORPTION);
        BUFF_MAP.put("HASTE",             PotionEffectType.HASTE);
        BUFF_MAP.put("SATURAION",         PotionEffectType.SATURATION);
    }

    public BuffManager(Plugin plugin, LoreParser loreParser) {
        this.plugin     = plugin;
        this.loreParser = loreParser;
    }

    public void loadConfig(FileConfiguration cfg) {
        this.enabled      = cfg.getBoolean("buff.enabled", true);
        this.periodEffect = cfg.getInt("buff.period-effect", 100);
    }

    public void start() {
        // The first run comes 20 ticks after scheduling, then one every periodEffect ticks.
        if (!enabled || taskId != -1) return;
        taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(
            plugin, this::applyAllBuffs, 20L, (long) periodEffect);
    }

    public void stop() {
        if (taskId != -1) {
            Bukkit.getScheduler().cancelTask(taskId);
            // Resetting the id lets a later start schedule a fresh task.
            taskId = -1;
        }
    }

    private void applyAllBuffs() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            applyBuffs(player);
        }
    }

    public void applyBuffs(Player player) {
        if (!enabled) return;

        EntityEquipment equipment = player.getEquipment();
        if (equipment == null) return;

        Map<String, Integer> mergedBuffs = new HashMap<>();

        checkSlot(equipment.getItem(EquipmentSlot.HAND),     mergedBuffs);
        checkSlot(equipment.getItem(EquipmentSlot.OFF_HAND), mergedBuffs);
        checkSlot(equipment.getItem(EquipmentSlot.HEAD),     mergedBuffs);
        checkSlot(equipment.getItem(EquipmentSlot.CHEST),    mergedBuffs);
        checkSlot(equipment.getItem(EquipmentSlot.LEGS),     mergedBuffs);
        checkSlot(equipment.getItem(EquipmentSlot.FEET),     mergedBuffs);

        for (Map.Entry<String, Integer> e : mergedBuffs.entrySet()) {
            PotionEffectType type = BUFF_MAP.get(e.getKey());
            if (type == null) continue;

            // Lore levels start at 1 while amplifiers start at 0: level 3 gives amplifier 2, and
            // level 0 or below is clamped to 0.
            int amplifier  = Math.max(0, e.getValue() - 1);
            // Adds 40 ticks past the period, e.g. 100 + 40 = 140, so the effect does not lapse
            // before the next run. The flags make it ambient, with no particles and with its icon
            // shown.
            int duration   = periodEffect + 40;
            player.addPotionEffect(new PotionEffect(
                type, duration, amplifier, true, false, true));
        }
    }

    private void checkSlot(ItemStack stack, Map<String, Integer> map) {
        if (stack == null) return;
        ItemData data = loreParser.parse(stack);
        if (data == null) return;
        for (Map.Entry<String, Integer> e : data.getBuffs().entrySet()) {
            // Keeps the higher level when slots repeat a buff: SPEED 2 on the helmet and SPEED 3
            // on the boots give SPEED 3, not 5.
            map.merge(e.getKey(), e.getValue(), Math::max);
        }
    }

    public void refreshBuffs(Player player) {
        // Clearing first drops effects whose item was taken off, because applyBuffs only adds or
        // renews.
        clearBuffs(player);
        applyBuffs(player);
    }

    public void clearBuffs(Player player) {
        // Removes any active effect of a mapped type, whatever gave it, because the manager does
        // not record which effects it applied.
        for (PotionEffectType type : BUFF_MAP.values()) {
            if (player.hasPotionEffect(type)) {
                player.removePotionEffect(type);
            }
        }
    }

    public boolean isEnabled() { return enabled; }
}
