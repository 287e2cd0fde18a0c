/*
 * Turns lore parsed from the held item into combat effects. A Bukkit listener rolls each on-hit
 * ability's chance when a player damages a living entity. On a main-hand right-click it runs
 * built-in powers, then console commands, then projectile shots, each behind a cooldown held on
 * the parsed ItemData. Tuning lives in abilityConfigs: ConfigManager fills it when injected,
 * MyItems entries then overwrite it, and damage scales with the player's damage from StatsManager.
 * A concurrent set of "attacker:victim" keys is shared by onHit, triggerOnHitAbilities and
 * damageWithoutOnHit, so damage dealt by an ability does not roll the same pair's on-hit abilities
 * again. With DEBUG on, config loading logs through plugin, so setPlugin is expected before
 * setConfigManager; without plugin, projectile tracking tasks are not scheduled.
 */
package com.fentedor.ability;

import com.fentedor.FenteDor;
import com.fentedor.config.ConfigManager;
import com.fentedor.damage.DamageHandler;
import com.fentedor.importer.MyItemsConfigLoader;
import com.fentedor.lore.ItemData;
import com.fentedor.lore.LoreParser;
import com.fentedor.message.MessageManager;
import com.fentedor.sound.SoundManager;
import com.fentedor.stats.StatsManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * 技能触发系统 —— 处理附加技能（命中时触发）和特殊能力（右键触发）
 * 
 * 触发类型：
 * - 命中时：攻击时有概率触发附加技能
 * - 右键：玩家主动释放特殊能力、POWER_COMMAND 命令、POWER_SHOOT 弹射物
 */
public class AbilityManager implements Listener {
    
    /**
     * Only collaborator supplied at construction; both event handlers call parse on it
     * unconditionally, so it must not be null.
     */
    private final LoreParser loreParser;
    /**
     * Optional collaborators set through setters; each use below checks for null and falls back:
     * damage 10 without stats, unmarked damage without DamageHandler, hard-coded text without
     * messages, silence without sounds, no tracking tasks without a plugin.
     */
    private StatsManager statsManager;
    private DamageHandler damageHandler;
    private MessageManager msgMgr;
    private SoundManager soundMgr;
    private JavaPlugin plugin;
    
    /** 技能参数配置（来自 ConfigManager 或 MyItems 配置） */
    private final Map<String, AbilityConfig> abilityConfigs = new HashMap<>();
    
    /**
     * Single generator shared by the chance rolls in onHit and triggerOnHitAbilities.
     */
    private final Random random = new Random();
    /**
     * When false, both listeners return before parsing anything; refreshed by loadConfig from
     * ability.enabled.
     */
    private boolean enabled = true;
    /**
     * Read from ability.effect-range with a default of 50.
     */
    private int effectRange = 50;
    
    // 防止递归触发：记录正在处理技能的(攻击者:受害者)对
    private final java.util.Set<String> processingHits = ConcurrentHashMap.newKeySet();
    
    /**
     * Every other dependency arrives later through setters, so the manager can be built before its
     * collaborators exist.
     */
    public AbilityManager(LoreParser loreParser) {
        this.loreParser = loreParser;
    }
    
    // —— 依赖注入 ——
    public void setConfigManager(ConfigManager mgr) {
        // The field must be assigned first, because loadFromConfigManager reads it and returns
        // early when it is null; each call rebuilds the whole map.
        this.configMgr = mgr;
        loadFromConfigManager();
    }

    /**
     * 从 ConfigManager 加载技能参数
     */
    private void loadFromConfigManager() {
        // Without a ConfigManager the existing map is left untouched.
        if (configMgr == null) return;
        // Clearing also drops entries written earlier by loadFromMyItemsConfig, so a MyItems load
        // has to follow any call here for its overrides to stay.
        abilityConfigs.clear();
        
        // 加载 ability tokens
        for (Map.Entry<String, ConfigManager.AbilityParam> entry : configMgr.getAllAbilityParams().entrySet()) {
            ConfigManager.AbilityParam ap = entry.getValue();
            // Entries are keyed by the parameter's own key field, not by the map key being
            // iterated.
            abilityConfigs.put(ap.key, new AbilityConfig(
                ap.maxGrade, ap.baseDuration, ap.scaleDuration, ap.baseBonusDmg, ap.scalePercentDmg
            ));
        }
        
        // 加载 power tokens
        for (Map.Entry<String, ConfigManager.PowerParam> entry : configMgr.getAllPowerParams().entrySet()) {
            ConfigManager.PowerParam pp = entry.getValue();
            // Power entries get a fixed maxGrade of 10 and a scaleDuration of 0, so their effect
            // duration does not grow with grade; because powers load second, a power key equal to
            // an ability key replaces that ability's entry.
            abilityConfigs.put(pp.key, new AbilityConfig(
                10, pp.duration, 0, pp.baseBonusDmg, pp.scalePercentDmg
            ));
        }
        
        // Logs through plugin's logger, which is why setPlugin must already have run when DEBUG is
        // on.
        if (FenteDor.DEBUG) {
            plugin.getLogger().info("[FenteDor] Loaded " + abilityConfigs.size() + " ability configs from ConfigManager");
        }
    }
    /**
     * Also read by loadConfig, which reloads from it when the map has been emptied.
     */
    private ConfigManager configMgr;
    public void setStatsManager(StatsManager mgr) { this.statsManager = mgr; }
    public void setDamageHandler(DamageHandler dh) { this.damageHandler = dh; }
    public void setMessageManager(MessageManager mgr) { this.msgMgr = mgr; }
    public void setSoundManager(SoundManager mgr) { this.soundMgr = mgr; }
    public void setPlugin(JavaPlugin plugin) { this.plugin = plugin; }
    
    /**
     * 通过 DamageHandler 标记本次伤害为技能伤害
     */
    private void markAbilityDamage(Player player, LivingEntity target) {
        // Marking happens before the damage call in every caller, so DamageHandler already holds
        // the mark when the resulting damage event fires; without a handler the mark is skipped
        // and the damage still goes through.
        if (damageHandler != null) {
            damageHandler.markAbilityDamage(player, target);
        }
    }
    
