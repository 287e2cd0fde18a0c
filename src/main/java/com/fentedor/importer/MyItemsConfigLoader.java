/*
 * Reads the configuration files of a MyItems folder into in-memory lookup tables and answers
 * lore-text queries against them. The constructor picks the folder once, and loadAll then runs one
 * loader per file. Each loader silently skips a missing file and fills only its own maps.
 * config.yml feeds the ability, buff, debuff and stat identifier maps, and element.yml feeds the
 * element one, which the match methods search after passing the lore through stripColor. Getters
 * expose read-only views, and no map is ever cleared, so calling loadAll again adds to and
 * overwrites earlier entries.
 */
package com.fentedor.importer;

import com.fentedor.FenteDor;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Must be constructed before loadAll, and loadAll must run before any match method or getter has
 * data to return.
 */
public class MyItemsConfigLoader {

    private final JavaPlugin plugin;
    private final File configDir;

    /**
     * Keys are colour-stripped lore strings and values are the upper-cased text after Identifier_
     * in the config path. Insertion order is kept, and that order decides which entry wins a
     * partial match.
     */
    private final Map<String, String> abilityIdentifiers = new LinkedHashMap<>();
    private final Map<String, String> buffIdentifiers = new LinkedHashMap<>();
    private final Map<String, String> debuffIdentifiers = new LinkedHashMap<>();
    private final Map<String, String> statsIdentifiers = new LinkedHashMap<>();
    private final Map<String, String> elementIdentifiers = new LinkedHashMap<>();
    /**
     * Keyed by the upper-cased top-level key of ability_weapon.yml, which is why getAbilityConf
     * upper-cases its argument.
     */
    private final Map<String, AbilityConf> abilityConfigs = new LinkedHashMap<>();
    /**
     * Keyed by the element.yml key exactly as written, so getElementConf is case-sensitive.
     */
    private final Map<String, ElementConf> elementConfigs = new LinkedHashMap<>();
    /**
     * The outer key is the upper-cased item type and the inner key the upper-cased modifier name;
     * tierModifiers has the same shape for tiers.
     */
    private final Map<String, Map<String, Double>> itemTypeModifiers = new LinkedHashMap<>();
    private final Map<String, Map<String, Double>> tierModifiers = new LinkedHashMap<>();
    /**
     * Each array holds base additional damage, base percent damage and duration, in that order;
     * duration is read as an int and widened to double.
     */
    private final Map<String, double[]> specialPowers = new LinkedHashMap<>();
    /**
     * Sections are kept unparsed and keyed as written in the file; itemSetConfigs does the same
     * for sets.
     */
    private final Map<String, ConfigurationSection> socketGemConfigs = new LinkedHashMap<>();
    private final Map<String, ConfigurationSection> itemSetConfigs = new LinkedHashMap<>();
    /**
     * Keyed by the raw keylore string, without colour stripping, unlike the identifier maps.
     */
    private final Map<String, List<String>> powerCommands = new LinkedHashMap<>();

    /**
     * Stays null until config.yml is found and read, which isLoaded relies on.
     */
    private YamlConfiguration mainConfig;

    public MyItemsConfigLoader(JavaPlugin plugin) {
        this.plugin = plugin;
        // Looks first for MyItems/Configuration in the parent of the plugins folder, then inside
        // the plugins folder; if neither exists, configDir is null and loadAll returns false.
        File besidePlugins = new File(plugin.getServer().getPluginsFolder().getParentFile(), "MyItems/Configuration");
        File fallback = new File(plugin.getServer().getPluginsFolder(), "MyItems/Configuration");
        this.configDir = besidePlugins.exists() ? besidePlugins : (fallback.exists() ? fallback : null);
    }

    public boolean loadAll() {
        // The exists check also catches a folder removed after construction.
        if (configDir == null || !configDir.exists()) {
            plugin.getLogger().warning("MyItems Configuration folder not found!");
            return false;
        }
        if (FenteDor.DEBUG) plugin.getLogger().info("Loading MyItems configuration from: " + configDir.getPath());
        // The call order does not change the result, because each loader writes only its own maps.
        loadMainConfig();
        loadAbilityWeapon();
        loadElementConfig();
        loadItemTypes();
        loadItemTiers();
        loadSpecialPowers();
        loadPowerCommands();
        loadSocketGems();
        loadItemSets();
        if (FenteDor.DEBUG) plugin.getLogger().info("MyItems config loaded: " + abilityIdentifiers.size() + " abilities, "
                + buffIdentifiers.size() + " buffs, " + statsIdentifiers.size() + " stat identifiers, "
                + elementConfigs.size() + " elements");
        return true;
    }

