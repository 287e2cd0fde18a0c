/*
 * Reads the plugin's four YAML files from its data folder into in-memory maps and serves them
 * through lookup methods. loadAll first copies any missing file from the bundled resources, then
 * runs the four loaders in a fixed order. Each loader returns early when its file is absent, which
 * leaves its maps as they were; otherwise it clears and refills them. The identifier and label
 * getters translate '&' color codes and fall back to a plain label for unknown keys, while the
 * param getters return the stored objects or null. The getAll methods return read-only views over
 * the live maps, so callers see later reloads.
 */
package com.fentedor.config;

import com.fentedor.FenteDor;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * JavaPlugin-based ConfigManager for FenteDor.
 * Loads: config.yml, ability_weapon.yml, power_special.yml, element.yml
 */
public class ConfigManager {

    /**
     * Supplies the data folder, the bundled resources and the logger.
     */
    private final JavaPlugin plugin;

    // ── config.yml ──────────────────────────────────────
    private final Map<String, String> statIdentifiers    = new LinkedHashMap<>();
    /**
     * The identifier maps are keyed by the normalized name built in loadMainConfig and hold the
     * raw text with '&' codes; only the getters translate the codes.
     */
    private final Map<String, String> abilityIdentifiers = new LinkedHashMap<>();
    private final Map<String, String> buffIdentifiers    = new LinkedHashMap<>();
    private final Map<String, String> debuffIdentifiers  = new LinkedHashMap<>();
    /**
     * Keyed by the full config key with its click- prefix, e.g. click-right, not by a normalized
     * name.
     */
    private final Map<String, String> powerClickLabels   = new LinkedHashMap<>();
    /**
     * Holds every key under the format section as written, with no prefix filter.
     */
    private final Map<String, String> formatStrings      = new LinkedHashMap<>();

    // ── ability_weapon.yml ──────────────────────────────
    private final Map<String, AbilityParam> abilityParams = new LinkedHashMap<>();

    // ── power_special.yml ───────────────────────────────
    private final Map<String, PowerParam> powerParams = new LinkedHashMap<>();

    // ── element.yml ─────────────────────────────────────
    private final Map<String, ElementParam> elementParams = new LinkedHashMap<>();

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * saveDefaults must run first so that the loaders find their files on a fresh install.
     */
    public void loadAll() {
        saveDefaults();
        loadMainConfig();
        loadAbilityWeapon();
        loadPowerSpecial();
        loadElementConfig();
        if (FenteDor.DEBUG) {
            plugin.getLogger().info("[FenteDor] ConfigManager loaded: "
                + statIdentifiers.size() + " stat ids, "
                + abilityIdentifiers.size() + " ability ids, "
                + buffIdentifiers.size() + " buff ids, "
                + abilityParams.size() + " ability params, "
                + powerParams.size() + " power params, "
                + elementParams.size() + " elements");
        }
    }

    private void saveDefaults() {
        saveResourceIfMissing("config.yml");
        saveResourceIfMissing("ability_weapon.yml");
        saveResourceIfMissing("power_special.yml");
        saveResourceIfMissing("element.yml");
    }

