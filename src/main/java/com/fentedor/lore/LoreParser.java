/*
 * Builds an ItemData for an equipment ItemStack from up to three sources, and cleans the item's
 * lore as it goes. parse first reads KEY=number stats from a string in the item's persistent data
 * container, using a key owned by another plugin that is looked up by name. It then looks for an
 * ItemData stored by display name through cacheItemData. Only when there is no cache entry does it
 * test each lore line against the marker regexes. The cache is a ConcurrentHashMap shared by all
 * calls, and parse may rewrite the item's lore through removeCuiLianLore, so it is not read-only.
 */
package com.fentedor.lore;

import com.fentedor.FenteDor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * 装备 Lore/PDC 解析器
 *
 * <p>支持两种数据源：</p>
 * <ul>
 *   <li>装备 Lore 中的 @MyItems 标记</li>
 *   <li>NewCustomCuiLianPro 的 PersistentDataContainer 储存（cuilian_stats）</li>
 * </ul>
 *
 * <p>Lore 格式支持：</p>
 * <ul>
 *   <li>固定值属性: @MyItems, LoreStats = ATTACK_DAMAGE, Value = 10.0</li>
 *   <li>范围随机属性: @MyItems, LoreStats = ATTACK_DAMAGE, MinValue = 8.0, MaxValue = 12.0</li>
 *   <li>Buff 效果:   @MyItems, Buff = STRENGTH, Grade = 1</li>
 *   <li>技能效果:   @MyItems, Ability = BURNING, Grade = 1, Chance = 0.5</li>
 *   <li>元素阻力:   @MyItems, Element = FIRE, Value = 25.0</li>
 *   <li>附加孔位:   @MyItems, Socket = FIRE</li>
 *   <li>可激活技能: @MyItems, Power = FlameBurst, Click = shift, Type = OnAttack, Cooldown = 5.0</li>
 *   <li>命令技能:   @MyItems, PowerCommand = /effect give {player} speed 5 2, Click = right, Cooldown = 5.0</li>
 *   <li>远程技能:   @MyItems, PowerShoot = zombie, Click = right, Damage = 8.0, Cooldown = 1.0</li>
 *   <li>副手攻击:   @MyItems, OffhandDamage = 5.0</li>
 * </ul>
 */
public class LoreParser {

    // ====== 导入缓存：ItemStack displayName -> ItemData ======
    private final Map<String, ItemData> importedItemCache = new ConcurrentHashMap<>();

    /**
     * 将解析后的 ItemData 写入缓存
     */
    public void cacheItemData(String displayName, ItemData data) {
        // ConcurrentHashMap throws NullPointerException on a null key or value, so null input is
        // ignored here instead; a second call with the same name replaces the earlier entry.
        if (displayName != null && data != null) {
            importedItemCache.put(displayName, data);
        }
    }

    /**
     * 从缓存中获取指定 displayName 的 ItemData
     */
    public ItemData getCachedData(String displayName) {
        // The null check comes first because ConcurrentHashMap.get throws on a null key; a null
        // name and an unknown name both give null.
        return displayName != null ? importedItemCache.get(displayName) : null;
    }

    /**
     * 获取缓存中的条目数量
     */
    public int getCachedCount() {
        return importedItemCache.size();
    }