    private void loadMainConfig() {
        File f = new File(configDir, "config.yml");
        if (!f.exists()) return;
        mainConfig = YamlConfiguration.loadConfiguration(f);

        String abPrefix = "Configuration.Ability.Weapon.";
        // getKeys(true) lists every nested path, so an Identifier_ key at any depth under the
        // prefix counts; each of the five loops walks the full key set again.
        for (String path : mainConfig.getKeys(true)) {
            if (path.startsWith(abPrefix) && path.contains("Identifier_")) {
                // Identifier_ is 11 characters, so the name is what follows its last occurrence:
                // Configuration.Ability.Weapon.Identifier_Blind gives BLIND.
                String name = path.substring(path.lastIndexOf("Identifier_") + 11).toUpperCase();
                String lore = stripColor(mainConfig.getString(path, ""));
                // Lore that is empty after stripping is skipped; if two paths carry the same lore,
                // the one visited later keeps its name.
                if (!lore.isEmpty()) abilityIdentifiers.put(lore, name);
            }
        }

        String buffPrefix = "Configuration.Passive.Buff.";
        for (String path : mainConfig.getKeys(true)) {
            if (path.startsWith(buffPrefix) && path.contains("Identifier_")) {
                String name = path.substring(path.lastIndexOf("Identifier_") + 11).toUpperCase();
                String lore = stripColor(mainConfig.getString(path, ""));
                if (!lore.isEmpty()) buffIdentifiers.put(lore, name);
            }
        }

        String debuffPrefix = "Configuration.Passive.Debuff.";
        for (String path : mainConfig.getKeys(true)) {
            if (path.startsWith(debuffPrefix) && path.contains("Identifier_")) {
                String name = path.substring(path.lastIndexOf("Identifier_") + 11).toUpperCase();
                String lore = stripColor(mainConfig.getString(path, ""));
                if (!lore.isEmpty()) debuffIdentifiers.put(lore, name);
            }
        }

        String statsPrefix = "Configuration.Stats.";
        for (String path : mainConfig.getKeys(true)) {
            if (path.startsWith(statsPrefix) && path.contains("Identifier_")) {
                String name = path.substring(path.lastIndexOf("Identifier_") + 11).toUpperCase();
                String lore = stripColor(mainConfig.getString(path, ""));
                if (!lore.isEmpty()) statsIdentifiers.put(lore, name);
            }
        }

        // Special power identifiers go into abilityIdentifiers, so matchAbility also returns their
        // names. Because this loop runs last, a lore shared with a weapon ability ends up mapped
        // to the special power name.
        String sPrefix = "Configuration.Power.Special.";
        for (String path : mainConfig.getKeys(true)) {
            if (path.startsWith(sPrefix) && path.contains("Identifier_")) {
                String name = path.substring(path.lastIndexOf("Identifier_") + 11).toUpperCase();
                String lore = stripColor(mainConfig.getString(path, ""));
                if (!lore.isEmpty()) abilityIdentifiers.put(lore, name);
            }
        }
    }

    private void loadAbilityWeapon() {
        File f = new File(configDir, "ability_weapon.yml");
        if (!f.exists()) return;
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(f);
        for (String key : yml.getKeys(false)) {
            ConfigurationSection sec = yml.getConfigurationSection(key);
            if (sec == null) continue;
            String upperKey = key.toUpperCase();
            AbilityConf conf = new AbilityConf(upperKey);
            // Missing keys fall back to the same defaults as the AbilityConf field initialisers.
            conf.maxGrade = sec.getInt("Max_Grade", 10);
            conf.baseDuration = sec.getInt("Base_Duration_Effect", 0);
            conf.scaleDuration = sec.getInt("Scale_Duration_Effect", 0);
            conf.baseBonusDmg = sec.getDouble("Scale_Base_Bonus_Damage", 0.0);
            conf.scalePercentDmg = sec.getDouble("Scale_Base_Percent_Damage", 0.0);
            conf.castBonusDmg = sec.getDouble("Scale_Cast_Bonus_Damage", 0.0);
            conf.castPercentDmg = sec.getDouble("Scale_Cast_Percent_Damage", 0.0);
            abilityConfigs.put(upperKey, conf);
        }
    }

