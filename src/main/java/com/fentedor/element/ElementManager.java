/*
 * Adds extra damage on top of a player's hit, based on the elements that LoreParser finds on the
 * weapon in the main hand. The element table has three sources: setConfigManager replaces it with
 * ConfigManager parameters, loadFromMyItemsConfig replaces it with MyItems definitions, and
 * loadConfig adds the four built-in defaults only while the table is empty. onHit runs at NORMAL
 * priority, so in Bukkit it runs before the HIGH-priority DamageHandler and reads the event damage
 * before that handler rewrites it. The element damage is taken directly off the target's health,
 * apart from the event damage, and particles matching each element are shown.
 */
package com.fentedor.element;

import com.fentedor.FenteDor;
import com.fentedor.config.ConfigManager;
import com.fentedor.importer.MyItemsConfigLoader;
import com.fentedor.lore.ItemData;
import com.fentedor.lore.LoreParser;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Element damage.
 *
 * Element definitions come from the ConfigManager, the MyItems config,
 * or the built-in defaults (Fire, Water, Nature, Wind).
 * Elements on the held weapon add extra damage on hit.
 */
public class ElementManager implements Listener {

    private final LoreParser loreParser;
    private final Random random = new Random();
    private boolean enabled = true;
    private Plugin plugin;
    private ConfigManager configMgr;

    public void setPlugin(Plugin plugin) { this.plugin = plugin; }
    /**
     * Setting the manager reloads the table at once, so it must follow any earlier table loading
     * that should be discarded.
     */
    public void setConfigManager(ConfigManager cm) { 
        this.configMgr = cm; 
        loadFromConfigManager(); 
    }

    // Element definitions by name
    private final Map<String, ElementDef> elements = new HashMap<>();

    /**
     * Mutable holder that the loaders fill in field by field. onHit reads only the two scale
     * values.
     */
    public static class ElementDef {
        public final String name;
        public double scaleBaseDmg;   // Scale Base DMG
        public double scalePercentDmg; // Scale Percent DMG
        public Map<String, Double> resistance = new HashMap<>(); // key -> multiplier
        public Map<String, MyItemsConfigLoader.PotionConf> attackerPotions = new HashMap<>();
        public Map<String, MyItemsConfigLoader.PotionConf> victimPotions = new HashMap<>();

        public ElementDef(String name) {
            this.name = name;
        }
    }

    public ElementManager(LoreParser loreParser) {
        this.loreParser = loreParser;
    }

    /**
     * The enabled flag is re-read on every call, but defaults are added only into an empty table,
     * so a reload never overwrites loaded definitions.
     */
    public void loadConfig(FileConfiguration config) {
        this.enabled = config.getBoolean("element.enabled", true);
        // keep definitions that were already loaded
        if (!elements.isEmpty()) return;
        initDefaults();
    }

    /**
     * Loads the element definitions from the ConfigManager.
     */
    private void loadFromConfigManager() {
        if (configMgr == null) return;
        // The table is cleared even if ConfigManager returns no elements; in that case a later
        // loadConfig falls back to the defaults.
        elements.clear();
        for (var entry : configMgr.getAllElementParams().entrySet()) {
            var ep = entry.getValue();
            ElementDef def = new ElementDef(ep.key);
            def.scaleBaseDmg = ep.scaleBaseDmg;
            def.scalePercentDmg = ep.scalePercentDmg;
            def.resistance.putAll(ep.resistance);
            // PotionParam -> PotionConf
            for (var pe : ep.attackerEffects.entrySet()) {
                var pc = pe.getValue();
                // Converts each PotionParam into a MyItems PotionConf with the same chance,
                // duration and grade, so both sources store the same type.
                def.attackerPotions.put(pe.getKey(), new MyItemsConfigLoader.PotionConf(pc.scaleChance, pc.scaleDuration, pc.grade));
            }
            for (var pe : ep.victimEffects.entrySet()) {
                var pc = pe.getValue();
                def.victimPotions.put(pe.getKey(), new MyItemsConfigLoader.PotionConf(pc.scaleChance, pc.scaleDuration, pc.grade));
            }
            // Entries are keyed by the param's own key, not by the map key, and parseBaseName
            // matches against these names.
            elements.put(ep.key, def);
        }
        if (plugin != null && FenteDor.DEBUG) {
            plugin.getLogger().info("[FenteDor] Loaded " + elements.size() + " element definitions from ConfigManager");
        }
    }

    /**
     * Replaces the element definitions with those of the MyItems config,
     * including resistance and attacker/victim potions.
     */
    public void loadFromMyItemsConfig(MyItemsConfigLoader loader) {
        if (loader == null || !loader.isLoaded()) return;
        var configs = loader.getElementConfigs();
        // An empty MyItems element section leaves the current table in place instead of clearing
        // it.
        if (configs.isEmpty()) return;

        elements.clear();
        for (var entry : configs.entrySet()) {
            var ec = entry.getValue();
            ElementDef def = new ElementDef(ec.key);
            def.scaleBaseDmg = ec.scaleBaseDmg;
            def.scalePercentDmg = ec.scalePercentDmg;
            def.resistance.putAll(ec.resistance);
            def.attackerPotions.putAll(ec.attackerEffects);
            def.victimPotions.putAll(ec.victimEffects);
            elements.put(ec.key, def);
        }
        if (FenteDor.DEBUG) {
            plugin.getLogger().info("[FenteDor] Loaded " + elements.size() + " element definitions from MyItems config");
        }
    }

