/*
 * Runs a Bukkit plugin that reads tagged item lore into player stats, buffs, abilities and
 * elements, and serves the fentedor admin command. onEnable builds one LoreParser and hands it,
 * with a shared StatsManager, to the buff, damage, ability, element and import managers. It then
 * lets the legacy MyItems configuration overlay its values, applies config.yml, imports items,
 * registers listeners, and recomputes online players 20 ticks later. The reload subcommand repeats
 * that loading on the same live instances. Besides reload, the import, give, save and debug
 * subcommands change state; the rest only print reports.
 */
package com.fentedor;

import com.fentedor.ability.AbilityManager;
import com.fentedor.buff.BuffManager;
import com.fentedor.config.ConfigManager;
import com.fentedor.damage.DamageHandler;
import com.fentedor.element.ElementManager;
import com.fentedor.importer.ImportManager;
import com.fentedor.importer.MyItemsConfigLoader;
import com.fentedor.listener.PlayerListener;
import com.fentedor.lore.ItemData;
import com.fentedor.lore.LoreParser;
import com.fentedor.message.MessageManager;
import com.fentedor.sound.SoundManager;
import com.fentedor.stats.PlayerStats;
import com.fentedor.stats.StatsManager;
import com.fentedor.update.UpdateChecker;
import com.fentedor.util.LocaleDetector;
import com.fentedor.variable.VariableParser;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * FenteDor - MyItems兼容插件
 *
 * 核心功能:
 * 1. 物品Lore解析系统 - 解析物品lore中的@MyItems标签
 * 2. 伤害计算系统
 * 3. BUFF药水系统
 * 4. 技能系统
 * 5. 元素系统
 *
 * 物品导入: 从 MyItems/Database/item.yml 导入
 */
public class FenteDor extends JavaPlugin {

    /**
     * Every manager that needs lore data receives this one instance, so all systems share a single
     * parser. The debug output also reports its cache size.
     */
    private LoreParser loreParser;
    /**
     * Holds computed per-player stats. It is rebuilt in full after enable and after reload, and it
     * is read by the stats command, VariableParser, DamageHandler and AbilityManager.
     */
    private StatsManager statsManager;
    private BuffManager buffManager;
    private DamageHandler damageHandler;
    private AbilityManager abilityManager;
    private ElementManager elementManager;
    /**
     * Built from StatsManager and BuffManager, and registered last among the four listeners.
     */
    private PlayerListener playerListener;
    private MessageManager messageManager;
    private VariableParser variableParser;
    private ImportManager importManager;
    /**
     * Created on every enable whether or not the legacy files exist. Its isLoaded result tells the
     * info and config commands whether anything was read.
     */
    private MyItemsConfigLoader myItemsConfigLoader;
    private ConfigManager configManager;
    private SoundManager soundManager;
    /**
     * Stays null unless the update check is enabled when the plugin starts, so getUpdateChecker
     * can return null.
     */
    private UpdateChecker updateChecker;
    /**
     * Instance copy of the debug flag. loadConfig and the debug command keep it equal to the
     * static DEBUG, but setDebugMode changes only this field.
     */
    private boolean debugMode = false;

    /** 全局调试开关 */
    public static boolean DEBUG = false;

    /**
     * Order matters here. The locale config must be on disk before ConfigManager and getConfig
     * read it. Every manager must exist before loadConfig pushes settings into it. Listeners are
     * registered only after settings and items are in place.
     */
    @Override
    public void onEnable() {
        // 语言检测并保存对应语言配置文件
        String locale = LocaleDetector.detect();
        // Writes config.yml only when none exists yet, so an edited config survives restarts.
        saveLocaleConfig(locale);

        // 配置文件管理器
        configManager = new ConfigManager(this);
        configManager.loadAll();

        // 初始化消息管理器
        messageManager = new MessageManager(this);
        soundManager = new SoundManager(this);

        // 初始化核心解析器（其他组件依赖它）
        loreParser = new LoreParser();
        // Built right after the parser because VariableParser, DamageHandler and AbilityManager
        // all take this same StatsManager, so stat lookups stay consistent across systems.
        statsManager = new StatsManager(loreParser);
        variableParser = new VariableParser(statsManager);
        buffManager = new BuffManager(this, loreParser);
        damageHandler = new DamageHandler(statsManager);
        damageHandler.setMessageManager(messageManager);
        damageHandler.setSoundManager(soundManager);

        // 初始化技能管理器
        abilityManager = new AbilityManager(loreParser);
        // AbilityManager takes its collaborators through setters rather than its constructor. All
        // six must be set here before its events are registered below.
        abilityManager.setStatsManager(statsManager);
        abilityManager.setDamageHandler(damageHandler);
        abilityManager.setMessageManager(messageManager);
        abilityManager.setPlugin(this);
        abilityManager.setConfigManager(configManager);
        abilityManager.setSoundManager(soundManager);

        // 初始化元素管理器
        elementManager = new ElementManager(loreParser);
        // ElementManager gets the plugin and ConfigManager the same way, before any legacy values
        // are loaded into it.
        elementManager.setPlugin(this);
        elementManager.setConfigManager(configManager);

        // 初始化事件监听器
        playerListener = new PlayerListener(statsManager, buffManager);

        // 初始化物品导入管理器
        importManager = new ImportManager(this, messageManager);
        // ImportManager needs the shared parser and ConfigManager before autoImportItems runs
        // further down.
        importManager.setLoreParser(loreParser);
        importManager.setConfigManager(configManager);

        // 加载 MyItems 旧版配置文件（覆盖 ConfigManager 的值）
        myItemsConfigLoader = new MyItemsConfigLoader(this);
        // loadAll reports success as a boolean. Only on success is the loader handed to
        // ImportManager and its values pushed into the ability and element managers. A server
        // without the legacy files keeps ConfigManager values alone.
        if (myItemsConfigLoader.loadAll()) {
            importManager.setConfigLoader(myItemsConfigLoader);
            // 将旧版配置注册到各管理器（优先级最高，覆盖默认值）
            abilityManager.loadFromMyItemsConfig(myItemsConfigLoader);
            elementManager.loadFromMyItemsConfig(myItemsConfigLoader);
            // 静默加载成功
            if (DEBUG) getLogger().info("Loaded old MyItems configuration (overrides ConfigManager values)!");
        }

        // 加载配置
        loadConfig();

        // 自动导入物品（插件启动时）
        autoImportItems();

        // 注册事件
        Bukkit.getPluginManager().registerEvents(damageHandler, this);
        // All four listeners are registered on this plugin, so their handlers become active only
        // from this point on.
        Bukkit.getPluginManager().registerEvents(abilityManager, this);
        Bukkit.getPluginManager().registerEvents(elementManager, this);
        Bukkit.getPluginManager().registerEvents(playerListener, this);

        // 启动Buff更新任务
        buffManager.start();

        // 延迟刷新在线玩家属性
        Bukkit.getScheduler().runTaskLater(this, () -> {
            // Runs 20 ticks after enable, one second at the normal tick rate. Every player's stats
            // are rebuilt first and buffs refreshed afterwards, the same order the reload command
            // uses.
            statsManager.recalculateAll();
            for (Player player : Bukkit.getOnlinePlayers()) {
                buffManager.refreshBuffs(player);
            }
        }, 20L);

        // 启动信息
        String version = getDescription().getVersion();
        // 启动横幅
        getServer().getConsoleSender().sendMessage("§6========================================");
        getServer().getConsoleSender().sendMessage("§e  FenteDor §fv" + version + " §a插件加载成功");
        getServer().getConsoleSender().sendMessage("§7  QQ群: §b100000001");
        getServer().getConsoleSender().sendMessage("§7  QQ: §b100000002");
        // The item count is read after autoImportItems has run, so it shows what the startup
        // import produced.
        getServer().getConsoleSender().sendMessage("§7  语言: §f" + locale + " §8| §7物品: §f" + importManager.getAllItems().size() + " 个");
        getServer().getConsoleSender().sendMessage("§6========================================");

        // 检查更新
        if (getConfig().getBoolean("general.update-check", true)) {
            // Reached when general.update-check is true or absent, since the default passed is
            // true.
            updateChecker = new UpdateChecker(this, "https://updates.example/minecraft.txt");
            updateChecker.checkAsync();
        }
    }