    private void loadElementConfig() {
        File f = new File(configDir, "element.yml");
        if (!f.exists()) return;
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(f);
        for (String key : yml.getKeys(false)) {
            ConfigurationSection sec = yml.getConfigurationSection(key);
            if (sec == null) continue;
            ElementConf conf = new ElementConf(key);
            conf.keylore = sec.getString("Keylore", "");
            conf.scaleBaseDmg = sec.getDouble("Scale_Base_Additional_Damage", 0.0);
            conf.scalePercentDmg = sec.getDouble("Scale_Base_Percent_Damage", 0.0);

            // The stripped keylore becomes the lookup key for matchElement, while conf.keylore
            // keeps its colour codes.
            String lorePart = stripColor(conf.keylore);
            if (!lorePart.isEmpty()) elementIdentifiers.put(lorePart, key);

            ConfigurationSection res = sec.getConfigurationSection("Resistance");
            // A missing or non-numeric resistance value reads as 0.0 through getDouble.
            if (res != null) for (String rt : res.getKeys(false)) conf.resistance.put(rt, res.getDouble(rt));

            ConfigurationSection pa = sec.getConfigurationSection("Potion_To_Attacker");
            // Each potion entry needs its own subsection, and a scalar entry is dropped. Chance
            // and duration default to 0 and grade to 1.
            if (pa != null) for (String pk : pa.getKeys(false)) {
                ConfigurationSection ps = pa.getConfigurationSection(pk);
                if (ps != null) conf.attackerEffects.put(pk, new PotionConf(
                        ps.getDouble("Scale_Chance", 0), ps.getDouble("Scale_Duration", 0), ps.getInt("Grade", 1)));
            }
            ConfigurationSection pv = sec.getConfigurationSection("Potion_To_Victims");
            if (pv != null) for (String pk : pv.getKeys(false)) {
                ConfigurationSection ps = pv.getConfigurationSection(pk);
                if (ps != null) conf.victimEffects.put(pk, new PotionConf(
                        ps.getDouble("Scale_Chance", 0), ps.getDouble("Scale_Duration", 0), ps.getInt("Grade", 1)));
            }
            elementConfigs.put(key, conf);
        }
    }

    private void loadItemTypes() {
        // Only default.yml is read, and a type without a Modifier section gets no entry at all;
        // loadItemTiers follows the same rule for tiers.
        File f = new File(configDir, "Item_Type/default.yml");
        if (!f.exists()) return;
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(f);
        for (String key : yml.getKeys(false)) {
            ConfigurationSection sec = yml.getConfigurationSection(key);
            if (sec == null) continue;
            ConfigurationSection mod = sec.getConfigurationSection("Modifier");
            if (mod != null) {
                Map<String, Double> m = new LinkedHashMap<>();
                for (String mk : mod.getKeys(false)) m.put(mk.toUpperCase(), mod.getDouble(mk));
                itemTypeModifiers.put(key.toUpperCase(), m);
            }
        }
    }

    private void loadItemTiers() {
        File f = new File(configDir, "Item_Tier/default.yml");
        if (!f.exists()) return;
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(f);
        for (String key : yml.getKeys(false)) {
            ConfigurationSection sec = yml.getConfigurationSection(key);
            if (sec == null) continue;
            ConfigurationSection mod = sec.getConfigurationSection("Modifier");
            if (mod != null) {
                Map<String, Double> m = new LinkedHashMap<>();
                for (String mk : mod.getKeys(false)) m.put(mk.toUpperCase(), mod.getDouble(mk));
                tierModifiers.put(key.toUpperCase(), m);
            }
        }
    }