    /**
     * 从 MyItems 配置加载技能参数（覆盖已有值）
     * 
     * @param loader 已加载的 MyItemsConfigLoader
     */
    public void loadFromMyItemsConfig(MyItemsConfigLoader loader) {
        // Returns without changes when there is no loader or it has not finished loading, keeping
        // whatever ConfigManager supplied.
        if (loader == null || !loader.isLoaded()) return;
        
        Map<String, MyItemsConfigLoader.AbilityConf> myItemsAbilities = loader.getAbilityConfigs();
        // An empty ability map returns here, before special powers are read, so special powers are
        // only applied when at least one ability entry exists.
        if (myItemsAbilities.isEmpty()) return;
        
        int count = 0;
        for (Map.Entry<String, MyItemsConfigLoader.AbilityConf> entry : myItemsAbilities.entrySet()) {
            String key = entry.getKey();
            MyItemsConfigLoader.AbilityConf conf = entry.getValue();
            
            // 正值至少取 1，0 或负值记为 0
            double baseDmg = conf.baseBonusDmg > 0 ? Math.max(1, conf.baseBonusDmg) : 0;
            // Same clamp as the base value; for example 0.5 becomes 1, 12.5 stays 12.5 and -2
            // becomes 0.
            double scaleDmg = conf.scalePercentDmg > 0 ? Math.max(1, conf.scalePercentDmg) : 0;
            
            // put replaces any ConfigManager entry with the same key, which is what makes these
            // values overrides.
            abilityConfigs.put(key, new AbilityConfig(
                conf.maxGrade,
                conf.baseDuration,
                conf.scaleDuration,
                baseDmg,
                scaleDmg
            ));
            count++;
        }
        
        // 加载特殊能力
        Map<String, double[]> specialPowers = loader.getSpecialPowers();
        // Each value array is read at indexes 0, 1 and 2 (base damage, scale damage, duration), so
        // it must have at least three elements or indexing throws.
        for (Map.Entry<String, double[]> entry : specialPowers.entrySet()) {
            String key = entry.getKey();
            double[] values = entry.getValue();
            
            // 特殊能力也可以作为 AbilityConfig 存储
            if (!abilityConfigs.containsKey(key)) {
                // Only written when the key is still free, so an ability entry from ConfigManager
                // or from the loop above wins over a special power of the same name.
                double baseDmg = values[0] > 0 ? Math.max(1, values[0]) : 0;
                double scaleDmg = values[1] > 0 ? Math.max(1, values[1]) : 0;
                // Duration is truncated by the int cast (60.9 becomes 60); maxGrade is fixed at 10
                // and duration does not scale with grade.
                abilityConfigs.put(key, new AbilityConfig(
                    10, (int) values[2], 0, 
                    baseDmg,
                    scaleDmg
                ));
            }
            // Counted even when the entry was skipped above, so the logged total is the number of
            // entries seen, not the number written.
            count++;
        }
        
        if (FenteDor.DEBUG) {
            // Uses the global Bukkit logger, so unlike loadFromConfigManager this works before
            // setPlugin.
            Bukkit.getLogger().info("[FenteDor] Overrode " + count + " ability configs from MyItems folder");
        }
    }
    
    /**
     * Reads only the on/off switch and the range; it never clears abilityConfigs.
     */
    public void loadConfig(FileConfiguration config) {
        this.enabled = config.getBoolean("ability.enabled", true);
        this.effectRange = config.getInt("ability.effect-range", 50);
        
        // 若技能参数为空，从 ConfigManager 重新加载
        if (abilityConfigs.isEmpty() && configMgr != null) {
            // Reload happens only when the map is empty, so a non-empty map is not refreshed here
            // even if ConfigManager values changed.
            loadFromConfigManager();
        }
    }
    
    // ========== 触发技能：命中时触发 ==========
    