    /**
     * Only the buff task is stopped explicitly. Bukkit itself unregisters this plugin's listeners
     * and cancels its scheduled tasks when the plugin is disabled.
     */
    @Override
    public void onDisable() {
        // 停止Buff更新任务
        buffManager.stop();
        getLogger().info("FenteDor disabled.");
    }

    /**
     * Pushes config.yml values into managers that are already built. Both onEnable and
     * handleReload call it only after creating or reloading the managers, so damageHandler,
     * buffManager, abilityManager, elementManager and statsManager are all expected to be set.
     */
    private void loadConfig() {
        FileConfiguration config = getConfig();

        // 加载语言设置
        String language = config.getString("general.language", "zh");
        if (messageManager != null) {
            // The language falls back to zh when general.language is absent.
            messageManager.setLanguage(language);
        }

        // 加载调试模式设置
        debugMode = config.getBoolean("debug", false);
        // The static flag is overwritten on every load, so a toggle made with the debug command
        // lasts only until the next reload.
        DEBUG = debugMode;
        if (debugMode) {
            getLogger().info("[DEBUG] Debug mode enabled!");
        }

        // 加载各系统配置
        damageHandler.loadConfig(config);
        buffManager.loadConfig(config);
        abilityManager.loadConfig(config);
        elementManager.loadConfig(config);

        // 加载副手加成比例
        statsManager.setOffhandScale(config.getDouble("damage.scale-offhand", 0.5));

        // 加载自定义属性槽位限制
        ConfigurationSection slotsSection = config.getConfigurationSection("stats-slots");
        // stats-slots maps each stat name to a list of equipment slot names. For example, DAMAGE:
        // [hand, off_hand] is upper-cased to HAND and OFF_HAND and passed to StatsManager as one
        // set.
        if (slotsSection != null) {
            for (String stat : slotsSection.getKeys(false)) {
                List<String> slotNames = slotsSection.getStringList(stat);
                // A stat whose list is empty gets no setStatSlots call at all.
                if (slotNames.isEmpty()) continue;
                Set<EquipmentSlot> slots = new HashSet<>();
                for (String slotName : slotNames) {
                    try {
                        // valueOf throws IllegalArgumentException for any name that is not an
                        // EquipmentSlot constant. That name is logged and dropped while the rest
                        // of the list is kept.
                        slots.add(EquipmentSlot.valueOf(slotName.toUpperCase()));
                    } catch (IllegalArgumentException e) {
                        getLogger().warning("Unknown equipment slot: " + slotName);
                    }
                }
                // If every name in the list was rejected, the stat is skipped, so StatsManager
                // never receives an empty set.
                if (!slots.isEmpty()) {
                    statsManager.setStatSlots(stat, slots);
                }
            }
        }
    }

    /**
     * Returns true for every fentedor invocation, so Bukkit never prints the usage text. It
     * returns false only when the command name differs.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!command.getName().equalsIgnoreCase("fentedor")) {
            return false;
        }

        // 权限检查（除 help 外均需管理员权限，无参数的重载也需要）
        if (args.length == 0 || !args[0].equalsIgnoreCase("help")) {
            // Only help is exempt. A bare /fentedor counts as reload and needs fentedor.admin too,
            // as does an unknown word, which reaches showHelp only after passing this check.
            if (!sender.hasPermission("fentedor.admin")) {
                messageManager.send(sender, "general.no-permission");
                return true;
            }
        }

        // No arguments means reload, so a bare command reloads everything.
        if (args.length == 0 || args[0].equalsIgnoreCase("reload")) {
            handleReload(sender);
        } else if (args[0].equalsIgnoreCase("stats") && args.length > 1) {
            // Reached only when a player name follows. /fentedor stats alone falls through to the
            // help text.
            handleStats(sender, args[1]);
        } else if (args[0].equalsIgnoreCase("info")) {
            handleInfo(sender);
        } else if (args[0].equalsIgnoreCase("config")) {
            handleConfig(sender);
        } else if (args[0].equalsIgnoreCase("import")) {
            handleImport(sender, args);
        } else if (args[0].equalsIgnoreCase("list")) {
            handleList(sender);
        } else if (args[0].equalsIgnoreCase("give")) {
            handleGive(sender, args);
        } else if (args[0].equalsIgnoreCase("debug")) {
            handleDebug(sender, args);
        } else if (args[0].equalsIgnoreCase("save") && args.length > 1) {
            // Like stats, save needs its key argument; without it the request ends in showHelp.
            handleSave(sender, args);
        } else if (args[0].equalsIgnoreCase("detail")) {
            handleDetail(sender);
        } else {
            // Covers help itself, stats or save without their argument, and any unknown
            // subcommand.
            showHelp(sender);
        }

        return true;
    }

    /**
     * 处理重载命令
     */
    private void handleReload(CommandSender sender) {
        // reloadConfig must run before loadConfig so that getConfig returns the fresh file
        // contents. Messages are reloaded before anything sends the confirmation at the end.
        reloadConfig();
        messageManager.loadMessages();
        // 重新加载配置文件管理器
        if (configManager != null) {
            configManager.loadAll();
            // After loadAll, the same ConfigManager instance is handed back, so each manager's
            // setter is called again with the refreshed data.
            abilityManager.setConfigManager(configManager);
            elementManager.setConfigManager(configManager);
            importManager.setConfigManager(configManager);
        }
        if (soundManager != null) soundManager.loadSounds();
        // On reload, config.yml settings are applied before the legacy MyItems values are read
        // again. onEnable applies the legacy values first.
        loadConfig();

        // 重新加载 MyItems 旧版配置并注册
        if (myItemsConfigLoader != null) {
            // The boolean result of loadAll is not checked here. The two registration calls run
            // whether or not the legacy files were found this time.
            myItemsConfigLoader.loadAll();
            abilityManager.loadFromMyItemsConfig(myItemsConfigLoader);
            elementManager.loadFromMyItemsConfig(myItemsConfigLoader);
        }

        // Clears and re-reads item.yml, so items removed from the file disappear and edited ones
        // are rebuilt.
        autoImportItems();

        // 全源重算: 先重建全部玩家属性，再刷新Buff
        statsManager.recalculateAll();
        // Buffs are refreshed for each online player only after recalculateAll has rebuilt every
        // player's stats.
        for (Player player : Bukkit.getOnlinePlayers()) {
            buffManager.refreshBuffs(player);
        }

        // The confirmation is sent last, after stats and buffs are current again.
        messageManager.send(sender, "general.reload");
    }