    private void loadSpecialPowers() {
        File f = new File(configDir, "power_special.yml");
        if (!f.exists()) return;
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(f);
        for (String key : yml.getKeys(false)) {
            ConfigurationSection sec = yml.getConfigurationSection(key);
            if (sec == null) continue;
            // Array order is fixed and read by position elsewhere, so reordering these three
            // values changes their meaning.
            specialPowers.put(key.toUpperCase(), new double[]{
                    sec.getDouble("Base_Additional_Damage", 0.0),
                    sec.getDouble("Base_Percent_Damage", 0.0),
                    sec.getInt("Duration_Effect", 0)
            });
        }
    }

    private void loadPowerCommands() {
        File f = new File(configDir, "power_command.yml");
        if (!f.exists()) return;
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(f);
        for (String key : yml.getKeys(false)) {
            ConfigurationSection sec = yml.getConfigurationSection(key);
            if (sec == null) continue;
            String kl = sec.getString("keylore", "");
            // A command given as a list is kept whole; a single string is wrapped in an immutable
            // one-element list.
            List<String> cmds = sec.isList("command") ? sec.getStringList("command") : List.of(sec.getString("command", ""));
            // Entries without a keylore are dropped, so their commands are unreachable.
            if (!kl.isEmpty()) powerCommands.put(kl, cmds);
        }
    }

    private void loadSocketGems() {
        File f = new File(configDir, "socket_gems.yml");
        if (!f.exists()) return;
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(f);
        for (String key : yml.getKeys(false)) {
            ConfigurationSection sec = yml.getConfigurationSection(key);
            if (sec != null) socketGemConfigs.put(key, sec);
        }
    }

    private void loadItemSets() {
        File f = new File(configDir, "Item_Set/default.yml");
        if (!f.exists()) return;
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(f);
        for (String key : yml.getKeys(false)) {
            ConfigurationSection sec = yml.getConfigurationSection(key);
            if (sec != null) itemSetConfigs.put(key, sec);
        }
    }

    /**
     * Tries an exact lookup first, then the first entry in insertion order whose identifier
     * contains the cleaned lore or is contained in it. For example, identifier Blind matches the
     * lore Blind Lv.3. Lore that is empty after cleaning matches the first entry of a non-empty
     * map, since every string contains the empty string. Returns null when nothing matches.
     */
    public String matchAbility(String lore) {
        String clean = stripColor(lore).trim();
        String exact = abilityIdentifiers.get(clean);
        if (exact != null) return exact;
        for (Map.Entry<String, String> e : abilityIdentifiers.entrySet())
            if (clean.contains(e.getKey()) || e.getKey().contains(clean)) return e.getValue();
        return null;
    }

    /**
     * Buffs are searched completely, exact then partial, before any debuff is tried, so a partial
     * buff match wins over an exact debuff match. The returned name does not say which map
     * matched.
     */
    public String matchBuff(String lore) {
        String clean = stripColor(lore).trim();
        String exact = buffIdentifiers.get(clean);
        if (exact != null) return exact;
        for (Map.Entry<String, String> e : buffIdentifiers.entrySet())
            if (clean.contains(e.getKey()) || e.getKey().contains(clean)) return e.getValue();
        exact = debuffIdentifiers.get(clean);
        if (exact != null) return exact;
        for (Map.Entry<String, String> e : debuffIdentifiers.entrySet())
            if (clean.contains(e.getKey()) || e.getKey().contains(clean)) return e.getValue();
        return null;
    }

    public String matchStat(String lore) {
        String clean = stripColor(lore).trim();
        String exact = statsIdentifiers.get(clean);
        if (exact != null) return exact;
        for (Map.Entry<String, String> e : statsIdentifiers.entrySet())
            if (clean.contains(e.getKey()) || e.getKey().contains(clean)) return e.getValue();
        return null;
    }

    /**
     * Has no exact step and checks only one direction: the identifier must occur inside the lore,
     * and the first match in element.yml order wins.
     */
    public String matchElement(String lore) {
        String clean = stripColor(lore).trim();
        for (Map.Entry<String, String> e : elementIdentifiers.entrySet())
            if (clean.contains(e.getKey())) return e.getValue();
        return null;
    }