    // 正则表达式模式
    /** A number as Double.parseDouble reads it: "10", "2.5", "5." or ".5", but not "1.2.3" or "." */
    private static final String NUMBER = "(\\d+\\.?\\d*|\\.\\d+)";
    /**
     * Every pattern is used with find(), so text before the marker and after the last matched
     * field is ignored. Example: 'LoreStats = ATTACK_DAMAGE, MinValue = 8, MaxValue = 12' gives
     * groups ATTACK_DAMAGE, 8 and 12.
     */
    private static final Pattern LORE_STATS_RANGE = Pattern.compile(
            "@MyItems,\\s*LoreStats\\s*=\\s*(\\w+)\\s*,\\s*MinValue\\s*=\\s*" + NUMBER + "\\s*,\\s*MaxValue\\s*=\\s*" + NUMBER
    );
    /**
     * This needs the literal Value right after the comma, so a MinValue line never matches it.
     */
    private static final Pattern LORE_STATS_FIXED = Pattern.compile(
            "@MyItems,\\s*LoreStats\\s*=\\s*(\\w+)\\s*,\\s*Value\\s*=\\s*" + NUMBER
    );
    private static final Pattern BUFF_PATTERN = Pattern.compile(
            "@MyItems,\\s*Buff\\s*=\\s*(\\w+)\\s*,\\s*Grade\\s*=\\s*(\\d+)"
    );
    private static final Pattern ABILITY_PATTERN = Pattern.compile(
            "@MyItems,\\s*Ability\\s*=\\s*(\\w+)\\s*,\\s*Grade\\s*=\\s*(\\d+)\\s*,\\s*Chance\\s*=\\s*" + NUMBER
    );
    private static final Pattern ELEMENT_PATTERN = Pattern.compile(
            "@MyItems,\\s*Element\\s*=\\s*(\\w+)\\s*,\\s*Value\\s*=\\s*" + NUMBER
    );
    private static final Pattern SOCKET_PATTERN = Pattern.compile(
            "@MyItems,\\s*Socket\\s*=\\s*(\\w+)"
    );

    // 可激活技能 Power 模式（带 Cooldown）
    // 格式: @MyItems, Power=PowerName, Click=trigger, Type=ActiveType, Cooldown=5
    private static final Pattern POWER_PATTERN = Pattern.compile(
            "@MyItems,\\s*Power\\s*=\\s*(\\w+)\\s*,\\s*Click\\s*=\\s*(\\w+)\\s*,\\s*Type\\s*=\\s*(\\w+)\\s*,\\s*Cooldown\\s*=\\s*" + NUMBER
    );
    // 可激活技能 Power 模式（无 Cooldown，默认 0 秒）
    // 格式: @MyItems, Power=PowerName, Click=trigger, Type=ActiveType
    private static final Pattern POWER_PATTERN_NO_CD = Pattern.compile(
            "@MyItems,\\s*Power\\s*=\\s*(\\w+)\\s*,\\s*Click\\s*=\\s*(\\w+)\\s*,\\s*Type\\s*=\\s*(\\w+)"
    );

    // 副手攻击伤害（双持攻击）
    // 格式: @MyItems, OffhandDamage=5.0
    private static final Pattern OFFHAND_PATTERN = Pattern.compile(
            "@MyItems,\\s*OffhandDamage\\s*=\\s*" + NUMBER
    );

    // 命令技能模式
    // 格式: @MyItems, PowerCommand = /commandtext, Click = trigger, Cooldown = 30.0
    private static final Pattern POWER_COMMAND_PATTERN = Pattern.compile(
            "@MyItems,\\s*PowerCommand\\s*=\\s*(.+?)\\s*,\\s*Click\\s*=\\s*(\\w+)\\s*,\\s*Cooldown\\s*=\\s*" + NUMBER
    );
    // 命令技能模式（无 Cooldown，默认 0 秒）
    // 格式: @MyItems, PowerCommand = /commandtext, Click = trigger
    private static final Pattern POWER_COMMAND_NO_CD_PATTERN = Pattern.compile(
            "@MyItems,\\s*PowerCommand\\s*=\\s*(.+?)\\s*,\\s*Click\\s*=\\s*(\\w+)"
    );

    // 远程技能模式（射弹投掷物伤害）
    // 格式: @MyItems, PowerShoot = zombie, Click = right, Damage = 8.0, Cooldown = 1.0
    private static final Pattern POWER_SHOOT_PATTERN = Pattern.compile(
            "@MyItems,\\s*PowerShoot\\s*=\\s*(\\w+)\\s*,\\s*Click\\s*=\\s*(\\w+)\\s*,\\s*Damage\\s*=\\s*" + NUMBER + "\\s*,\\s*Cooldown\\s*=\\s*" + NUMBER
    );
    // 远程技能模式（无 Cooldown，默认 0 秒）
    // 格式: @MyItems, PowerShoot = zombie, Click = right, Damage = 8.0
    private static final Pattern POWER_SHOOT_NO_CD_PATTERN = Pattern.compile(
            "@MyItems,\\s*PowerShoot\\s*=\\s*(\\w+)\\s*,\\s*Click\\s*=\\s*(\\w+)\\s*,\\s*Damage\\s*=\\s*" + NUMBER
    );