    /**
     * 玩家攻击生物时，检查并触发附加技能
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        // ignoreCancelled on the annotation already skips cancelled hits; this also stops all
        // on-hit rolls when the feature is disabled.
        if (!enabled) return;
        
        // 攻击者是玩家
        if (!(event.getDamager() instanceof Player player)) return;
        // 受害者是生物
        if (!(event.getEntity() instanceof LivingEntity target)) return;
        // Self-inflicted damage never rolls abilities.
        if (target == player) return;
        
        // 防循环：检查此攻击是否由技能触发产生的
        // 技能触发伤害 → 不检查它的技能（防止A→B→A无限循环）
        String hitKey = player.getUniqueId() + ":" + target.getUniqueId();
        // A present key means this damage event was raised by an ability currently running for the
        // same attacker and victim; abilities are not rolled again, but the damage itself still
        // goes ahead.
        if (processingHits.contains(hitKey)) return;
        
        // 检查手持物品
        ItemStack weapon = player.getEquipment().getItem(EquipmentSlot.HAND);
        // A null result means the weapon carries nothing the parser recognises, so there is
        // nothing to roll.
        ItemData itemData = loreParser.parse(weapon);
        if (itemData == null) return;
        
        // Added before any ability runs because executeAbility calls target.damage, which fires
        // this handler again synchronously; the check above then returns, and finally removes the
        // key even if an ability throws.
        processingHits.add(hitKey);
        try {
            if (!itemData.getAbilities().isEmpty() && FenteDor.DEBUG) {
                Bukkit.getLogger().info("[FenteDor-DEBUG] onHit: " + player.getName() + " hit " 
                    + target.getName() + " with " + itemData.getAbilities().size() + " abilities");
            }
            
            // Each ability rolls independently: nextDouble()*100 lies in [0,100), and the ability
            // is skipped when the roll exceeds its chance, so chance 30 fires about 30% of the
            // time and chance 100 or more fires every time.
            for (ItemData.AbilityEntry ability : itemData.getAbilities()) {
                // 概率判定
                if (random.nextDouble() * 100 > ability.getChance()) continue;
                
                if (FenteDor.DEBUG) {
                    Bukkit.getLogger().info("[FenteDor-DEBUG] Triggering on-hit ability: " 
                        + ability.getType() + " Lv." + ability.getGrade());
                }
                // Several abilities may fire on one hit; each plays its own trigger sound and
                // sends its own action-bar message, so the last message sent is the one shown.
                executeAbility(ability.getType(), ability.getGrade(), player, target);
            }
        } finally {
            processingHits.remove(hitKey);
        }
    }
    
    // ========== 右键技能：手持时右键触发 ==========
    
    /**
     * 玩家右键时，检查物品是否有技能
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onRightClick(PlayerInteractEvent event) {
        // Cancelled interactions are still handled (ignoreCancelled is false), and LOWEST priority
        // runs this before most other listeners.
        if (!enabled) return;
        
        // 只响应右键
        if (event.getAction() != org.bukkit.event.block.Action.RIGHT_CLICK_AIR 
            && event.getAction() != org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK) return;
        // 副手也会触发一次交互事件，只处理主手的那一次
        if (event.getHand() != EquipmentSlot.HAND) return;
        
        // The item is read from the main-hand slot, matching the hand check above.
        Player player = event.getPlayer();
        ItemStack item = player.getEquipment().getItem(EquipmentSlot.HAND);
        // An empty main hand reads as AIR and is ignored before parsing.
        if (item.getType() == Material.AIR) return;
        
        if (FenteDor.DEBUG) {
            Bukkit.getLogger().info("[FenteDor-DEBUG] Right-click by " + player.getName() 
                + " action=" + event.getAction() + " item=" + item.getType() + " hasMeta=" + item.hasItemMeta()
                + " displayName=" + (item.hasItemMeta() && item.getItemMeta().hasDisplayName() 
                    ? item.getItemMeta().getDisplayName() : "none"));
        }
        
        // 解析物品数据
        ItemData itemData = loreParser.parse(item);
        // Items the parser does not recognise stop here.
        if (itemData == null) {
            if (FenteDor.DEBUG) Bukkit.getLogger().info("[FenteDor-DEBUG] No ItemData parsed for item");
            return;
        }
        // When getPowers() is empty the return below also skips the command and shoot sections
        // further down.
        if (FenteDor.DEBUG) {
            Bukkit.getLogger().info("[FenteDor-DEBUG] ItemData: " + itemData.getPowers().size() 
                + " powers, " + itemData.getAbilities().size() + " abilities, " 
                + itemData.getAllStats().size() + " stats");
        }
        
        // 有技能才处理
        if (itemData.getPowers().isEmpty()) {
            if (FenteDor.DEBUG) Bukkit.getLogger().info("[FenteDor-DEBUG] No powers found");
            return;
        }
        
        // Sneaking selects SHIFT_RIGHT entries; otherwise RIGHT entries.
        String clickType = player.isSneaking() ? "SHIFT_RIGHT" : "RIGHT";
        List<ItemData.PowerEntry> powers = itemData.getPowersByClick(clickType);
        if (FenteDor.DEBUG) {
            Bukkit.getLogger().info("[FenteDor-DEBUG] Looking for powers with click=" + clickType + " found=" + powers.size());
        }
        
        // 如果 SHIFT_RIGHT 没找到，回退到 RIGHT 匹配
        if (FenteDor.DEBUG) {
            for (ItemData.PowerEntry pe : itemData.getPowers()) {
                Bukkit.getLogger().info("[FenteDor-DEBUG]   Available power: type=" + pe.getType() + " click=" + pe.getClick());
            }
        }
        // Only a sneaking click falls back to RIGHT entries; a plain click never falls back to
        // SHIFT_RIGHT ones.
        if (powers.isEmpty() && player.isSneaking()) {
            powers = itemData.getPowersByClick("RIGHT");
            if (FenteDor.DEBUG) Bukkit.getLogger().info("[FenteDor-DEBUG] Fallback to RIGHT: found=" + powers.size());
        }
        // Returning here skips commands and shots too, so they only run when at least one built-in
        // power matched this click.
        if (powers.isEmpty()) return;
        
        if (FenteDor.DEBUG) {
            Bukkit.getLogger().info("[FenteDor-DEBUG] Right-click detected: " + player.getName() 
                + " click=" + clickType + " powers=" + powers.size());
        }
        
        // 执行技能（内置技能类型）
        for (ItemData.PowerEntry power : powers) {
            // Cooldowns are keyed by power type on this ItemData; a power on cooldown only sends
            // the cooldown notice, and the rest of the list is still processed.
            if (itemData.isOnCooldown(power.getType())) {
                if (msgMgr != null) {
                    msgMgr.sendActionBar(player, "ability.cooldown");
                } else {
                    // Fallback text used when no MessageManager is set.
                    player.sendActionBar(Component.text("§c技能冷却中..."));
                }
                if (FenteDor.DEBUG) {
                    Bukkit.getLogger().info("[FenteDor-DEBUG] Power " + power.getType() + " on cooldown");
                }
                continue;
            }
            
            if (FenteDor.DEBUG) {
                Bukkit.getLogger().info("[FenteDor-DEBUG] Activating power: " + power.getType() 
                    + " click=" + power.getClick() + " grade=" + power.getGrade()
                    + " cooldown=" + power.getCooldown() + "s");
            }
            
            // 自动选取目标：附近10格内第一个可见的生物
            LivingEntity autoAimTarget = getTargetEntity(player);
            // autoAimTarget may be null; executePower then either skips (types that need a target)
            // or runs without one.
            executePower(power.getType(), power.getGrade(), player, autoAimTarget);
            // The cooldown starts even when executePower returned early for lack of a target.
            itemData.startCooldown(power.getType());
        }
        
        // 执行 POWER_COMMAND（动态自定义命令）
        List<ItemData.PowerCommandEntry> pcmds = itemData.getPowerCommandsByClick(clickType);
        // Same sneaking fallback as the built-in powers, applied to commands separately.
        if (pcmds.isEmpty() && player.isSneaking()) {
            pcmds = itemData.getPowerCommandsByClick("RIGHT");
        }
        for (ItemData.PowerCommandEntry pcmd : pcmds) {
            // 检查冷却
            String cmdKey = "CMD_" + String.join("_", pcmd.getCommands());
            // The cooldown key joins every command, e.g. ["heal <player>", "say hi"] gives
            // "CMD_heal <player>_say hi", so entries with identical command lists share one
            // cooldown.
            if (itemData.isOnCooldown(cmdKey)) {
                if (msgMgr != null) {
                    msgMgr.sendActionBar(player, "ability.cooldown");
                }
                continue;
            }
            
            // 替换变量并执行所有命令
            for (String cmdStr : pcmd.getCommands()) {
                // Placeholders become literal values; coordinates are block coordinates, so x =
                // 12.7 becomes "12" and y = -0.5 becomes "-1".
                String parsed = cmdStr
                    .replace("<player>", player.getName())
                    .replace("<world>", player.getWorld().getName())
                    .replace("<x>", String.valueOf(player.getLocation().getBlockX()))
                    .replace("<y>", String.valueOf(player.getLocation().getBlockY()))
                    .replace("<z>", String.valueOf(player.getLocation().getBlockZ()));
                
                // Commands run as the console sender, so they have console permissions whatever
                // the player's own permissions are.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), parsed);
            }
            
            // 提示命令已执行
            if (msgMgr != null) {
                // Sent after all of the entry's commands have been dispatched.
                msgMgr.sendActionBar(player, "power-command.executed");
            }
            
            // 冷却
            itemData.startCooldown(cmdKey);
            
            if (FenteDor.DEBUG) {
                Bukkit.getLogger().info("[FenteDor] PowerCommand executed by " + player.getName() 
                    + ": " + pcmd.getCommands());
            }
        }
        
        // 执行 POWER_SHOOT（发射弹射物）
        List<ItemData.PowerShootEntry> shoots = itemData.getPowerShootsByClick(clickType);
        // Same sneaking fallback for projectile entries.
        if (shoots.isEmpty() && player.isSneaking()) {
            shoots = itemData.getPowerShootsByClick("RIGHT");
        }
        for (ItemData.PowerShootEntry shoot : shoots) {
            // The key depends only on the projectile type, so two entries firing the same type
            // share a cooldown key.
            String shootKey = "SHOOT_" + shoot.getProjectileType();
            if (itemData.isOnCooldown(shootKey)) {
                if (msgMgr != null) {
                    msgMgr.sendActionBar(player, "ability.cooldown");
                }
                continue;
            }
            // The projectile is launched before the cooldown starts, and its damage comes from the
            // entry, not from abilityConfigs.
            launchProjectile(player, shoot);
            itemData.startCooldown(shootKey);
        }
    }
    
    /**
     * 获取附近10格内第一个在视线内的生物目标
     */
    private LivingEntity getTargetEntity(Player player) {
        // Searches a box reaching 10 blocks each way and returns the first living entity in list
        // order that the player can see; the order is not sorted by distance.
        for (org.bukkit.entity.Entity entity : player.getNearbyEntities(10, 10, 10)) {
            if (entity instanceof LivingEntity living && entity != player && player.hasLineOfSight(entity)) {
                return living;
            }
        }
        // Null when nothing qualifies; executePower treats that as "no target".
        return null;
    }
    