    /**
     * A null id throws NullPointerException from toUpperCase.
     */
    public AbilityConf getAbilityConf(String id) { return abilityConfigs.get(id.toUpperCase()); }
    public ElementConf getElementConf(String id) { return elementConfigs.get(id); }
    /**
     * True when the stripped lore contains any of three fixed marker phrases; null lore gives
     * false because stripColor turns it into an empty string.
     */
    public boolean isPassiveLore(String lore) { String c = stripColor(lore); return c.contains("被动") || c.contains("手持此") || c.contains("无限耐久"); }

    /**
     * Returns the first unsigned decimal in the stripped lore, so Damage +12.5% gives 12.5 and -3
     * gives 3.0. Lore with no digits gives 0.0.
     */
    public static double extractNumber(String lore) {
        String c = stripColor(lore);
        Matcher m = Pattern.compile("([\\d]+\\.?[\\d]*)").matcher(c);
        if (m.find()) try { return Double.parseDouble(m.group(1)); } catch (Exception ignored) {}
        return 0.0;
    }

    /**
     * A mutable holder filled by loadAbilityWeapon; key is the upper-cased config key.
     */
    public static class AbilityConf {
        public final String key;
        public int maxGrade = 10, baseDuration = 0, scaleDuration = 0;
        public double baseBonusDmg = 0.0, scalePercentDmg = 0.0, castBonusDmg = 0.0, castPercentDmg = 0.0;
        public AbilityConf(String key) { this.key = key; }
    }

    /**
     * The resistance, attackerEffects and victimEffects maps keep the element.yml order and key
     * spelling.
     */
    public static class ElementConf {
        public final String key;
        public String keylore = "";
        public double scaleBaseDmg, scalePercentDmg;
        public Map<String, Double> resistance = new LinkedHashMap<>();
        public Map<String, PotionConf> attackerEffects = new LinkedHashMap<>();
        public Map<String, PotionConf> victimEffects = new LinkedHashMap<>();
        public ElementConf(String key) { this.key = key; }
    }

    /**
     * Immutable values read from one Potion_To_Attacker or Potion_To_Victims entry.
     */
    public static class PotionConf {
        public final double scaleChance, scaleDuration;
        public final int grade;
        public PotionConf(double sc, double sd, int g) { scaleChance = sc; scaleDuration = sd; grade = g; }
    }

    /**
     * Each getter returns a read-only view of the live map, so later loads show through. The inner
     * maps, arrays and sections are not wrapped.
     */
    public Map<String, String> getAbilityIdentifiers() { return Collections.unmodifiableMap(abilityIdentifiers); }
    public Map<String, String> getBuffIdentifiers() { return Collections.unmodifiableMap(buffIdentifiers); }
    public Map<String, String> getDebuffIdentifiers() { return Collections.unmodifiableMap(debuffIdentifiers); }
    public Map<String, String> getStatsIdentifiers() { return Collections.unmodifiableMap(statsIdentifiers); }
    public Map<String, AbilityConf> getAbilityConfigs() { return Collections.unmodifiableMap(abilityConfigs); }
    public Map<String, ElementConf> getElementConfigs() { return Collections.unmodifiableMap(elementConfigs); }
    public Map<String, Map<String, Double>> getItemTypeModifiers() { return Collections.unmodifiableMap(itemTypeModifiers); }
    public Map<String, Map<String, Double>> getTierModifiers() { return Collections.unmodifiableMap(tierModifiers); }
    public Map<String, double[]> getSpecialPowers() { return Collections.unmodifiableMap(specialPowers); }
    public Map<String, ConfigurationSection> getSocketGemConfigs() { return Collections.unmodifiableMap(socketGemConfigs); }
    public Map<String, ConfigurationSection> getItemSetConfigs() { return Collections.unmodifiableMap(itemSetConfigs); }
    public Map<String, List<String>> getPowerCommands() { return Collections.unmodifiableMap(powerCommands); }
    public YamlConfiguration getMainConfig() { return mainConfig; }
    /**
     * True when the folder was found and config.yml was read, even if other files were missing.
     */
    public boolean isLoaded() { return configDir != null && mainConfig != null; }

    public static String stripColor(String text) {
        // Removes § or & followed by a colour or format code, case-insensitively, then trims, so
        // &aFire Bolt becomes Fire Bolt; null becomes an empty string.
        if (text == null) return ""; return text.replaceAll("(?i)[§&][0-9a-fk-or]", "").trim();
    }
}