    /**
     * 从物品中解析数据（支持三种存储）
     * 1. CuiLian PDC（NewCustomCuiLianPro 自身存储的洗练属性）
     * 2. 导入缓存（按 displayName 查找，命中时与 PDC 数据合并）
     * 3. 装备 Lore 中的 @MyItems 标记
     */
    public ItemData parse(ItemStack item) {
        // A null item, or one without meta, gives null, which is the same result as an item where
        // no data was found.
        if (item == null || !item.hasItemMeta()) return null;

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;

        // PDC stats are collected here first; on the lore path, lore entries are added to this
        // same object, so one result can hold both.
        ItemData data = new ItemData();

        // 1. 从 PDC 读取 CuiLian 数据
        try {
            // The stats key is built from the other plugin's instance, so it can only be read
            // while that plugin is loaded and enabled; otherwise this step adds nothing.
            Plugin cuiLian = Bukkit.getPluginManager().getPlugin("NewCustomCuiLianPro");
            if (cuiLian != null && cuiLian.isEnabled()) {
                NamespacedKey statsKey = new NamespacedKey(cuiLian, "cuilian_stats");
                PersistentDataContainer container = meta.getPersistentDataContainer();

                if (container.has(statsKey, PersistentDataType.STRING)) {
                    String statsString = container.get(statsKey, PersistentDataType.STRING);
                    if (FenteDor.DEBUG) {
                        Bukkit.getLogger().info("[FenteDor-DEBUG] PDC read: " + statsString);
                    }
                    if (statsString != null && !statsString.isEmpty()) {
                        // The stored string is a list of KEY=number pairs split on ';'. Example:
                        // 'attack_damage=5;crit=' gives ATTACK_DAMAGE 5.0, while 'crit=' splits
                        // into one part and is skipped. A pair with more than one '=' is skipped
                        // the same way, as is a value that Double.parseDouble rejects.
                        String[] pairs = statsString.split(";");
                        for (String pair : pairs) {
                            String[] kv = pair.split("=");
                            if (kv.length == 2) {
                                try {
                                    data.addStat(kv[0].trim().toUpperCase(), Double.parseDouble(kv[1].trim()));
                                } catch (NumberFormatException ignored) {}
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in this step is swallowed. Stats added before it stay in data, and
            // parsing goes on with the cache and the lore.
            if (FenteDor.DEBUG) {
                Bukkit.getLogger().info("[FenteDor-DEBUG] PDC read failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }

        // 2. 优先从导入缓存读取（基于 ItemStack displayName）
        if (meta.hasDisplayName()) {
            // The lookup key is the raw display name, colour codes included, so it must equal the
            // string given to cacheItemData exactly.
            ItemData cached = importedItemCache.get(meta.getDisplayName());
            if (cached != null) {
                // 合并 CuiLian PDC 数据到缓存副本
                if (!data.isEmpty()) {
                    // The cached entry is copied before merging, so this item's PDC stats do not
                    // leak into the shared cache for later items with the same name.
                    ItemData merged = cached.copy();
                    merged.mergeStats(data);
                    if (FenteDor.DEBUG) {
                        Bukkit.getLogger().info("[FenteDor-DEBUG] Cache hit + CuiLian merge for: " + meta.getDisplayName());
                    }
                    // On this path the lore markers are not parsed at all; only the _CL_ lines are
                    // stripped before returning.
                    removeCuiLianLore(item, meta);
                    return merged;
                }
                if (FenteDor.DEBUG) {
                    Bukkit.getLogger().info("[FenteDor-DEBUG] Cache hit for: " + meta.getDisplayName());
                }
                // With no PDC stats, the shared cached instance itself is returned and the item's
                // lore is left untouched.
                return cached;
            }
        }

        // 3. 从 Lore 解析 @MyItems 标记
        if (!meta.hasLore()) {
            // These early exits let an item that has only PDC stats still return its data without
            // any lore.
            return data.isEmpty() ? null : data;
        }

        List<String> lore = meta.getLore();
        if (lore == null || lore.isEmpty()) {
            return data.isEmpty() ? null : data;
        }

        // Each line is tested against the patterns in a fixed order and the first match wins, so a
        // line adds at most one entry. Lines without the marker text are skipped before any regex
        // runs.
        for (String line : lore) {
            if (line == null || !line.contains("@MyItems")) continue;

            // 范围随机属性
            Matcher rangeMatcher = LORE_STATS_RANGE.matcher(line);
            if (rangeMatcher.find()) {
                String statKey = rangeMatcher.group(1);
                // The number patterns take no text such as "1.2.3" or ".", so Double.parseDouble
                // never sees one.
                double minValue = Double.parseDouble(rangeMatcher.group(2));
                double maxValue = Double.parseDouble(rangeMatcher.group(3));
                data.addStatRange(statKey, minValue, maxValue);
                continue;
            }

            // 固定值属性
            Matcher fixedMatcher = LORE_STATS_FIXED.matcher(line);
            // A line with MinValue never reaches this point, because the range branch above has
            // already handled it and continued.
            if (fixedMatcher.find()) {
                data.addStat(fixedMatcher.group(1), Double.parseDouble(fixedMatcher.group(2)));
                continue;
            }

            // Buff
            Matcher buffMatcher = BUFF_PATTERN.matcher(line);
            if (buffMatcher.find()) {
                data.addBuff(buffMatcher.group(1), Integer.parseInt(buffMatcher.group(2)));
                continue;
            }

            // Ability
            Matcher abilityMatcher = ABILITY_PATTERN.matcher(line);
            if (abilityMatcher.find()) {
                data.addAbility(abilityMatcher.group(1),
                        Integer.parseInt(abilityMatcher.group(2)),
                        Double.parseDouble(abilityMatcher.group(3)));
                continue;
            }

            // Element
            Matcher elementMatcher = ELEMENT_PATTERN.matcher(line);
            if (elementMatcher.find()) {
                data.addElement(elementMatcher.group(1), Double.parseDouble(elementMatcher.group(2)));
                continue;
            }

            // Socket
            Matcher socketMatcher = SOCKET_PATTERN.matcher(line);
            if (socketMatcher.find()) {
                data.addSocket(socketMatcher.group(1));
                continue;
            }

            // Power（带 Cooldown）
            Matcher powerMatcher = POWER_PATTERN.matcher(line);
            if (powerMatcher.find()) {
                String powerName = powerMatcher.group(1); // RPG 技能名
                String trigger = powerMatcher.group(2);
                double cooldown = Double.parseDouble(powerMatcher.group(4));
                // Only the name, trigger and cooldown come from the line; the third argument is
                // the constant 5 for every power line.
                data.addPower(powerName, trigger, 5, cooldown);
                continue;
            }

            // Power（无 Cooldown，默认 0 秒）
            Matcher powerNoCdMatcher = POWER_PATTERN_NO_CD.matcher(line);
            // This must come after the form with Cooldown. find() would also match the start of a
            // full line, and its cooldown would be lost and fall to 0.0.
            if (powerNoCdMatcher.find()) {
                String powerName = powerNoCdMatcher.group(1); // RPG 技能名
                String trigger = powerNoCdMatcher.group(2);
                data.addPower(powerName, trigger, 5, 0.0);
                continue;
            }

            // OffhandDamage（副手攻击伤害）
            Matcher offhandMatcher = OFFHAND_PATTERN.matcher(line);
            if (offhandMatcher.find()) {
                data.setOffhandDamage(Double.parseDouble(offhandMatcher.group(1)));
                continue;
            }

            // PowerCommand（命令技能，带 Cooldown）
            Matcher commandMatcher = POWER_COMMAND_PATTERN.matcher(line);
            // The command text is captured lazily, so it stops at the first ', Click = word' that
            // lets the rest of the pattern match; commas inside the command are kept. Example:
            // '/say a, b, Click = right, Cooldown = 5' gives the command '/say a, b', the trigger
            // right and a cooldown of 5.0.
            if (commandMatcher.find()) {
                String command = commandMatcher.group(1).trim();
                String trigger = commandMatcher.group(2);
                double cooldown = Double.parseDouble(commandMatcher.group(3));
                data.addPowerCommand(List.of(command), trigger, cooldown);
                continue;
            }

            // PowerCommand（无 Cooldown，默认 0 秒）
            Matcher commandNoCdMatcher = POWER_COMMAND_NO_CD_PATTERN.matcher(line);
            // This is tried after the Cooldown form for the same reason as the Power pair;
            // otherwise a full line would match here and get 0.0.
            if (commandNoCdMatcher.find()) {
                String command = commandNoCdMatcher.group(1).trim();
                String trigger = commandNoCdMatcher.group(2);
                data.addPowerCommand(List.of(command), trigger, 0.0);
                continue;
            }

            // PowerShoot（远程技能，带 Cooldown）
            Matcher shootMatcher = POWER_SHOOT_PATTERN.matcher(line);
            // A line with Damage but no Cooldown fails here and falls through to the next pattern.
            if (shootMatcher.find()) {
                String projectileType = shootMatcher.group(1);
                String trigger = shootMatcher.group(2);
                double damage = Double.parseDouble(shootMatcher.group(3));
                double cooldown = Double.parseDouble(shootMatcher.group(4));
                data.addPowerShoot(projectileType, trigger, damage, cooldown);
                continue;
            }

            // PowerShoot（无 Cooldown，默认 0 秒）
            Matcher shootNoCdMatcher = POWER_SHOOT_NO_CD_PATTERN.matcher(line);
            // This is the last pattern, so no continue is needed; a marker line that matches none
            // of the patterns adds nothing.
            if (shootNoCdMatcher.find()) {
                String projectileType = shootNoCdMatcher.group(1);
                String trigger = shootNoCdMatcher.group(2);
                double damage = Double.parseDouble(shootNoCdMatcher.group(3));
                data.addPowerShoot(projectileType, trigger, damage, 0.0);
            }
        }

        // 解析完成后，剔除装备 Lore 中包含的 _CL_ 洗练标记行
        removeCuiLianLore(item, meta);

        // An item whose lore held only unrecognised markers still has its _CL_ lines removed
        // before null is returned.
        return data.isEmpty() ? null : data;
    }

    /**
     * 从装备 Lore 中剔除 _CL_ 洗练标记行，并写回物品
     */
    private void removeCuiLianLore(ItemStack item, ItemMeta meta) {
        // The meta is written back only when at least one line contains _CL_, so other items keep
        // their meta untouched; the lore is copied before lines are removed from it.
        if (!meta.hasLore()) return;

        List<String> lore = meta.getLore();
        if (lore == null) return;

        // 使用 stream().anyMatch() 处理可能的 null 元素
        if (lore.stream().anyMatch(line -> line != null && line.contains("_CL_"))) {
            List<String> cleaned = new ArrayList<>(lore);
            cleaned.removeIf(line -> line != null && line.contains("_CL_"));
            meta.setLore(cleaned);
            // Changes to an ItemMeta reach the item only through setItemMeta, so this call changes
            // the caller's ItemStack in place.
            item.setItemMeta(meta);
            if (FenteDor.DEBUG) {
                Bukkit.getLogger().info("[FenteDor-DEBUG] Removed _CL_ lines, new lore size: " + cleaned.size());
            }
        }
    }

    /**
     * 检查物品是否有 @MyItems 标记
     */
    public boolean hasMyItemsTags(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;

        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasLore()) return false;

        List<String> lore = meta.getLore();
        if (lore == null) return false;
        // This only checks for the marker text; a line that contains it but matches no pattern
        // still counts, so true does not mean parse will return data.
        return lore.stream().anyMatch(line -> line != null && line.contains("@MyItems"));
    }
}
