/*
 * Loads chat messages from messages.yml in the data folder, with the copy bundled in the plugin
 * jar as defaults, and turns message keys into coloured text. loadMessages picks the active
 * language and its prefix. get looks up a key under that language, fills in {prefix} and the
 * caller's variables, then translates & colour codes. The send methods pass the result to a
 * player, a command sender or the action bar, and VarBuilder builds the variable map.
 */
package com.fentedor.message;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * 消息管理器
 * 读取多语言消息文件，支持变量替换和颜色代码
 * 
 * 用法：
 *   msg.send(player, "import.success", vars().set("count", 5).set("name", "测试剑").build());
 *   msg.send(sender, "command.help");
 *   String text = msg.get("command.reload.success");
 */
public class MessageManager {

    private final JavaPlugin plugin;
    private FileConfiguration messages;
    private String prefix = "&6[FenteDor]";
    private String currentLanguage = "zh";

    public MessageManager(JavaPlugin plugin) {
        this.plugin = plugin;
        loadMessages();
    }

    /**
     * 加载消息文件
     * 支持多语言配置，优先读取 default-language 指定的语言
     * 内置 YAML 默认值仅用作 fallback
     */
    public void loadMessages() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            // The bundled file is copied only when none exists, so edits on disk are never
            // overwritten.
            plugin.saveResource("messages.yml", false);
        }
        messages = YamlConfiguration.loadConfiguration(file);

        // 加载内置默认消息作为 fallback
        InputStream defaultStream = plugin.getResource("messages.yml");
        if (defaultStream != null) {
            YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(defaultStream, StandardCharsets.UTF_8));
            // getString then answers keys that are missing from the disk file out of the bundled
            // copy.
            messages.setDefaults(defaultConfig);
        }

        // 读取默认语言
        currentLanguage = messages.getString("default-language", "zh");

        // 验证语言节点是否存在，不存在则回退到第一个可用语言
        ConfigurationSection langSection = messages.getConfigurationSection("languages." + currentLanguage);
        if (langSection == null) {
            ConfigurationSection languagesSection = messages.getConfigurationSection("languages");
            if (languagesSection != null && !languagesSection.getKeys(false).isEmpty()) {
                // The first key the languages section returns becomes the language. If that
                // section is missing or empty, currentLanguage keeps the unknown name and
                // langSection stays null.
                String fallbackLang = languagesSection.getKeys(false).iterator().next();
                plugin.getLogger().warning("[FenteDor] Language '" + currentLanguage + "' not found, falling back to '" + fallbackLang + "'");
                currentLanguage = fallbackLang;
                langSection = languagesSection.getConfigurationSection(fallbackLang);
            }
        }

        // 加载该语言的 prefix
        if (langSection != null) {
            // With no language section the prefix is not reset, so a reload keeps whatever prefix
            // was set before.
            prefix = langSection.getString("prefix", "&6[FenteDor]");
        }

        plugin.getLogger().info("[FenteDor] Language loaded: " + currentLanguage);
    }

    /**
     * 获取当前语言
     */
    public String getCurrentLanguage() {
        return currentLanguage;
    }

    /**
     * 动态切换语言
     *
     * @param language 语言代码（如 "zh"）
     */
    public void setLanguage(String language) {
        // The language is not checked against the languages section and the prefix is not read
        // again. The new value is set only in memory, so messages.yml on disk keeps the old one.
        if (language == null || language.equals(currentLanguage)) return;
        this.currentLanguage = language;
        messages.set("default-language", language);
        plugin.getLogger().info("[FenteDor] Language set to: " + language);
    }

    /**
     * 获取格式化后的消息字符串
     * 自动用 variables 中的值替换 {占位符}
     * 
     * @param key 消息 key，如 "import.success"
     * @param variables 变量 map，key 为占位符名（不带大括号），value 为替换值
     * @return 格式化后的消息（已处理颜色代码）
     */
    public String get(String key, Map<String, String> variables) {
        String message = resolveMessage(key);
        // {prefix} is filled in before the caller's variables, and colour codes are translated
        // only after every replacement, so & codes inside variable values become colours too.
        // Example: '{prefix} got {count}' with count 5 becomes the prefix followed by ' got 5',
        // then gets coloured.
        message = message.replace("{prefix}", prefix);

        if (variables != null) {
            for (Map.Entry<String, String> entry : variables.entrySet()) {
                message = message.replace("{" + entry.getKey() + "}", entry.getValue());
            }
        }

        return colorize(message);
    }

    /**
     * @see #get(String, Map)
     */
    public String get(String key) {
        return get(key, null);
    }

    /**
     * 从语言节点获取消息，fallback 到顶层 key
     */
    private String resolveMessage(String key) {
        // 1. 尝试从 languages.<lang>.<key> 读取
        String langPath = "languages." + currentLanguage + "." + key;
        // Example with language zh and key import.success: this tries languages.zh.import.success
        // first, then import.success at the top level. If both are absent, the key text itself is
        // shown, so a missing message is visible instead of failing.
        String msg = messages.getString(langPath);
        if (msg != null) return msg;

        // 2. 尝试从顶层 <key> 读取
        msg = messages.getString(key);
        if (msg != null) return msg;

        // 3. 都找不到，返回 key 本身
        return key;
    }

    /**
     * 向玩家发送格式化消息
     */
    public void send(Player player, String key, Map<String, String> variables) {
        String message = get(key, variables);
        player.sendMessage(message);
    }

    /**
     * 向玩家发送格式化消息（不带变量）
     */
    public void send(Player player, String key) {
        send(player, key, null);
    }

    /**
     * 向 CommandSender（包括控制台）发送消息
     */
    public void send(CommandSender sender, String key, Map<String, String> variables) {
        String message = get(key, variables);
        sender.sendMessage(message);
    }

    /**
     * 向 CommandSender 发送消息（不带变量）
     */
    public void send(CommandSender sender, String key) {
        send(sender, key, null);
    }

    /**
     * 向玩家发送 ActionBar 消息
     */
    public void sendActionBar(Player player, String key, Map<String, String> variables) {
        String message = get(key, variables);
        player.sendActionBar(message);
    }

    /**
     * 向玩家发送 ActionBar 消息（不带变量）
     */
    public void sendActionBar(Player player, String key) {
        sendActionBar(player, key, null);
    }

    /**
     * 创建变量构建器
     */
    public static VarBuilder vars() {
        return new VarBuilder();
    }

    /**
     * 处理颜色代码
     */
    private String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * 变量构建器，链式调用方便设置占位符
     */
    public static class VarBuilder {
        private final Map<String, String> map = new HashMap<>();

        public VarBuilder set(String key, String value) {
            map.put(key, value);
            return this;
        }

        public VarBuilder set(String key, double value) {
            // The value is formatted to one decimal place in the JVM default locale, so 12.34
            // becomes 12.3, or 12,3 in a locale that uses a decimal comma.
            map.put(key, String.format("%.1f", value));
            return this;
        }

        public VarBuilder set(String key, int value) {
            map.put(key, String.valueOf(value));
            return this;
        }

        public Map<String, String> build() {
            // This returns the builder's own map, not a copy, so later set calls change a map that
            // has already been handed out.
            return map;
        }
    }
}