    /**
     * Creates the data folder if needed and copies the bundled resource of the same name. If the
     * jar has no such resource, nothing is written and the matching loader later returns early.
     * Failures are logged as warnings, not rethrown, so loading goes on with whatever files exist.
     */
    private void saveResourceIfMissing(String name) {
        File f = new File(plugin.getDataFolder(), name);
        if (!f.exists()) {
            plugin.getDataFolder().mkdirs();
            try (InputStream in = plugin.getResource(name)) {
                if (in != null) {
                    Files.copy(in, f.toPath());
                    if (FenteDor.DEBUG) {
                        plugin.getLogger().info("[FenteDor] Saved default " + name);
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().warning("[FenteDor] Failed to save " + name + ": " + e.getMessage());
            }
        }
    }

    private void loadMainConfig() {
        File f = new File(plugin.getDataFolder(), "config.yml");
        // Returning before the clear calls keeps the previous maps when the file is missing at
        // reload.
        if (!f.exists()) return;
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(f);

        statIdentifiers.clear();
        ConfigurationSection stats = cfg.getConfigurationSection("stats");
        if (stats != null) {
            for (String key : stats.getKeys(false)) {
                if (key.startsWith("identifier-")) {
                    // Strips the prefix and normalizes the rest: identifier-crit-chance becomes
                    // CRIT_CHANCE. Keys without the prefix are skipped.
                    String statKey = key.substring("identifier-".length()).toUpperCase().replace('-', '_');
                    statIdentifiers.put(statKey, stats.getString(key, ""));
                }
            }
        }

        abilityIdentifiers.clear();
        ConfigurationSection abilitySection = cfg.getConfigurationSection("ability");
        if (abilitySection != null) {
            for (String key : abilitySection.getKeys(false)) {
                if (key.startsWith("identifier-")) {
                    // Uses the same normalization as the stats section.
                    String abilityKey = key.substring("identifier-".length()).toUpperCase().replace('-', '_');
                    abilityIdentifiers.put(abilityKey, abilitySection.getString(key, ""));
                }
            }
        }

        // Buff identifiers come from the passive section, not from a section named buff.
        buffIdentifiers.clear();
        ConfigurationSection passive = cfg.getConfigurationSection("passive");
        if (passive != null) {
            for (String key : passive.getKeys(false)) {
                if (key.startsWith("identifier-")) {
                    String buffKey = key.substring("identifier-".length()).toUpperCase().replace('-', '_');
                    buffIdentifiers.put(buffKey, passive.getString(key, ""));
                }
            }
        }

        debuffIdentifiers.clear();
        ConfigurationSection debuff = cfg.getConfigurationSection("debuff");
        if (debuff != null) {
            for (String key : debuff.getKeys(false)) {
                if (key.startsWith("identifier-")) {
                    String debuffKey = key.substring("identifier-".length()).toUpperCase().replace('-', '_');
                    debuffIdentifiers.put(debuffKey, debuff.getString(key, ""));
                }
            }
        }

        powerClickLabels.clear();
        ConfigurationSection power = cfg.getConfigurationSection("power");
        if (power != null) {
            for (String key : power.getKeys(false)) {
                if (key.startsWith("click-")) {
                    // Unlike the sections above, the key is stored whole with its prefix;
                    // getPowerClickLabel rebuilds that form when looking it up.
                    powerClickLabels.put(key, power.getString(key, ""));
                }
            }
        }

        formatStrings.clear();
        ConfigurationSection format = cfg.getConfigurationSection("format");
        if (format != null) {
            for (String key : format.getKeys(false)) {
                formatStrings.put(key, format.getString(key, ""));
            }
        }
    }

    private void loadAbilityWeapon() {
        File f = new File(plugin.getDataFolder(), "ability_weapon.yml");
        if (!f.exists()) return;
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(f);

        abilityParams.clear();
        // Each top-level section is one ability, and values that are not sections are skipped. Ids
        // are uppercased so that getAbilityParam matches any case of the same name.
        for (String key : cfg.getKeys(false)) {
            ConfigurationSection src = cfg.getConfigurationSection(key);
            if (src == null) continue;

            String id = key.toUpperCase();
            AbilityParam ap = new AbilityParam(id);
            // Missing keys fall back to the same defaults that the AbilityParam fields start with.
            ap.maxGrade      = src.getInt("Max_Grade", 10);
            ap.baseDuration  = src.getInt("Base_Duration_Effect", 0);
            ap.scaleDuration = src.getInt("Scale_Duration_Effect", 0);

            // Accepts either key name; Scale_Base_Bonus_Damage takes precedence
            ap.baseBonusDmg   = src.getDouble("Scale_Base_Bonus_Damage",
                                    src.getDouble("Scale_Base_Additional_Damage", 0));
            ap.scalePercentDmg = src.getDouble("Scale_Base_Percent_Damage", 0);
            ap.castBonusDmg    = src.getDouble("Scale_Cast_Bonus_Damage", 0);
            ap.castPercentDmg  = src.getDouble("Scale_Cast_Percent_Damage", 0);

            abilityParams.put(id, ap);
        }
    }

    private void loadPowerSpecial() {
        File f = new File(plugin.getDataFolder(), "power_special.yml");
        if (!f.exists()) return;
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(f);

        powerParams.clear();
        for (String key : cfg.getKeys(false)) {
            ConfigurationSection src = cfg.getConfigurationSection(key);
            if (src == null) continue;

            String id = key.toUpperCase();
            PowerParam pp = new PowerParam(id);
            // Here the Base_ keys fill the damage fields, while ability_weapon.yml uses Scale_
            // keys for the matching fields; scalePercentDmg is read from Base_Percent_Damage.
            pp.baseBonusDmg   = src.getDouble("Base_Additional_Damage", 0);
            pp.scalePercentDmg = src.getDouble("Base_Percent_Damage", 0);
            pp.duration       = src.getInt("Duration_Effect", 0);

            powerParams.put(id, pp);
        }
    }

    private void loadElementConfig() {
        File f = new File(plugin.getDataFolder(), "element.yml");
        if (!f.exists()) return;
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(f);

        elementParams.clear();
        for (String key : cfg.getKeys(false)) {
            ConfigurationSection src = cfg.getConfigurationSection(key);
            if (src == null) continue;

            // Element keys keep their case, unlike ability and power ids. So fire and FIRE are
            // separate entries, and getElementParam needs the exact spelling.
            ElementParam ep = new ElementParam(key);
            ep.keylore         = src.getString("Keylore", "");
            ep.scaleBaseDmg    = src.getDouble("Scale_Base_Additional_Damage", 0);
            ep.scalePercentDmg = src.getDouble("Scale_Base_Percent_Damage", 0);

            // Every key under Resistance becomes one entry, with the key as written.
            ConfigurationSection res = src.getConfigurationSection("Resistance");
            if (res != null) {
                for (String k : res.getKeys(false)) {
                    ep.resistance.put(k, res.getDouble(k));
                }
            }

            ConfigurationSection pta = src.getConfigurationSection("Potion_To_Attacker");
            if (pta != null) {
                for (String k : pta.getKeys(false)) {
                    // Entries that are not sections are skipped. Missing fields give chance 0,
                    // duration 0 and grade 1.
                    ConfigurationSection pot = pta.getConfigurationSection(k);
                    if (pot != null) {
                        ep.attackerEffects.put(k, new PotionParam(
                            pot.getDouble("Scale_Chance", 0),
                            pot.getDouble("Scale_Duration", 0),
                            pot.getInt("Grade", 1)
                        ));
                    }
                }
            }

            // Has the same shape and defaults as Potion_To_Attacker, but fills victimEffects.
            ConfigurationSection ptv = src.getConfigurationSection("Potion_To_Victims");
            if (ptv != null) {
                for (String k : ptv.getKeys(false)) {
                    ConfigurationSection pot = ptv.getConfigurationSection(k);
                    if (pot != null) {
                        ep.victimEffects.put(k, new PotionParam(
                            pot.getDouble("Scale_Chance", 0),
                            pot.getDouble("Scale_Duration", 0),
                            pot.getInt("Grade", 1)
                        ));
                    }
                }
            }

            elementParams.put(key, ep);
        }
    }

    // ── Getters ──────────────────────────────────────────

    public String getStatIdentifier(String statKey) {
        // The lookup uppercases the key but does not turn '-' into '_', so callers must pass the
        // underscore form. An unknown key returns the key itself after the §7 code, never null.
        String v = statIdentifiers.get(statKey.toUpperCase());
        return v != null ? ChatColor.translateAlternateColorCodes('&', v) : "§7" + statKey;
    }

    public String getAbilityIdentifier(String abilityKey) {
        // Uses the same lookup and fallback as getStatIdentifier.
        String v = abilityIdentifiers.get(abilityKey.toUpperCase());
        return v != null ? ChatColor.translateAlternateColorCodes('&', v) : "§7" + abilityKey;
    }

    public String getBuffIdentifier(String buffKey) {
        String v = buffIdentifiers.get(buffKey.toUpperCase());
        return v != null ? ChatColor.translateAlternateColorCodes('&', v) : "§7" + buffKey;
    }

    public String getDebuffIdentifier(String debuffKey) {
        String v = debuffIdentifiers.get(debuffKey.toUpperCase());
        return v != null ? ChatColor.translateAlternateColorCodes('&', v) : "§7" + debuffKey;
    }

    public String getPowerClickLabel(String clickId) {
        // Reverses the stored form: RIGHT_CLICK becomes click-right-click. An unknown id is
        // returned unchanged, with no color prefix.
        String key = "click-" + clickId.toLowerCase().replace('_', '-');
        String v = powerClickLabels.get(key);
        return v != null ? ChatColor.translateAlternateColorCodes('&', v) : clickId;
    }

    public String getFormat(String name) {
        // Returns an empty string, not null, when the name is absent.
        return formatStrings.getOrDefault(name, "");
    }

    public AbilityParam getAbilityParam(String abilityType) {
        // Returns null for an unknown id. The returned object is the stored one, so edits to it
        // last until a reload replaces it.
        return abilityParams.get(abilityType.toUpperCase());
    }

    public Map<String, AbilityParam> getAllAbilityParams() {
        // Read-only view of the live map, not a copy.
        return Collections.unmodifiableMap(abilityParams);
    }

    public PowerParam getPowerParam(String powerType) {
        return powerParams.get(powerType.toUpperCase());
    }

    public Map<String, PowerParam> getAllPowerParams() {
        return Collections.unmodifiableMap(powerParams);
    }

    public ElementParam getElementParam(String elementKey) {
        // Case-sensitive, unlike the other param getters, because loadElementConfig keeps keys as
        // written.
        return elementParams.get(elementKey);
    }

    public Map<String, ElementParam> getAllElementParams() {
        return Collections.unmodifiableMap(elementParams);
    }

    public Map<String, String> getAllStatIdentifiers()    { return Collections.unmodifiableMap(statIdentifiers); }
    public Map<String, String> getAllAbilityIdentifiers() { return Collections.unmodifiableMap(abilityIdentifiers); }
    public Map<String, String> getAllBuffIdentifiers()    { return Collections.unmodifiableMap(buffIdentifiers); }

    // ── Inner types ──────────────────────────────────────

    public static class AbilityParam {
        public final String key;
        /**
         * These defaults match the ones loadAbilityWeapon passes to the config reads.
         */
        public int    maxGrade       = 10;
        public int    baseDuration   = 0;
        public int    scaleDuration  = 0;
        public double baseBonusDmg   = 0;
        public double scalePercentDmg = 0;
        public double castBonusDmg   = 0;
        public double castPercentDmg = 0;
        public AbilityParam(String key) { this.key = key; }
    }

    public static class PowerParam {
        public final String key;
        public double baseBonusDmg   = 0;
        public double scalePercentDmg = 0;
        public int    duration       = 0;
        public PowerParam(String key) { this.key = key; }
    }

    public static class ElementParam {
        public final String                    key;
        public String                          keylore          = "";
        public double                          scaleBaseDmg     = 0;
        public double                          scalePercentDmg  = 0;
        /**
         * These maps are public and mutable; loadElementConfig fills them while building each
         * element.
         */
        public Map<String, Double>             resistance       = new LinkedHashMap<>();
        public Map<String, PotionParam>        attackerEffects  = new LinkedHashMap<>();
        public Map<String, PotionParam>        victimEffects    = new LinkedHashMap<>();
        public ElementParam(String key)        { this.key = key; }
    }

    public static class PotionParam {
        /**
         * Final fields, so an instance cannot change after loadElementConfig builds it.
         */
        public final double scaleChance;
        public final double scaleDuration;
        public final int    grade;
        public PotionParam(double scaleChance, double scaleDuration, int grade) {
            this.scaleChance  = scaleChance;
            this.scaleDuration = scaleDuration;
            this.grade        = grade;
        }
    }
}