    /**
     * 触发物品的附加技能（命中时触发，概率减半）
     */
    private void triggerOnHitAbilities(Player player, LivingEntity target) {
        // Re-parses the held item, so abilities come from whatever is in the main hand at this
        // moment.
        ItemStack weapon = player.getEquipment().getItem(EquipmentSlot.HAND);
        ItemData itemData = loreParser.parse(weapon);
        if (itemData == null) return;
        
        // 标记正在执行技能链，防止循环触发（只移除本方法自己加上的标记，外层 onHit 的标记保留）
        String hitKey = player.getUniqueId() + ":" + target.getUniqueId();
        // add returns false when onHit already holds this pair's key; only a key added here is
        // removed afterwards, so the outer handler's key stays until its own finally.
        boolean added = processingHits.add(hitKey);
        try {
            for (ItemData.AbilityEntry ability : itemData.getAbilities()) {
                // Half the item's chance: an ability listed at 40 triggers about 20% of the time
                // here.
                if (random.nextDouble() * 100 > ability.getChance() * 0.5) continue;
                
                if (FenteDor.DEBUG) {
                    Bukkit.getLogger().info("[FenteDor-DEBUG] Skill triggered on-hit: " 
                        + ability.getType() + " Lv." + ability.getGrade());
                }
                // Damage dealt inside executeAbility re-enters onHit for the same pair, which
                // returns at its pair check while the key is held.
                executeAbility(ability.getType(), ability.getGrade(), player, target);
            }
        } finally {
            // Removes the key only when this call added it.
            if (added) processingHits.remove(hitKey);
        }
    }
    
    /**
     * 造成伤害但不走 onHit：附加技能随后只由 triggerOnHitAbilities 触发一次
     */
    private void damageWithoutOnHit(Player player, LivingEntity target, double dmg) {
        String hitKey = player.getUniqueId() + ":" + target.getUniqueId();
        // While the key is held, the EntityDamageByEntityEvent from the damage call below returns
        // early in onHit, so the item's on-hit abilities are not rolled for this damage.
        boolean added = processingHits.add(hitKey);
        try {
            target.damage(dmg, player);
        } finally {
            // Key is removed only if this call added it, so an enclosing holder of the same pair
            // keeps its protection.
            if (added) processingHits.remove(hitKey);
        }
    }
    
    /**
     * 获取玩家攻击力（配合属性系统）
     */
    private double getPlayerDamage(Player player) {
        // Without a StatsManager every formula uses 10 as the player's damage.
        if (statsManager == null) return 10;
        return statsManager.getStats(player).getDamage();
    }
    
    /**
     * 计算技能伤害
     * 公式: bonusDmg = max(1, playerDmg × (baseDmg + scaleDmg × grade) / 100)
     */
    private double calcAbilityDamage(AbilityConfig conf, int grade, Player player) {
        double playerDmg = getPlayerDamage(player);
        // Both config values are percentages of player damage, e.g. playerDmg 20, base 10, scale
        // 5, grade 3 gives 20 × (10 + 15) / 100 = 5.
        double bonusDmg = playerDmg * (conf.baseBonusDmg + conf.scalePercentDmg * grade) / 100.0;
        // Zero or negative results are raised to 1, so a config with no damage values still deals
        // 1.
        return Math.max(1, bonusDmg);
    }
    
    // ========== 技能执行（核心实现） ==========
    