    /**
     * Built-in element definitions.
     */
    private void initDefaults() {
        ElementDef fire = new ElementDef("Fire");
        fire.scaleBaseDmg = 0.1;
        fire.scalePercentDmg = 2.0;
        fire.resistance.put("Fire", 1.0);
        fire.resistance.put("Water", -1.5);
        fire.resistance.put("Nature", 2.0);
        fire.resistance.put("Wind", -1.0);
        elements.put("Fire", fire);

        ElementDef water = new ElementDef("Water");
        water.scaleBaseDmg = 0.05;
        water.scalePercentDmg = 1.2;
        water.resistance.put("Fire", 2.5);
        water.resistance.put("Water", -1.0);
        water.resistance.put("Nature", 0.5);
        water.resistance.put("Wind", -2.0);
        elements.put("Water", water);

        ElementDef nature = new ElementDef("Nature");
        nature.scaleBaseDmg = 0.08;
        nature.scalePercentDmg = 1.5;
        nature.resistance.put("Fire", -2.0);
        nature.resistance.put("Water", -0.5);
        nature.resistance.put("Nature", 1.0);
        nature.resistance.put("Wind", 1.5);
        elements.put("Nature", nature);

        ElementDef wind = new ElementDef("Wind");
        wind.scaleBaseDmg = 0.06;
        wind.scalePercentDmg = 1.8;
        wind.resistance.put("Fire", 1.0);
        wind.resistance.put("Water", 2.0);
        wind.resistance.put("Nature", -1.5);
        wind.resistance.put("Wind", -1.0);
        elements.put("Wind", wind);
    }

    /**
     * Adds element damage from the held weapon's elements.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        if (!enabled) return;
        if (!(event.getDamager() instanceof Player attacker)) return;
        if (!(event.getEntity() instanceof LivingEntity target)) return;
        if (target == attacker) return;

        // Only the main-hand item is parsed; elements on armor or the off-hand add nothing.
        ItemStack weapon = attacker.getEquipment().getItem(EquipmentSlot.HAND);
        ItemData data = loreParser.parse(weapon);
        if (data == null || data.getElements().isEmpty()) return;

        // per element: num * Scale Base DMG + event damage * num * Scale Percent DMG / 100
        double totalDamage = 0;
        for (var e : data.getElements().entrySet()) {
            String elemKey = e.getKey();
            double num = e.getValue();
            String elemBase = parseBaseName(elemKey);
            ElementDef def = elements.get(elemBase);
            if (def == null) continue;
            // Example: Fire 3 with defaults and event damage 10 gives 3*0.1 + 10*(3*2.0/100) = 0.3
            // + 0.6 = 0.9. Keys that resolve to no known element are skipped.
            totalDamage += num * def.scaleBaseDmg + event.getDamage() * (num * def.scalePercentDmg / 100.0);
        }

        // A total of zero or less applies nothing and shows no particles. Health is clamped at
        // zero so setHealth never receives a negative value.
        if (totalDamage > 0) {
            double newHealth = target.getHealth() - totalDamage;
            if (newHealth <= 0) {
                target.setHealth(0);
            } else {
                target.setHealth(newHealth);
            }
            showElementParticles(target, data.getElements());
        }
    }

    /**
     * Element key -> Element name
     * Examples: Fire -> Fire, WaterIV -> Water, FireII -> Fire
     */
    private String parseBaseName(String key) {
        // leading lowercase letters, first one capitalized
        StringBuilder sb = new StringBuilder();
        // Collects only a leading run of lowercase letters, so a key that starts with a capital,
        // such as "WaterIV", gives an empty candidate and falls through to the later checks.
        for (char c : key.toCharArray()) {
            if (!Character.isLowerCase(c)) break;
            sb.append(c);
        }
        if (sb.length() > 0) sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
        String candidate = sb.toString();
        if (elements.containsKey(candidate)) return candidate;
        // strip a trailing roman numeral
        String noNumber = key.replaceAll("[IVXivx]+$", "");
        if (noNumber.length() > 0 && elements.containsKey(noNumber)) return noNumber;
        // first known element the key starts with
        for (String knownElement : elements.keySet()) {
            if (key.startsWith(knownElement)) return knownElement;
        }
        // An unmatched key such as "Earth" returns the empty candidate, which finds no definition
        // and shows the default particle.
        return candidate;
    }

    private void showElementParticles(LivingEntity target, Map<String, Double> elemMap) {
        Location loc = target.getLocation().add(0, 1, 0);
        World world = target.getWorld();
        for (String elemKey : elemMap.keySet()) {
            String base = parseBaseName(elemKey);
            // Only the four built-in names have their own particle; any other element, including
            // configured ones, gets the CRIT burst.
            switch (base.toLowerCase()) {
                case "fire" -> world.spawnParticle(Particle.FLAME, loc, 8, 0.3, 0.3, 0.3, 0.05);
                case "water" -> world.spawnParticle(Particle.SPLASH, loc, 8, 0.3, 0.3, 0.3, 0.05);
                case "nature" -> world.spawnParticle(Particle.HAPPY_VILLAGER, loc, 8, 0.3, 0.3, 0.3, 0.05);
                case "wind" -> world.spawnParticle(Particle.CLOUD, loc, 8, 0.3, 0.3, 0.3, 0.1);
                default -> world.spawnParticle(Particle.CRIT, loc, 5, 0.2, 0.3, 0.2, 0.02);
            }
        }
    }
}