    /**
     * 自动导入物品
     * 启动和重载时自动执行
     */
    private void autoImportItems() {
        // The timer starts before clearAll, so the logged time covers clearing as well as
        // importing.
        long startTime = System.currentTimeMillis();

        // 先清空旧数据
        importManager.clearAll();

        // Resolved against the server's world container, not this plugin's data folder; the path
        // is relative to that container.
        File itemFile = new File(getServer().getWorldContainer(), "MyItems/Database/item.yml");
        // A missing file leaves the item map empty, because it was cleared just above.
        if (itemFile.exists()) {
            // 自动导入时显示数量
            int imported = importManager.importFile("item.yml", "all", true, getServer().getConsoleSender(), true);
            long elapsed = System.currentTimeMillis() - startTime;
            getLogger().info("物品导入完成: 成功 " + imported + " 个, 耗时 " + elapsed + "ms");
            if (DEBUG) getLogger().info("LoreParser cache: " + loreParser.getCachedCount() + " items");
        } else {
            getLogger().warning("MyItems/Database/item.yml 未找到 - 无物品可导入");
        }
    }

    private void handleStats(CommandSender sender, String playerName) {
        // Bukkit.getPlayer finds online players only, so an offline name gets the not-found
        // message.
        Player player = Bukkit.getPlayer(playerName);
        if (player == null) {
            messageManager.send(sender, "general.player-not-found",
                    MessageManager.vars().set("player", playerName).build());
            return;
        }

        // Reads whatever StatsManager currently holds for the player; no recalculation happens
        // here.
        PlayerStats stats = statsManager.getStats(player);
        var vars = MessageManager.vars().set("player", player.getName()).build();

        sender.sendMessage(messageManager.get("stats-display.header", vars));
        // Each stat uses its own message key with one decimal place. Critical damage shows two, so
        // 1.5 prints as 1.50.
        sender.sendMessage(messageManager.get("stats-display.damage",
                MessageManager.vars().set("value", String.format("%.1f", stats.getDamage())).build()));
        sender.sendMessage(messageManager.get("stats-display.defense",
                MessageManager.vars().set("value", String.format("%.1f", stats.getDefense())).build()));
        sender.sendMessage(messageManager.get("stats-display.health",
                MessageManager.vars().set("value", String.format("%.1f", stats.getHealth())).build()));
        sender.sendMessage(messageManager.get("stats-display.critical-chance",
                MessageManager.vars().set("value", String.format("%.1f", stats.getCriticalChance())).build()));
        sender.sendMessage(messageManager.get("stats-display.critical-damage",
                MessageManager.vars().set("value", String.format("%.2f", stats.getCriticalDamage())).build()));
        sender.sendMessage(messageManager.get("stats-display.hit-rate",
                MessageManager.vars().set("value", String.format("%.1f", stats.getHitRate())).build()));
        sender.sendMessage(messageManager.get("stats-display.block-rate",
                MessageManager.vars().set("value", String.format("%.1f", stats.getBlockRate())).build()));
        sender.sendMessage(messageManager.get("stats-display.dodge-rate",
                MessageManager.vars().set("value", String.format("%.1f", stats.getDodgeRate())).build()));
        sender.sendMessage(messageManager.get("stats-display.pve-damage",
                MessageManager.vars().set("value", String.format("%.1f", stats.getPveDamage())).build()));
        sender.sendMessage(messageManager.get("stats-display.pvp-damage",
                MessageManager.vars().set("value", String.format("%.1f", stats.getPvpDamage())).build()));
    }

    private void handleInfo(CommandSender sender) {
        FileConfiguration config = getConfig();

        sender.sendMessage(messageManager.get("info.version",
                MessageManager.vars().set("version", getDescription().getVersion()).build()));
        sender.sendMessage(messageManager.get("info.lore-parser"));
        // getBoolean without a default reads a missing key as false unless a defaults section
        // supplies it, so a system absent from config.yml shows as off.
        sender.sendMessage(messageManager.get("info.damage-system",
                MessageManager.vars().set("status", config.getBoolean("damage.enabled")
                        ? messageManager.get("info.status-on") : messageManager.get("info.status-off")).build()));
        sender.sendMessage(messageManager.get("info.buff-system",
                MessageManager.vars().set("status", config.getBoolean("buff.enabled")
                        ? messageManager.get("info.status-on") : messageManager.get("info.status-off")).build()));
        sender.sendMessage(messageManager.get("info.ability-system",
                MessageManager.vars().set("status", config.getBoolean("ability.enabled")
                        ? messageManager.get("info.status-on") : messageManager.get("info.status-off")).build()));
        sender.sendMessage(messageManager.get("info.element-system",
                MessageManager.vars().set("status", config.getBoolean("element.enabled")
                        ? messageManager.get("info.status-on") : messageManager.get("info.status-off")).build()));

        // MyItems配置信息
        if (myItemsConfigLoader != null && myItemsConfigLoader.isLoaded()) {
            // Shown only when the legacy loader read its files. Each line is the size of one of
            // the loader's collections.
            sender.sendMessage("§6[MyItems配置] §a已加载");
            sender.sendMessage("§7  技能: §f" + myItemsConfigLoader.getAbilityConfigs().size() + " 个");
            sender.sendMessage("§7  元素: §f" + myItemsConfigLoader.getElementConfigs().size() + " 个");
            sender.sendMessage("§7  技能标识: §f" + myItemsConfigLoader.getAbilityIdentifiers().size() + " 个");
            sender.sendMessage("§7  Buff标识: §f" + myItemsConfigLoader.getBuffIdentifiers().size() + " 个");
            sender.sendMessage("§7  属性标识: §f" + myItemsConfigLoader.getStatsIdentifiers().size() + " 个");
            sender.sendMessage("§7  物品类型: §f" + myItemsConfigLoader.getItemTypeModifiers().size() + " 个");
            sender.sendMessage("§7  品质: §f" + myItemsConfigLoader.getTierModifiers().size() + " 个");
            sender.sendMessage("§7  镶嵌宝石: §f" + myItemsConfigLoader.getSocketGemConfigs().size() + " 个");
            sender.sendMessage("§7  套装: §f" + myItemsConfigLoader.getItemSetConfigs().size() + " 个");
        } else {
            sender.sendMessage("§6[MyItems配置] §c未找到");
        }
    }