    private void executeAbility(String type, int grade, Player player, LivingEntity target) {
        // Lookup is by exact type string; unknown types return before any sound or effect.
        AbilityConfig conf = abilityConfigs.get(type);
        if (conf == null) {
            if (FenteDor.DEBUG) Bukkit.getLogger().warning("[FenteDor-DEBUG] Unknown ability type: " + type);
            return;
        }
        
        // 播放技能触发音效
        if (soundMgr != null) soundMgr.play(player, "ability-trigger");
        
        // Potion cases differ only in the effect type and share applyEffect's duration and
        // amplifier rules; cases that deal damage mark it first.
        switch (type) {
            case "FLAME":
                // Fire ticks come straight from the config: base 40, scale 20 and grade 2 give 80
                // ticks.
                target.setFireTicks(conf.baseDuration + conf.scaleDuration * grade);
                break;
            case "POISON":
                applyEffect(target, PotionEffectType.POISON, conf, grade);
                break;
            case "WITHER":
                applyEffect(target, PotionEffectType.WITHER, conf, grade);
                break;
            case "BLIND":
                applyEffect(target, PotionEffectType.BLINDNESS, conf, grade);
                break;
            case "SLOW":
                applyEffect(target, PotionEffectType.SLOWNESS, conf, grade);
                break;
            case "CONFUSE":
                applyEffect(target, PotionEffectType.NAUSEA, conf, grade);
                break;
            case "CURSE":
                applyEffect(target, PotionEffectType.POISON, conf, grade);
                break;
            case "TIRED":
                applyEffect(target, PotionEffectType.MINING_FATIGUE, conf, grade);
                break;
            case "LEVITATION":
                applyEffect(target, PotionEffectType.LEVITATION, conf, grade);
                break;
            case "ROOTS":
                applyEffect(target, PotionEffectType.SLOWNESS, conf, grade);
                break;
            case "HARM":
                applyEffect(target, PotionEffectType.INSTANT_DAMAGE, conf, grade);
                break;
            case "HUNGRY":
                applyEffect(target, PotionEffectType.HUNGER, conf, grade);
                break;
            case "WEAK":
                applyEffect(target, PotionEffectType.WEAKNESS, conf, grade);
                break;
            case "BAD_LUCK":
                applyEffect(target, PotionEffectType.UNLUCK, conf, grade);
                break;
            case "FREEZE":
                // Slowness from applyEffect, then formula damage, then particles and a message.
                applyEffect(target, PotionEffectType.SLOWNESS, conf, grade);
                {
                    double dmg = calcAbilityDamage(conf, grade, player);
                    // Marked before damage so DamageHandler sees the mark when the damage event
                    // fires.
                    markAbilityDamage(player,target);
                    target.damage(dmg, player);
                }
                target.getWorld().spawnParticle(Particle.SNOWFLAKE, target.getLocation().add(0, 1, 0), 15, 0.5, 0.5, 0.5, 0.05);
                showAbilityMessage(player, getTriggerMsg("FREEZE"));
                break;
            case "LIGHTNING":
                // Only the visual lightning effect is spawned; the damage is the formula damage
                // below.
                target.getWorld().strikeLightningEffect(target.getLocation());
                {
                    double bonusDmg = calcAbilityDamage(conf, grade, player);
                    // 标记为技能伤害后再造成伤害
                    markAbilityDamage(player,target);
                    target.damage(bonusDmg, player);
                    if (FenteDor.DEBUG) Bukkit.getLogger().info("[FenteDor-DEBUG] LIGHTNING: playerDmg=" 
                        + String.format("%.1f", getPlayerDamage(player)) + " bonusDmg=" + String.format("%.1f", bonusDmg));
                }
                showAbilityMessage(player, getTriggerMsg("LIGHTNING"));
                break;
            case "VAMPIRISM":
                {
                    // Heals 10% of player damage per grade, at least 1: damage 20 at grade 3 heals
                    // 6.
                    double heal = Math.max(1, getPlayerDamage(player) * 0.1 * grade); // 攻击力10%×等级
                    // Health is capped at the player's maximum so the set never exceeds it.
                    player.setHealth(Math.min(player.getHealth() + heal, player.getMaxHealth()));
                    player.getWorld().spawnParticle(Particle.DUST, player.getLocation().add(0, 1, 0), 10, 0.3, 0.5, 0.3, 0,
                        new Particle.DustOptions(org.bukkit.Color.RED, 1.0F));
                }
                showAbilityMessage(player, getTriggerMsg("VAMPIRISM"));
                break;
            case "AIR_SHOCK":
                {
                    double dmg = calcAbilityDamage(conf, grade, player);
                    markAbilityDamage(player,target);
                    target.damage(dmg, player);
                    // Vertical speed is replaced with 0.8 + 0.1 × grade (grade 2 gives 1.0);
                    // horizontal speed is kept.
                    target.setVelocity(target.getVelocity().setY(0.8 + grade * 0.1));
                }
                showAbilityMessage(player, getTriggerMsg("AIR_SHOCK"));
                break;
            case "DARK_FLAME":
                // 黑暗火焰：持续燃烧
                {
                    int duration = conf.baseDuration + conf.scaleDuration * grade;
                    // Integer division floors to whole seconds: 70 ticks becomes 60.
                    target.setFireTicks((duration / 20) * 20); // 向下取整到整秒的tick数
                }
                showAbilityMessage(player, getTriggerMsg("DARK_FLAME"));
                break;
            case "DARK_IMPACT":
                // 暗黑撞击：伤害 + 减速
                {
                    double dmg = calcAbilityDamage(conf, grade, player);
                    markAbilityDamage(player,target);
                    target.damage(dmg, player);
                    applyEffect(target, PotionEffectType.SLOWNESS, conf, grade);
                }
                showAbilityMessage(player, getTriggerMsg("DARK_IMPACT"));
                break;
            case "FLAME_WHEEL":
                // 火焰轮：燃烧 + 伤害
                {
                    target.setFireTicks(conf.baseDuration + conf.scaleDuration * grade);
                    double dmg = calcAbilityDamage(conf, grade, player);
                    markAbilityDamage(player,target);
                    target.damage(dmg, player);
                    // 火焰粒子效果
                    target.getWorld().spawnParticle(Particle.FLAME, target.getLocation().add(0, 1, 0), 30, 1, 1, 1, 0.1);
                }
                showAbilityMessage(player, getTriggerMsg("FLAME_WHEEL"));
                break;
            case "VENOM_SPREAD":
                // 蔓延毒素：中毒 + 扩散到附近生物
                {
                    applyEffect(target, PotionEffectType.POISON, conf, grade);
                    // 对附近实体也施加中毒
                    for (org.bukkit.entity.Entity nearby : target.getNearbyEntities(3, 3, 3)) {
                        // The target's neighbours within 3 blocks are poisoned too, except the
                        // attacker; other players nearby are included.
                        if (nearby instanceof LivingEntity le && nearby != player) {
                            int duration = conf.baseDuration + conf.scaleDuration * grade;
                            // Duration and amplifier follow applyEffect's formula, but this uses
                            // the two-argument flag defaults instead of applyEffect's ambient,
                            // particle and icon flags.
                            le.addPotionEffect(new PotionEffect(PotionEffectType.POISON, duration, Math.max(0, grade - 1)));
                        }
                    }
                }
                showAbilityMessage(player, getTriggerMsg("VENOM_SPREAD"));
                break;
            case "CANNIBALISM":
                // 食人者：攻击回血
                {
                    // Heals 5% of player damage per grade, at least 1: damage 20 at grade 2 heals
                    // 2.
                    double heal = Math.max(1, getPlayerDamage(player) * 0.05 * grade);
                    player.setHealth(Math.min(player.getHealth() + heal, player.getMaxHealth()));
                }
                showAbilityMessage(player, getTriggerMsg("CANNIBALISM"));
                break;
            case "VENOM_BLAST":
                // 毒素爆炸：中毒 + 伤害
                {
                    applyEffect(target, PotionEffectType.POISON, conf, grade);
                    double dmg = calcAbilityDamage(conf, grade, player);
                    markAbilityDamage(player,target);
                    target.damage(dmg, player);
                    target.getWorld().spawnParticle(Particle.EXPLOSION, target.getLocation().add(0, 0.5, 0), 5, 0.3, 0.3, 0.3, 0);
                }
                showAbilityMessage(player, getTriggerMsg("VENOM_BLAST"));
                break;
            case "BUBBLE_DEFLECTOR":
                // 气泡护盾：减速目标 + 伤害
                {
                    applyEffect(target, PotionEffectType.SLOWNESS, conf, grade);
                    double dmg = calcAbilityDamage(conf, grade, player);
                    markAbilityDamage(player,target);
                    target.damage(dmg, player);
                    target.getWorld().spawnParticle(Particle.BUBBLE, target.getLocation().add(0, 1, 0), 20, 0.3, 0.5, 0.3, 0.05);
                }
                showAbilityMessage(player, getTriggerMsg("BUBBLE_DEFLECTOR"));
                break;
            case "BLINK":
                // 传送：沿视线方向前进5格
                {
                    Vector dir = player.getLocation().getDirection().normalize();
                    // Moves 5 blocks along the full look direction, including its vertical part;
                    // no ground or collision check is made.
                    player.teleport(player.getLocation().add(dir.multiply(5)));
                }
                showAbilityMessage(player, getTriggerMsg("BLINK"));
                break;
            case "FISSURE":
                // 裂隙：直接伤害 + 燃烧 + 粒子效果
                {
                    // 直接伤害（裂地基础伤害）
                    double dmg = calcAbilityDamage(conf, grade, player);
                    markAbilityDamage(player,target);
                    // This damage re-enters onHit, which returns at its pair check while the
                    // caller holds the key.
                    target.damage(dmg, player);
                    // 燃烧
                    target.setFireTicks(conf.baseDuration + conf.scaleDuration * grade);
                    // 触发物品附加技能
                    triggerOnHitAbilities(player, target);
                    
                    // 粒子效果
                    var loc = target.getLocation();
                    // loc is the target's live location object; the add on the EXPLOSION line
                    // below raises it by 0.3, so the soul-fire grid that follows sits 0.4 above
                    // the feet.
                    target.getWorld().spawnParticle(Particle.FLAME, loc, 25, 0.8, 0.3, 0.8, 0.05);
                    target.getWorld().spawnParticle(Particle.LAVA, loc, 15, 1.0, 0.5, 1.0, 0.1);
                    // 小爆炸效果
                    target.getWorld().spawnParticle(Particle.EXPLOSION, loc.add(0, 0.3, 0), 5, 0.5, 0.2, 0.5, 0);
                    // 灵魂火焰地面效果
                    for (double dx = -1; dx <= 1; dx += 0.5) {
                        // dx and dz each take -1, -0.5, 0, 0.5 and 1, giving a 5 × 5 grid of 25
                        // small spawns.
                        for (double dz = -1; dz <= 1; dz += 0.5) {
                            target.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME,
                                loc.clone().add(dx, 0.1, dz), 2, 0.1, 0.2, 0.1, 0.01);
                        }
                    }
                }
                showAbilityMessage(player, getTriggerMsg("FISSURE"));
                break;
            case "ICE_SPIKES":
                // 冰刺：减速 + 伤害
                {
                    double dmg = calcAbilityDamage(conf, grade, player);
                    markAbilityDamage(player,target);
                    target.damage(dmg, player);
                    applyEffect(target, PotionEffectType.SLOWNESS, conf, grade);
                    target.getWorld().spawnParticle(Particle.SNOWFLAKE, target.getLocation().add(0, 1, 0), 20, 0.5, 1.0, 0.5, 0.1);
                }
                showAbilityMessage(player, getTriggerMsg("ICE_SPIKES"));
                break;
            case "AMATERASU":
                // 天照：燃烧 + 伤害 + 灵魂火焰粒子
                {
                    target.setFireTicks(conf.baseDuration + conf.scaleDuration * grade);
                    double dmg = calcAbilityDamage(conf, grade, player);
                    markAbilityDamage(player,target);
                    target.damage(dmg, player);
                    target.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, target.getLocation().add(0, 1, 0), 25, 1.5, 1.5, 1.5, 0.05);
                }
                showAbilityMessage(player, getTriggerMsg("AMATERASU"));
                break;
            case "NERO_BEAM":
                // 尼禄光线：伤害 + 减速
                {
                    double dmg = calcAbilityDamage(conf, grade, player);
                    markAbilityDamage(player,target);
                    target.damage(dmg, player);
                    applyEffect(target, PotionEffectType.SLOWNESS, conf, grade);
                    target.getWorld().spawnParticle(Particle.ENCHANT, target.getLocation().add(0, 1, 0), 15, 0.3, 0.5, 0.3, 0.1);
                }
                showAbilityMessage(player, getTriggerMsg("NERO_BEAM"));
                break;
            default:
                // 通用：公式伤害 + 有持续时间时施加缓慢
                double dmg = calcAbilityDamage(conf, grade, player);
                // calcAbilityDamage returns at least 1 for finite input, so this branch deals
                // damage in practice.
                if (dmg > 0) {
                    markAbilityDamage(player,target);
                    target.damage(dmg, player);
                }
                // Slowness is added only when the config has a positive base duration.
                if (conf.baseDuration > 0) {
                    applyEffect(target, PotionEffectType.SLOWNESS, conf, grade);
                }
                // Unmatched types show their raw name with a colour prefix instead of a localised
                // message.
                showAbilityMessage(player, "§7⚡ " + type);
                break;
        }
    }
    
    // ========== 特殊能力：右键/Shift触发 ==========
    
    public void executePower(String type, int grade, Player player, LivingEntity target) {
        // Logged on every call regardless of the DEBUG flag.
        Bukkit.getLogger().info("[FenteDor-DEBUG] executePower: type=" + type 
            + " grade=" + grade + " victim=" + (target != null ? target.getName() : "null"));
        
        // 播放特殊能力触发音效
        if (soundMgr != null) soundMgr.play(player, "special-power");
        
        // 检查需要目标的技能
        if (target == null && needsTarget(type)) {
            // Types that need a target stop here without running; onRightClick still starts their
            // cooldown.
            if (msgMgr != null) {
                msgMgr.sendActionBar(player, "ability.no-target");
            } else {
                player.sendActionBar(Component.text("§c没有目标"));
            }
            return;
        }
        
        // 获取技能配置（用于伤害计算）
        AbilityConfig conf = abilityConfigs.get(type);
        if (conf == null) {
            // Missing configs fall back to zeros, so damage is the floor of 1 and fire or effect
            // durations are 0.
            conf = new AbilityConfig(10, 0, 0, 0.0, 0.0);
            Bukkit.getLogger().warning("[FenteDor-DEBUG] No config for power: " + type + ", using defaults");
        }
        
        switch (type) {
            case "FISSURE":
                // 裂隙射线：向前射线检测，对命中的第一个生物造成伤害并点燃
                {
                    // The ray starts at the eyes and samples from 1 to 8 blocks in half-block
                    // steps (15 points), checking a 1.5-block box at each.
                    Vector dir = player.getEyeLocation().getDirection().normalize();
                    var start = player.getEyeLocation();
                    boolean hit = false;
                    double dmg = calcAbilityDamage(conf, grade, player);
                    for (double d = 1; d <= 8; d += 0.5) {
                        var checkLoc = start.clone().add(dir.clone().multiply(d));
                        for (var entity : checkLoc.getWorld().getNearbyEntities(checkLoc, 1.5, 1.5, 1.5)) {
                            // The first living non-player-self entity found ends both loops, so
                            // one cast hits at most one entity.
                            if (entity instanceof LivingEntity le && entity != player) {
                                markAbilityDamage(player,le);
                                // Damage is routed through damageWithoutOnHit so onHit does not
                                // roll the item's abilities; they are rolled once below at half
                                // chance instead.
                                damageWithoutOnHit(player, le, dmg);
                                le.setFireTicks(conf.baseDuration + conf.scaleDuration * grade);
                                triggerOnHitAbilities(player, le);
                                hit = true;
                                Bukkit.getLogger().info("[FenteDor-DEBUG] FISSURE hit: " + le.getName() 
                                    + " dmg=" + String.format("%.1f", dmg));
                                break;
                            }
                        }
                        if (hit) break;
                    }
                    // 射线粒子效果
                    for (double d = 0; d <= 6; d += 0.5) {
                        // The flame trail is drawn only to 6 blocks while hits are checked out to
                        // 8.
                        var particleLoc = start.clone().add(dir.clone().multiply(d));
                        player.getWorld().spawnParticle(Particle.FLAME, particleLoc, 3, 0.3, 0.3, 0.3, 0.05);
                    }
                }
                showAbilityMessage(player, getTriggerMsg("FISSURE"));
                break;
            case "BLINK":
                // 瞬移：向视线方向传送
                {
                    Vector dir = player.getLocation().getDirection().normalize();
                    // Distance grows with grade: 8 + 2 × grade, so grade 3 moves 14 blocks.
                    var dest = player.getLocation().add(dir.multiply(8 + grade * 2));
                    // Y is replaced with the highest block at the destination plus 1, so the
                    // player lands on the top surface, which may be a roof or treetop.
                    dest.setY(player.getWorld().getHighestBlockYAt(dest) + 1);
                    player.teleport(dest);
                    player.getWorld().spawnParticle(Particle.PORTAL, player.getLocation().add(0, 1, 0), 30, 0.5, 1, 0.5, 0.1);
                }
                showAbilityMessage(player, getTriggerMsg("BLINK"));
                break;
            case "SHOOT":
            case "WITHER_SKULL":
                // 凋灵骷髅头弹射物：
                // 命中目标造成公式伤害 + 凋零5秒，3秒后未命中则消失
                {
                    Vector dir = player.getEyeLocation().getDirection().normalize();
                    // Spawned 1.5 blocks in front of the eyes so it does not start inside the
                    // shooter.
                    var start = player.getEyeLocation().add(dir.clone().multiply(1.5));
                    double dmg = calcAbilityDamage(conf, grade, player);
                    
                    Bukkit.getLogger().info("[FenteDor-DEBUG] WITHER_SKULL fired: dir=" 
                        + String.format("%.2f,%.2f,%.2f", dir.getX(), dir.getY(), dir.getZ())
                        + " dmg=" + String.format("%.1f", dmg));
                    
                    player.getWorld().spawnParticle(Particle.SOUL, 
                        player.getLocation().add(0, 1, 0), 20, 0.3, 0.3, 0.3, 0.05);
                    
                    // 用WitherSkull作为基础实体
                    var skull = player.getWorld().spawn(start, org.bukkit.entity.WitherSkull.class);
                    skull.setShooter(player);
                    // 1.8 blocks per tick along the look direction; multiply changes dir itself,
                    // which is not read again afterwards.
                    skull.setVelocity(dir.multiply(1.8));
                    skull.setCharged(false);
                    
                    // Without a plugin the skull is spawned but no hit tracking or timed removal
                    // is scheduled.
                    if (plugin != null) {
                        final java.util.UUID skullUid = skull.getUniqueId();
                        // Single-element array so the lambda can reach and cancel its own task
                        // after runTaskTimer returns.
                        final BukkitTask[] taskRef = new BukkitTask[1];
                        // Runs every tick, starting one tick after launch.
                        taskRef[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
                            org.bukkit.entity.Entity ent = Bukkit.getEntity(skullUid);
                            // Stops tracking once the skull has disappeared by any means.
                            if (ent == null || !ent.isValid() || ent.isDead()) {
                                taskRef[0].cancel();
                                return;
                            }
                            
                            // 灵魂火焰粒子轨迹
                            ent.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, ent.getLocation(), 3, 0.1, 0.1, 0.1, 0.01);
                            ent.getWorld().spawnParticle(Particle.SOUL, ent.getLocation(), 2, 0.15, 0.15, 0.15, 0.02);
                            
                            // 检测碰撞（1.5格内）
                            for (org.bukkit.entity.Entity near : ent.getNearbyEntities(1.5, 1.5, 1.5)) {
                                // Checks a 1.5-block box around the skull; the first living entity
                                // other than the shooter takes the hit.
                                if (near instanceof LivingEntity le && near != player) {
                                    // 标记为技能伤害后再造成伤害
                                    markAbilityDamage(player,le);
                                    // Same pattern as FISSURE: damage without onHit rolls, then
                                    // one half-chance roll of the item's abilities.
                                    damageWithoutOnHit(player, le, dmg);
                                    triggerOnHitAbilities(player, le);
                                    
                                    // 凋零效果 5秒
                                    le.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, 100, Math.max(0, grade - 2), true, true, true));
                                    
                                    // 命中效果：爆炸粒子
                                    le.getWorld().spawnParticle(Particle.EXPLOSION, 
                                        le.getLocation().add(0, 0.5, 0), 8, 0.5, 0.5, 0.5, 0);
                                    le.getWorld().spawnParticle(Particle.SOUL, 
                                        le.getLocation().add(0, 1, 0), 30, 0.8, 0.8, 0.8, 0.1);
                                    le.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, 
                                        le.getLocation().add(0, 1, 0), 20, 1.0, 1.0, 1.0, 0.05);
                                    
                                    if (msgMgr != null) {
                                        showAbilityMessage(player, msgMgr.get("ability.wither-skull-hit"));
                                    } else {
                                        showAbilityMessage(player, "&f💀 亡灵射击 &c命中！");
                                    }
                                    Bukkit.getLogger().info("[FenteDor-DEBUG] WITHER_SKULL HIT: " 
                                        + le.getName() + " dmg=" + String.format("%.1f", dmg));
                                    
                                    // Removing the skull and cancelling the task ensure a single
                                    // hit per cast.
                                    ent.remove();
                                    taskRef[0].cancel();
                                    return;
                                }
                            }
                        }, 1L, 1L);
                        
                        // 3秒后消失
                        Bukkit.getScheduler().runTaskLater(plugin, () -> {
                            // Fires at 60 ticks (3 seconds); cancelling an already-cancelled task
                            // does no harm.
                            taskRef[0].cancel();
                            org.bukkit.entity.Entity ent = Bukkit.getEntity(skullUid);
                            if (ent != null && ent.isValid()) {
                                ent.remove();
                                // The miss notice is sent only when the skull was still present,
                                // i.e. it never hit anything.
                                if (msgMgr != null) msgMgr.sendActionBar(player, "ability.wither-skull-miss");
                            }
                        }, 60L);
                    }
                }
                break;
            // Shows a message only; no gameplay effect is applied.
            case "SPECIAL":
                // 自定义特殊能力
                if (msgMgr != null) {
                    showAbilityMessage(player, msgMgr.get("ability.special"));
                } else {
                    showAbilityMessage(player, "§d⚡ 特殊技能");
                }
                break;
            default:
                // 未知技能：有目标时当作普通技能执行
                if (target != null) {
                    // With a target, unmatched types fall through to the on-hit ability table,
                    // which returns quietly if the type has no config.
                    executeAbility(type, grade, player, target);
                } else if (msgMgr != null) {
                    showAbilityMessage(player, msgMgr.get("ability.generic", MessageManager.vars()
                        .set("type", type).build()));
                } else {
                    showAbilityMessage(player, "§7⚡ " + type);
                }
                break;
        }
    }
    
    private boolean needsTarget(String type) {
        // Only these five types may run without an aimed target; every other type needs one.
        return !type.equals("BLINK") && !type.equals("SPECIAL")
            && !type.equals("SHOOT") && !type.equals("WITHER_SKULL") && !type.equals("FISSURE");
    }
    
    /**
     * 发射 POWER_SHOOT 弹射物，命中时造成固定伤害
     */
    private void launchProjectile(Player player, ItemData.PowerShootEntry shoot) {
        Vector dir = player.getEyeLocation().getDirection().normalize();
        // Spawned 1.5 blocks ahead of the eyes, as for the wither skull power.
        Location loc = player.getEyeLocation().add(dir.clone().multiply(1.5));
        // Damage is the entry's fixed value; player stats do not scale it.
        double dmg = shoot.getDamage();
        String pType = shoot.getProjectileType();
        
        Bukkit.getLogger().info("[FenteDor] PowerShoot: " + pType + " by " + player.getName() 
            + " dmg=" + String.format("%.1f", dmg));
        
        // 生成投射物
        org.bukkit.entity.Projectile proj = null;
        
        // Each type sets its own speed in blocks per tick; unknown types fall back to an arrow.
        switch (pType) {
            case "ARROW":
                org.bukkit.entity.Arrow arrow = player.getWorld().spawn(loc, org.bukkit.entity.Arrow.class);
                arrow.setShooter(player);
                arrow.setVelocity(dir.multiply(2.5));
                proj = arrow;
                break;
            case "SNOWBALL":
                org.bukkit.entity.Snowball snow = player.getWorld().spawn(loc, org.bukkit.entity.Snowball.class);
                snow.setShooter(player);
                snow.setVelocity(dir.multiply(2.0));
                proj = snow;
                break;
            case "EGG":
                org.bukkit.entity.Egg egg = player.getWorld().spawn(loc, org.bukkit.entity.Egg.class);
                egg.setShooter(player);
                egg.setVelocity(dir.multiply(2.0));
                proj = egg;
                break;
            case "FIREBALL":
            case "LARGE_FIREBALL":
                org.bukkit.entity.Fireball fire = player.getWorld().spawn(loc, org.bukkit.entity.Fireball.class);
                fire.setShooter(player);
                fire.setVelocity(dir.multiply(1.5));
                proj = fire;
                break;
            case "SMALL_FIREBALL":
                org.bukkit.entity.SmallFireball sfire = player.getWorld().spawn(loc, org.bukkit.entity.SmallFireball.class);
                sfire.setShooter(player);
                sfire.setVelocity(dir.multiply(1.8));
                proj = sfire;
                break;
            case "WITHER_SKULL":
                org.bukkit.entity.WitherSkull skull = player.getWorld().spawn(loc, org.bukkit.entity.WitherSkull.class);
                skull.setShooter(player);
                skull.setVelocity(dir.multiply(1.8));
                skull.setCharged(false);
                proj = skull;
                break;
            default:
                // 默认弹射物：箭
                org.bukkit.entity.Arrow defArrow = player.getWorld().spawn(loc, org.bukkit.entity.Arrow.class);
                defArrow.setShooter(player);
                defArrow.setVelocity(dir.multiply(2.5));
                proj = defArrow;
                break;
        }
        
        // Each switch branch assigns proj, so this guard does not return for the types handled
        // above.
        if (proj == null) return;
        
        // 每 tick 检测投射物碰撞
        if (plugin != null) {
            // The entity is looked up again by UUID every tick, so tracking stops cleanly once it
            // is gone.
            final java.util.UUID projUid = proj.getUniqueId();
            final BukkitTask[] taskRef = new BukkitTask[1];
            taskRef[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
                org.bukkit.entity.Entity ent = Bukkit.getEntity(projUid);
                // Stops when the projectile has been removed, died or become invalid.
                if (ent == null || !ent.isValid() || ent.isDead()) {
                    taskRef[0].cancel();
                    return;
                }
                
                // 碰撞检测
                for (org.bukkit.entity.Entity near : ent.getNearbyEntities(1.2, 1.2, 1.2)) {
                    if (near instanceof LivingEntity le && near != player) {
                        markAbilityDamage(player,le);
                        // Calls damage directly, not through damageWithoutOnHit, so onHit fires
                        // for this pair and may roll the item's on-hit abilities.
                        le.damage(dmg, player);
                        le.getWorld().spawnParticle(Particle.EXPLOSION, 
                            le.getLocation().add(0, 0.5, 0), 5, 0.3, 0.3, 0.3, 0);
                        // One target per projectile: it is removed and tracking stops on the first
                        // hit.
                        ent.remove();
                        taskRef[0].cancel();
                        return;
                    }
                }
            }, 1L, 1L);
            
            // 3秒后自动清理
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // After 60 ticks (3 seconds) tracking stops and a projectile still in flight is
                // removed.
                taskRef[0].cancel();
                org.bukkit.entity.Entity ent = Bukkit.getEntity(projUid);
                if (ent != null && ent.isValid()) {
                    ent.remove();
                }
            }, 60L);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSkullHit(EntityDamageByEntityEvent event) {
    }
    
    // ========== 工具方法 ==========
    
    private void applyEffect(LivingEntity target, PotionEffectType effect, AbilityConfig conf, int grade) {
        // Duration is in ticks: base 100, scale 20 and grade 3 give 160 ticks.
        int duration = conf.baseDuration + conf.scaleDuration * grade;
        // Amplifier is grade - 1 floored at 0, so grade 3 gives level III and grade 0 or 1 gives
        // level I.
        int amplifier = Math.max(0, grade - 1);
        // The three flags make the effect ambient with particles and an icon.
        target.addPotionEffect(new PotionEffect(effect, duration, amplifier, true, true, true));
    }
    
    private void showAbilityMessage(Player player, String msg) {
        // The text goes into a plain component as written.
        player.sendActionBar(Component.text(msg));
    }
    
    /**
     * 获取技能触发时的 ActionBar 消息
     */
    private String getTriggerMsg(String ability) {
        if (msgMgr != null) {
            // 尝试获取具体技能消息
            String key = "ability.trigger." + ability.toLowerCase().replace('_', '-');
            // The key is the lower-cased name with underscores turned into hyphens, e.g.
            // DARK_FLAME gives ability.trigger.dark-flame.
            String msg = msgMgr.get(key);
            // A result that still starts with the key prefix is treated as a missing entry, and
            // the coloured raw name is used instead.
            if (msg != null && !msg.startsWith("ability.trigger.")) return msg;
        }
        // fallback: 原始格式
        return "§7" + ability;
    }
    
    /**
     * 技能配置数据类
     */
    private static class AbilityConfig {
        /**
         * Carried along from each source; grades are passed in from item data, and this value is
         * not consulted when effects run.
         */
        final int maxGrade;
        /**
         * Duration values are in ticks, used for both fire ticks and potion durations.
         */
        final int baseDuration;     // 基础持续时间
        final int scaleDuration;    // 每级增加的持续时间
        /**
         * Percentages of the player's damage, combined in calcAbilityDamage.
         */
        final double baseBonusDmg;  // 技能基础伤害百分比加成
        final double scalePercentDmg; // 每级百分比伤害加成
        
        /**
         * MyItems loading clamps positive damage values to at least 1 before they reach here,
         * while ConfigManager values arrive unchanged.
         */
        AbilityConfig(int maxGrade, int baseDuration, int scaleDuration, double baseBonusDmg, double scalePercentDmg) {
            this.maxGrade = maxGrade;
            this.baseDuration = baseDuration;
            this.scaleDuration = scaleDuration;
            this.baseBonusDmg = baseBonusDmg;
            this.scalePercentDmg = scalePercentDmg;
        }
    }
}