    /**
     * 处理config命令 - 显示MyItems配置详细数据
     */
    private void handleConfig(CommandSender sender) {
        // Stops early with a hint when the legacy configuration is not loaded, because every
        // section below reads from the loader.
        if (myItemsConfigLoader == null || !myItemsConfigLoader.isLoaded()) {
            sender.sendMessage("§cMyItems配置未加载！请确认 MyItems/Configuration 文件夹存在。");
            return;
        }

        sender.sendMessage("§6===== MyItems 配置数据 =====");

        // 技能配置
        sender.sendMessage("§e--- 技能列表 (" + myItemsConfigLoader.getAbilityConfigs().size() + ") ---");
        for (var entry : myItemsConfigLoader.getAbilityConfigs().entrySet()) {
            var conf = entry.getValue();
            // Prints each ability's maximum grade, its base duration plus the per-grade increase,
            // and its base bonus damage plus percent damage, taken straight from the loader's
            // fields.
            sender.sendMessage("§7  " + entry.getKey() + " §f| 最大等级:" + conf.maxGrade
                    + " §f| 持续:" + conf.baseDuration + "+" + conf.scaleDuration + "/级"
                    + " §f| 伤害:" + conf.baseBonusDmg + "+" + conf.scalePercentDmg + "%");
        }

        // 元素配置
        sender.sendMessage("§e--- 元素列表 (" + myItemsConfigLoader.getElementConfigs().size() + ") ---");
        for (var entry : myItemsConfigLoader.getElementConfigs().entrySet()) {
            var conf = entry.getValue();
            // Each element shows its lore keyword next to its base damage and percent scale.
            sender.sendMessage("§7  " + entry.getKey() + " §f| " + conf.keylore
                    + " §f| 伤害:" + conf.scaleBaseDmg + "+" + conf.scalePercentDmg + "%");
        }

        // 技能标识符
        sender.sendMessage("§e--- 技能标识符 (中文→英文) ---");
        for (var entry : myItemsConfigLoader.getAbilityIdentifiers().entrySet()) {
            // The identifier maps are printed key to value. The three sections differ only in
            // which map they read.
            sender.sendMessage("§7  \"" + entry.getKey() + "\" §f→ " + entry.getValue());
        }

        // Buff标识符
        sender.sendMessage("§e--- Buff标识符 (中文→英文) ---");
        for (var entry : myItemsConfigLoader.getBuffIdentifiers().entrySet()) {
            sender.sendMessage("§7  \"" + entry.getKey() + "\" §f→ " + entry.getValue());
        }

        // 属性标识符
        sender.sendMessage("§e--- 属性标识符 (中文→英文) ---");
        for (var entry : myItemsConfigLoader.getStatsIdentifiers().entrySet()) {
            sender.sendMessage("§7  \"" + entry.getKey() + "\" §f→ " + entry.getValue());
        }
    }

    private void handleImport(CommandSender sender, String[] args) {
        // A file name is required. The type defaults to all and overwrite defaults to false.
        if (args.length < 2) {
            sender.sendMessage(messageManager.get("general.invalid-args"));
            sender.sendMessage("§7用法: /fentedor import <文件名> [类型] [覆盖true/false]");
            sender.sendMessage("§7类型: weapon, armor, buff, ability, all");
            return;
        }

        String fileName = args[1];
        String type = args.length > 2 ? args[2] : "all";
        // Only the literal true, in any case, enables overwrite. Words such as yes or 1 count as
        // false.
        boolean overwrite = args.length > 3 && args[3].equalsIgnoreCase("true");

        // The count returned by importFile is not used here.
        importManager.importFile(fileName, type, overwrite, sender);
    }

    private void handleList(CommandSender sender) {
        // An empty list sends only the empty message. Otherwise one line is sent per file, showing
        // the file name and the count from countItemsInFile.
        List<File> files = importManager.listImportFiles();
        if (files.isEmpty()) {
            messageManager.send(sender, "import.list-empty");
            return;
        }

        messageManager.send(sender, "import.list-header");
        for (File file : files) {
            int itemCount = importManager.countItemsInFile(file);
            messageManager.send(sender, "import.list-item",
                    MessageManager.vars()
                            .set("file", file.getName())
                            .set("count", itemCount)
                            .build());
        }
    }

    private void handleGive(CommandSender sender, String[] args) {
        // Needs both a player name and an item key. The item key is a single argument.
        if (args.length < 3) {
            sender.sendMessage(messageManager.get("general.invalid-args"));
            sender.sendMessage("§7用法: /fentedor give <玩家> <物品名>");
            return;
        }

        String playerName = args[1];
        String itemName = args[2];

        Player target = Bukkit.getPlayer(playerName);
        if (target == null) {
            messageManager.send(sender, "general.player-not-found",
                    MessageManager.vars().set("player", playerName).build());
            return;
        }

        // The item is fetched before giving so the success message can show its display name,
        // falling back to the typed key when it has none.
        ImportManager.ImportedItem importedItem = importManager.getItem(itemName);
        if (importedItem == null) {
            messageManager.send(sender, "give.item-not-found",
                    MessageManager.vars().set("name", itemName).build());
            return;
        }

        // A false result from giveItem is always reported as a full inventory.
        if (importManager.giveItem(target, itemName)) {
            messageManager.send(sender, "give.success",
                    MessageManager.vars()
                            .set("item", importedItem.getDisplayName() != null ? importedItem.getDisplayName() : itemName)
                            .set("player", target.getName())
                            .build());
        } else {
            messageManager.send(sender, "give.inventory-full",
                    MessageManager.vars().set("player", target.getName()).build());
        }
    }

    // ===== Debug模式 =====

    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Changes only the instance field. The static DEBUG flag keeps its value until loadConfig or
     * the debug command sets it.
     */
    public void setDebugMode(boolean debug) {
        this.debugMode = debug;
    }

    /**
     * Debug命令 - 详细展示物品解析结果
     * /fentedor debug          - 列出所有已导入物品
     * /fentedor debug <物品名> - 展示物品详细信息
     * /fentedor debug toggle   - 切换debug模式
     */
    private void handleDebug(CommandSender sender, String[] args) {
        // 切换debug模式
        if (args.length >= 2) {
            // toggle, on and off are checked before item names. An imported item keyed with one of
            // these words is never looked up by this command.
            String toggle = args[1].toLowerCase();
            if (toggle.equals("toggle") || toggle.equals("on") || toggle.equals("off")) {
                if (toggle.equals("toggle")) {
                    debugMode = !debugMode;
                } else {
                    // The word is lower-cased first, so ON and Off work as well. on enables and
                    // off disables.
                    debugMode = toggle.equals("on");
                }
                // The static flag is synced so any check of DEBUG sees the change at once.
                DEBUG = debugMode;
                sender.sendMessage("§7[FenteDor] §eDebug模式: " + (debugMode ? "§a已开启" : "§c已关闭"));
                return;
            }
        }

        // 无参数: 列出所有已导入物品
        if (args.length < 2) {
            Map<String, ImportManager.ImportedItem> items = importManager.getAllItems();
            if (items.isEmpty()) {
                sender.sendMessage("§c没有已导入的物品！请先执行 import 命令。");
                return;
            }
            sender.sendMessage("§6===== 已导入物品 (" + items.size() + ") =====");
            // Output is capped at 30 entries. With 45 items, the loop prints 30 and then reports
            // 15 more. With exactly 30, no trailer is sent because the loop ends first.
            int count = 0;
            for (var entry : items.entrySet()) {
                if (count >= 30) {
                    sender.sendMessage("§7... 还有 " + (items.size() - 30) + " 个物品");
                    break;
                }
                ImportManager.ImportedItem ii = entry.getValue();
                ItemStack item = ii.getItem();
                ItemMeta meta = item.getItemMeta();
                int loreSize = 0;
                int myitemsTags = 0;
                // Counts the lore lines containing the @MyItems marker next to the total line
                // count.
                if (meta != null && meta.hasLore() && meta.getLore() != null) {
                    loreSize = meta.getLore().size();
                    for (String line : meta.getLore()) {
                        if (line != null && line.contains("@MyItems")) myitemsTags++;
                    }
                }
                sender.sendMessage("§e" + entry.getKey()
                        + " §7| 类型:" + ii.getItemType()
                        + " §7| 材料:" + item.getType()
                        + " §7| Lore:" + loreSize + "行"
                        + " §7| @MyItems:" + myitemsTags + "个"
                        + " §7| 来源:" + ii.getSourceFile());
                count++;
            }
            return;
        }

        // 有参数: 展示特定物品详情
        String itemName = args[1];
        // On a miss, the whole key set is printed so the caller can see the valid names.
        ImportManager.ImportedItem ii = importManager.getItem(itemName);
        if (ii == null) {
            sender.sendMessage("§c未找到导入物品: " + itemName);
            sender.sendMessage("§7已导入的物品: " + importManager.getAllItems().keySet());
            return;
        }

        ItemStack item = ii.getItem();
        ItemMeta meta = item.getItemMeta();

        // 基本信息
        sender.sendMessage("§6===== DEBUG: " + itemName + " =====");
        sender.sendMessage("§e物品名: §f" + ii.getDisplayName());
        sender.sendMessage("§e材料: §f" + item.getType());
        sender.sendMessage("§e数量: §f" + item.getAmount());
        sender.sendMessage("§e类型: §f" + ii.getItemType());
        sender.sendMessage("§e来源: §f" + ii.getSourceFile());

        // 原版物品信息
        if (meta != null) {
            // Everything from here on needs the meta. An item without meta stops after the basic
            // fields.
            sender.sendMessage("§e显示名: §f" + (meta.hasDisplayName() ? meta.getDisplayName() : "无"));
            sender.sendMessage("§e耐久: §f" + item.getDurability());

            // 附魔
            if (meta.hasEnchants()) {
                sender.sendMessage("§e附魔:");
                for (Map.Entry<Enchantment, Integer> e : meta.getEnchants().entrySet()) {
                    // The lookup uses the key's value without its namespace, for example
                    // sharpness, to pick the Chinese label.
                    sender.sendMessage("§7  " + getEnchantChineseName(e.getKey().getKey().value()) + " §fLv." + e.getValue());
                }
            } else {
                sender.sendMessage("§e附魔: §7无");
            }

            // 物品标志
            if (meta.getItemFlags() != null && !meta.getItemFlags().isEmpty()) {
                sender.sendMessage("§e标志: §f" + meta.getItemFlags());
            }

            // Lore
            if (meta.hasLore() && meta.getLore() != null) {
                List<String> lore = meta.getLore();
                sender.sendMessage("§eLore (" + lore.size() + " 行): §f----");
                for (int i = 0; i < lore.size(); i++) {
                    String line = lore.get(i);
                    // Tagged lines are rendered through translateMyItemsTag and shown in green
                    // with their lore index. Other lines print as they are.
                    if (line != null && line.contains("@MyItems")) {
                        sender.sendMessage("§a  [" + i + "] " + translateMyItemsTag(line));
                    } else {
                        sender.sendMessage("§7  [" + i + "] " + line);
                    }
                }
                sender.sendMessage("§e---- Lore 结束 ----");

                // 用LoreParser解析
                ItemData data = loreParser.parse(item);
                // The parse runs only for items that have lore. A null result is reported as no
                // @MyItems data found.
                if (data != null) {
                    sender.sendMessage("§6===== 解析出的属性 =====");
                    if (!data.getAllStats().isEmpty()) {
                        sender.sendMessage("§e▶ 属性:");
                        for (var stat : data.getAllStats().entrySet()) {
                            sender.sendMessage("§7  " + getStatChineseName(stat.getKey()) + " §f= " + String.format("%.1f", stat.getValue()));
                        }
                    }
                    if (!data.getBuffs().isEmpty()) {
                        sender.sendMessage("§e▶ 被动效果:");
                        for (var buff : data.getBuffs().entrySet()) {
                            sender.sendMessage("§7  " + getBuffChineseName(buff.getKey()) + " §fLv." + buff.getValue());
                        }
                    }
                    if (!data.getAbilities().isEmpty()) {
                        sender.sendMessage("§e▶ 技能:");
                        for (ItemData.AbilityEntry ab : data.getAbilities()) {
                            // Chance is shown with one decimal place followed by a percent sign.
                            sender.sendMessage("§7  " + getAbilityChineseName(ab.getType()) + " §fLv." + ab.getGrade() + " §f" + String.format("%.1f", ab.getChance()) + "%");
                        }
                    }
                    if (!data.getPowers().isEmpty()) {
                        sender.sendMessage("§e▶ 主动技能 (Powers):");
                        for (ItemData.PowerEntry pw : data.getPowers()) {
                            // Powers also show their click type and cooldown in seconds, with
                            // their names going through the same ability label lookup.
                            sender.sendMessage("§7  [" + pw.getClick() + "] " + getAbilityChineseName(pw.getType()) + " §fLv." + pw.getGrade() + " §7CD=" + pw.getCooldown() + "s");
                        }
                    }
                } else {
                    sender.sendMessage("§c未解析到 @MyItems 数据！");
                }
            } else {
                sender.sendMessage("§c物品没有 Lore！");
            }
        }
    }

    /**
     * Maps stat keys to coloured Chinese labels without regard to case. An unknown key falls back
     * to grey with the key unchanged, so MANA becomes §7MANA.
     */
    private static String getStatChineseName(String stat) {
        return switch (stat.toUpperCase()) {
            case "DAMAGE" -> "§c伤害";
            case "DEFENSE" -> "§b防御";
            case "HEALTH" -> "§c生命";
            case "CRITICAL_CHANCE" -> "§6暴击率";
            case "CRITICAL_DAMAGE" -> "§6暴击伤害";
            case "HIT_RATE" -> "§e命中率";
            case "BLOCK_RATE" -> "§e格挡率";
            case "DODGE_RATE" -> "§e闪避率";
            case "PVE_DAMAGE" -> "§cPVE伤害";
            case "PVP_DAMAGE" -> "§cPVP伤害";
            case "DURABILITY" -> "§a耐久度";
            case "LEVEL" -> "§a等级";
            default -> "§7" + stat;
        };
    }

    /**
     * Same case-insensitive lookup for buff names, with the same grey fallback for anything not
     * listed.
     */
    private static String getBuffChineseName(String buff) {
        return switch (buff.toUpperCase()) {
            case "SPEED" -> "§e速度";
            case "FIRE_RESISTANCE" -> "§6抗火";
            case "NIGHT_VISION" -> "§6夜视";
            case "WATER_BREATHING" -> "§b水下呼吸";
            case "INCREASE_DAMAGE" -> "§c力量";
            case "DAMAGE_RESISTANCE" -> "§b抗性提升";
            case "REGENERATION" -> "§c生命恢复";
            case "FAST_DIGGING" -> "§e急迫";
            case "INVISIBILITY" -> "§7隐身";
            case "JUMP" -> "§e跳跃提升";
            case "LUCK" -> "§a幸运";
            case "ABSORPTION" -> "§6伤害吸收";
            case "SATURATION" -> "§e饱和";
            default -> "§7" + buff;
        };
    }

    /**
     * Shared by passive abilities and powers, both in the debug view and in tag translation.
     * WITHER_SKULL and SHOOT map to the same label.
     */
    private static String getAbilityChineseName(String ability) {
        return switch (ability.toUpperCase()) {
            case "LIGHTNING" -> "§6雷击";
            case "FLAME" -> "§c火焰";
            case "VAMPIRISM" -> "§c吸血";
            case "POISON" -> "§a中毒";
            case "WITHER" -> "§8凋零";
            case "AIR_SHOCK" -> "§b💨 风刃";
            case "FROST" -> "§b冰冻";
            case "EXPLODE" -> "§c爆炸";
            case "FISSURE" -> "§e🌋 地裂";
            case "WITHER_SKULL", "SHOOT" -> "§f💀 亡灵射击";
            case "BLINK" -> "§d✨ 闪现";
            case "DARK_FLAME" -> "§4🔥 暗炎";
            case "DARK_IMPACT" -> "§5💫 暗击";
            case "FLAME_WHEEL" -> "§6🔥 风火轮";
            case "VENOM_SPREAD" -> "§2☠ 毒扩散";
            case "CANNIBALISM" -> "§8🦴 食尸";
            case "BAD_LUCK" -> "§7厄运";
            case "FREEZE" -> "§b❄ 冰封";
            case "VENOM_BLAST" -> "§2💥 毒爆";
            case "BUBBLE_DEFLECTOR" -> "§b🫧 泡泡迟滞器";
            case "BLIND" -> "§0致盲";
            case "SLOW" -> "§7减速";
            case "CONFUSE" -> "§5眩晕";
            case "CURSE" -> "§8诅咒";
            case "TIRED" -> "§7疲劳";
            case "LEVITATION" -> "§d飘浮";
            case "ROOTS" -> "§2缠绕";
            case "HARM" -> "§c伤害";
            case "HUNGRY" -> "§6饥饿";
            case "WEAK" -> "§7虚弱";
            case "ICE_SPIKES" -> "§b🧊 冰刺";
            case "AMATERASU" -> "§4🔥 天照";
            case "NERO_BEAM" -> "§5💫 尼禄光束";
            case "SPECIAL" -> "§d⚡ 特殊技能";
            default -> "§7" + ability;
        };
    }

    /**
     * Matches lower-cased key values. Any enchantment not listed prints in grey under its raw key.
     */
    private static String getEnchantChineseName(String enchant) {
        return switch (enchant.toLowerCase()) {
            case "protection" -> "§7保护";
            case "fire_protection" -> "§c火焰保护";
            case "feather_falling" -> "§7摔落保护";
            case "blast_protection" -> "§c爆炸保护";
            case "projectile_protection" -> "§a弹射物保护";
            case "respiration" -> "§b水下呼吸";
            case "aqua_affinity" -> "§b水下速掘";
            case "thorns" -> "§c荆棘";
            case "sharpness" -> "§c锋利";
            case "smite" -> "§6亡灵杀手";
            case "bane_of_arthropods" -> "§a节肢杀手";
            case "knockback" -> "§7击退";
            case "fire_aspect" -> "§c火焰附加";
            case "looting" -> "§a抢夺";
            case "efficiency" -> "§a效率";
            case "silk_touch" -> "§7精准采集";
            case "unbreaking" -> "§a耐久";
            case "fortune" -> "§6时运";
            case "power" -> "§c力量";
            case "punch" -> "§7冲击";
            case "flame" -> "§c火矢";
            case "infinity" -> "§6无限";
            case "loyalty" -> "§b忠诚";
            case "riptide" -> "§b激流";
            case "channeling" -> "§6引雷";
            case "sweeping" -> "§c横扫之刃";
            case "mending" -> "§a经验修补";
            case "density" -> "§c致密";
            case "breach" -> "§6破甲";
            case "wind_burst" -> "§b疾风";
            default -> "§7" + enchant;
        };
    }

    /**
     * 将MyItems的@MyItems标签翻译为中文可读格式
     */
    private static String translateMyItemsTag(String tag) {
        // LoreStat
        if (tag.contains("LoreStats")) {
            // Each branch splits the tag on commas, trims each part and matches it by prefix,
            // taking the text after the first = as the value. Branch order matters: a tag that
            // contains LoreStats is treated as a stat even if it also mentions Buff or Ability.
            String stat = "", val = "";
            String[] parts = tag.split(",");
            for (String p : parts) {
                p = p.trim();
                // MinValue sets the value with a trailing ~ and MaxValue appends to it, so
                // MinValue=5 followed by MaxValue=10 reads 5~10. A plain Value replaces whatever
                // was there.
                if (p.startsWith("LoreStats")) stat = p.substring(p.indexOf("=") + 1).trim();
                else if (p.startsWith("Value")) val = p.substring(p.indexOf("=") + 1).trim();
                else if (p.startsWith("MinValue")) val = p.substring(p.indexOf("=") + 1).trim() + "~";
                else if (p.startsWith("MaxValue")) val += p.substring(p.indexOf("=") + 1).trim();
            }
            return getStatChineseName(stat) + " §f" + val;
        }
        // Buff
        if (tag.contains("Buff")) {
            // Any tag that mentions Buff but not LoreStats lands here, even one that also names an
            // Ability.
            String buff = "", grade = "";
            String[] parts = tag.split(",");
            for (String p : parts) {
                p = p.trim();
                if (p.startsWith("Buff")) buff = p.substring(p.indexOf("=") + 1).trim();
                else if (p.startsWith("Grade")) grade = p.substring(p.indexOf("=") + 1).trim();
            }
            return getBuffChineseName(buff) + " §fLv." + grade;
        }
        // Ability
        if (tag.contains("Ability")) {
            String ability = "", grade = "", chance = "";
            String[] parts = tag.split(",");
            for (String p : parts) {
                p = p.trim();
                if (p.startsWith("Ability")) ability = p.substring(p.indexOf("=") + 1).trim();
                else if (p.startsWith("Grade")) grade = p.substring(p.indexOf("=") + 1).trim();
                else if (p.startsWith("Chance")) chance = p.substring(p.indexOf("=") + 1).trim();
            }
            // Chance is appended with a percent sign exactly as written in the tag, without number
            // formatting.
            return getAbilityChineseName(ability) + " §fLv." + grade + " " + chance + "%";
        }
        // Power
        if (tag.contains("Power")) {
            String power = "", click = "", grade = "", cd = "";
            String[] parts = tag.split(",");
            for (String p : parts) {
                p = p.trim();
                if (p.startsWith("Power")) power = p.substring(p.indexOf("=") + 1).trim();
                else if (p.startsWith("Click")) click = p.substring(p.indexOf("=") + 1).trim();
                else if (p.startsWith("Grade")) grade = p.substring(p.indexOf("=") + 1).trim();
                else if (p.startsWith("Cooldown")) cd = p.substring(p.indexOf("=") + 1).trim();
            }
            // RIGHT and SHIFT_RIGHT get Chinese click names. Any other click value is shown as
            // written.
            String clickCn = click.equals("RIGHT") ? "右键" : click.equals("SHIFT_RIGHT") ? "潜行右键" : click;
            return "§d[技能] " + getAbilityChineseName(power) + " §fLv." + grade + " §7(" + clickCn + ") §7CD=" + cd + "s";
        }
        // Element
        if (tag.contains("Element")) {
            String elem = "", val = "";
            String[] parts = tag.split(",");
            for (String p : parts) {
                p = p.trim();
                if (p.startsWith("Element")) elem = p.substring(p.indexOf("=") + 1).trim();
                else if (p.startsWith("Value")) val = p.substring(p.indexOf("=") + 1).trim();
            }
            // Element names are printed raw, with no Chinese lookup.
            return "§d元素: " + elem + " §f" + val;
        }
        // 其他
        return "§a" + tag;
    }

    /**
     * 处理save命令 - 保存手持物品
     */
    private void handleSave(CommandSender sender, String[] args) {
        // saveItem needs a Player, so console and other non-player senders are refused.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command.");
            return;
        }
        Player player = (Player) sender;
        String itemKey = args[1];
        // A false result is reported as having no item to save. The save sound plays only on
        // success.
        if (importManager.saveItem(player, itemKey)) {
            messageManager.send(sender, "save.success", MessageManager.vars().set("name", itemKey).build());
            if (soundManager != null) soundManager.play(player, "item-save");
        } else {
            messageManager.send(sender, "save.no-item");
        }
    }

    /**
     * 处理detail命令 - 显示手持物品的原生MC元数据(用于调试)
     */
    private void handleDetail(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command.");
            return;
        }
        Player player = (Player) sender;
        // Reads the main-hand slot only. An empty hand, whether null or AIR, ends the command.
        ItemStack item = player.getEquipment().getItem(EquipmentSlot.HAND);
        if (item == null || item.getType() == Material.AIR) {
            sender.sendMessage("§c手中没有物品！");
            return;
        }

        sender.sendMessage("§6===== 物品元数据详情 =====");
        sender.sendMessage("§e材料: §f" + item.getType());
        sender.sendMessage("§e数量: §f" + item.getAmount());
        sender.sendMessage("§e耐久: §f" + item.getDurability());

        // Lore lines here are printed untranslated, unlike the debug command, so the raw tag text
        // can be inspected.
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();

            // 显示名
            if (meta.hasDisplayName()) {
                sender.sendMessage("§e显示名: §f" + meta.getDisplayName());
            }

            // Lore
            if (meta.hasLore() && meta.getLore() != null) {
                sender.sendMessage("§eLore (" + meta.getLore().size() + " 行):");
                for (int i = 0; i < meta.getLore().size(); i++) {
                    String line = meta.getLore().get(i);
                    if (line != null && line.contains("@MyItems")) {
                        sender.sendMessage("§a  [" + i + "] " + line);
                    } else {
                        sender.sendMessage("§7  [" + i + "] " + line);
                    }
                }
            }

            // 附魔
            if (meta.hasEnchants()) {
                sender.sendMessage("§e附魔:");
                for (var e : meta.getEnchants().entrySet()) {
                    // Enchantments print by raw key value, without the Chinese labels that debug
                    // uses.
                    sender.sendMessage("§7  " + e.getKey().getKey().value() + " §fLv." + e.getValue());
                }
            }

            // 物品标志
            if (meta.getItemFlags() != null && !meta.getItemFlags().isEmpty()) {
                sender.sendMessage("§e标志: §f" + meta.getItemFlags());
            }

            // PDC数据
            var pdc = meta.getPersistentDataContainer();
            if (!pdc.getKeys().isEmpty()) {
                sender.sendMessage("§ePDC数据:");
                for (var key : pdc.getKeys()) {
                    // Only STRING values are shown; other types would throw when read as a STRING.
                    sender.sendMessage("§7  " + key + " §f= " + (pdc.has(key, PersistentDataType.STRING) ? pdc.get(key, PersistentDataType.STRING) : "§8(非字符串)"));
                }
            }
        }

        // LoreParser 解析结果（@MyItems标签）
        ItemData data = loreParser.parse(item);
        // The parse runs even for items with no meta or lore. A null result skips this section,
        // and the closing rule still prints.
        if (data != null) {
            sender.sendMessage("§6===== 解析出的 @MyItems 属性 =====");
            if (!data.getAllStats().isEmpty()) {
                sender.sendMessage("§e▶ 属性:");
                for (var s : data.getAllStats().entrySet()) {
                    sender.sendMessage("§7  " + s.getKey() + " §f= " + String.format("%.1f", s.getValue()));
                }
            }
            if (!data.getBuffs().isEmpty()) {
                sender.sendMessage("§e▶ 被动效果:");
                for (var b : data.getBuffs().entrySet()) {
                    sender.sendMessage("§7  " + b.getKey() + " §fLv." + b.getValue());
                }
            }
            if (!data.getAbilities().isEmpty()) {
                sender.sendMessage("§e▶ 技能:");
                for (var a : data.getAbilities()) {
                    sender.sendMessage("§7  " + a.getType() + " §fLv." + a.getGrade() + " " + String.format("%.1f", a.getChance()) + "%");
                }
            }
            if (!data.getPowers().isEmpty()) {
                sender.sendMessage("§e▶ 主动技能:");
                for (var pw : data.getPowers()) {
                    sender.sendMessage("§7  [" + pw.getClick() + "] " + pw.getType() + " Lv." + pw.getGrade() + " CD=" + pw.getCooldown() + "s");
                }
            }
            // Command powers, projectile powers and elements appear only in this view, not in the
            // debug item view.
            if (!data.getPowerCommands().isEmpty()) {
                sender.sendMessage("§e▶ 命令技能:");
                for (var pc : data.getPowerCommands()) {
                    sender.sendMessage("§7  [" + pc.getClick() + "] " + pc.getCommands() + " CD=" + pc.getCooldown() + "s");
                }
            }
            if (!data.getPowerShoots().isEmpty()) {
                sender.sendMessage("§e▶ 投射物技能:");
                for (var ps : data.getPowerShoots()) {
                    sender.sendMessage("§7  [" + ps.getClick() + "] " + ps.getProjectileType() + " Dmg=" + String.format("%.1f", ps.getDamage()) + " CD=" + ps.getCooldown() + "s");
                }
            }
            if (!data.getElements().isEmpty()) {
                sender.sendMessage("§e▶ 元素:");
                for (var e : data.getElements().entrySet()) {
                    sender.sendMessage("§7  " + e.getKey() + " §f= " + String.format("%.1f", e.getValue()));
                }
            }
        }
        sender.sendMessage("§6=============================");
    }

    /**
     * Sends the help message keys in a fixed order. There is no help line for config or debug.
     */
    private void showHelp(CommandSender sender) {
        sender.sendMessage(messageManager.get("help.header"));
        sender.sendMessage(messageManager.get("help.reload"));
        sender.sendMessage(messageManager.get("help.stats"));
        sender.sendMessage(messageManager.get("help.info"));
        sender.sendMessage(messageManager.get("help.import"));
        sender.sendMessage(messageManager.get("help.list"));
        sender.sendMessage(messageManager.get("help.give"));
        sender.sendMessage(messageManager.get("help.save"));
        sender.sendMessage(messageManager.get("help.detail"));
        sender.sendMessage(messageManager.get("help.footer"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Completes the first word from the subcommand list. help is not offered here.
        if (args.length == 1) {
            return filterCompletions(List.of("reload", "stats", "info", "config", "import", "list", "give", "debug", "save", "detail"), args[0]);
        }
        if (args.length == 2) {
            if (args[0].equalsIgnoreCase("stats") || args[0].equalsIgnoreCase("give")) {
                // Online player names are matched by case-insensitive prefix, the same test that
                // filterCompletions applies.
                return Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase()))
                        .toList();
            }
            if (args[0].equalsIgnoreCase("import")) {
                return importManager.listImportFiles().stream()
                        .map(File::getName)
                        .filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase()))
                        .toList();
            }
        }
        // Checks that reach this point have passed the length-2 block, which returns only for
        // stats, give and import. debug therefore reaches its own branch further down.
        if (args.length == 3 && args[0].equalsIgnoreCase("import")) {
            return filterCompletions(List.of("weapon", "armor", "buff", "ability", "all"), args[2]);
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("import")) {
            return filterCompletions(List.of("true", "false"), args[3]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("give")) {
            // Copies the imported item keys into a list so they can be filtered like the fixed
            // options.
            return filterCompletions(importManager.getAllItems().keySet().stream().toList(), args[2]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("debug")) {
            return filterCompletions(importManager.getAllItems().keySet().stream().toList(), args[1]);
        }
        // Returning an empty list rather than null stops Bukkit from falling back to player-name
        // completion.
        return Collections.emptyList();
    }

    /**
     * Case-insensitive prefix filter. With nothing typed yet, every option is returned.
     */
    private List<String> filterCompletions(List<String> completions, String input) {
        String inputLower = input.toLowerCase();
        return completions.stream()
                .filter(s -> s.toLowerCase().startsWith(inputLower))
                .toList();
    }

    // Getters
    public MessageManager getMessageManager() {
        return messageManager;
    }

    /**
     * Built on the shared StatsManager during enable and exposed only through this getter.
     */
    public VariableParser getVariableParser() {
        return variableParser;
    }

    public ImportManager getImportManager() {
        return importManager;
    }

    /**
     * Returns null when the update check was off at enable time.
     */
    public UpdateChecker getUpdateChecker() {
        return updateChecker;
    }

    /**
     * 根据语言选择复制对应语言的默认配置文件
     * Save the locale-specific config as config.yml
     */
    private void saveLocaleConfig(String locale) {
        // Runs before ConfigManager and the first getConfig call, so the copied file is what they
        // read.
        File configFile = new File(getDataFolder(), "config.yml");
        if (configFile.exists()) return; // config.yml 已存在，不覆盖

        // 根据语言选择对应的源文件
        String sourceName = "zh".equals(locale) ? "config-zh.yml" : "config-en.yml";
        // Only the zh locale selects the Chinese template; every other locale gets the English
        // one. getResource returns null when the jar lacks the file, which leads to
        // saveDefaultConfig.
        InputStream in = getResource(sourceName);
        if (in != null) {
            // try-with-resources on the existing variable closes the stream whether the copy
            // succeeds or throws.
            try (in) {
                if (!getDataFolder().exists()) getDataFolder().mkdirs();
                // Files.copy without options throws if the target exists. The exists check at the
                // top rules that out in the usual case.
                Files.copy(in, configFile.toPath());
                getLogger().info("Generated " + sourceName + " -> config.yml (locale: " + locale + ")");
            } catch (Exception e) {
                // Any exception during the copy, including an I/O error, is logged and the plugin
                // falls back to saveDefaultConfig.
                getLogger().warning("Failed to save locale config: " + e.getMessage());
                // 降级：使用默认配置
                saveDefaultConfig();
            }
        } else {
            // 降级：使用默认配置
            saveDefaultConfig();
        }
    }

}
