/*
 * Loads item definitions from YAML files into an in-memory map of ImportedItem keyed by item name,
 * building a Bukkit ItemStack with display name, lore, enchantments and flags for each. A file is
 * found by name in a fixed folder order, then routed by a raw-text check. Files that name the
 * Bukkit ItemStack class in their first 50 lines go through a hand-written line parser and keyword
 * analysis that adds "@MyItems" tag lines to the lore. Other files must hold an "items" section
 * that YamlConfiguration can read. The optional lore parser, config manager and config loader must
 * be set before importing to enable ItemData caching, tag translation and config-based keyword
 * matching. Stored items are handed out as clones, and saveItem writes a held item back in the
 * "items" layout that the second path reads.
 */
package com.fentedor.importer;

import com.fentedor.FenteDor;
import com.fentedor.config.ConfigManager;
import com.fentedor.lore.ItemData;
import com.fentedor.lore.LoreParser;
import com.fentedor.message.MessageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.kyori.adventure.key.Key;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Registry;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class ImportManager {

    // 旧版物料名兼容映射表
    private static final Map<String, String> LEGACY_MAT_MAP = new HashMap<>();
    static {
        // Keys are upper-case legacy names, looked up by resolveMaterial only after a direct
        // Material lookup fails. MONSTER_EGG always resolves to the zombie spawn egg, whatever mob
        // the source entry meant.
        LEGACY_MAT_MAP.put("EYE_OF_ENDER", "ENDER_EYE");
        LEGACY_MAT_MAP.put("DIAMOND_BARDING", "DIAMOND_HORSE_ARMOR");
        LEGACY_MAT_MAP.put("SULPHUR", "GUNPOWDER");
        LEGACY_MAT_MAP.put("SKULL_ITEM", "SKELETON_SKULL");
        LEGACY_MAT_MAP.put("DOUBLE_PLANT", "SUNFLOWER");
        LEGACY_MAT_MAP.put("EXP_BOTTLE", "EXPERIENCE_BOTTLE");
        LEGACY_MAT_MAP.put("WATCH", "CLOCK");
        LEGACY_MAT_MAP.put("MUSHROOM_SOUP", "MUSHROOM_STEW");
        LEGACY_MAT_MAP.put("LEASH", "LEAD");
        LEGACY_MAT_MAP.put("MONSTER_EGG", "ZOMBIE_SPAWN_EGG");
        LEGACY_MAT_MAP.put("GOLD_SWORD", "GOLDEN_SWORD");
        LEGACY_MAT_MAP.put("GOLD_AXE", "GOLDEN_AXE");
        LEGACY_MAT_MAP.put("GOLD_PICKAXE", "GOLDEN_PICKAXE");
        LEGACY_MAT_MAP.put("GOLD_SHOVEL", "GOLDEN_SHOVEL");
        LEGACY_MAT_MAP.put("GOLD_HOE", "GOLDEN_HOE");
        LEGACY_MAT_MAP.put("GOLD_HELMET", "GOLDEN_HELMET");
        LEGACY_MAT_MAP.put("GOLD_CHESTPLATE", "GOLDEN_CHESTPLATE");
        LEGACY_MAT_MAP.put("GOLD_LEGGINGS", "GOLDEN_LEGGINGS");
        LEGACY_MAT_MAP.put("GOLD_BOOTS", "GOLDEN_BOOTS");
        LEGACY_MAT_MAP.put("IRON_SPADE", "IRON_SHOVEL");
        LEGACY_MAT_MAP.put("GOLD_SPADE", "GOLDEN_SHOVEL");
        LEGACY_MAT_MAP.put("STONE_SPADE", "STONE_SHOVEL");
        LEGACY_MAT_MAP.put("WOOD_SPADE", "WOODEN_SHOVEL");
        LEGACY_MAT_MAP.put("DIAMOND_SPADE", "DIAMOND_SHOVEL");
    }

    private final JavaPlugin plugin;
    private final MessageManager msgMgr;
    private final File importsDir;
    /**
     * Holds every imported item by its key: the root key of a raw file, or the child key under
     * "items". A later import with the same key replaces an entry only when overwrite is true, and
     * clearAll empties the map.
     */
    private final Map<String, ImportedItem> importedItems = new HashMap<>();
    /**
     * The three collaborators start null and are set through setters. While a collaborator is
     * null, its feature is skipped: config-based lore matching, ItemData caching with tag
     * translation, or config-supplied labels.
     */
    private MyItemsConfigLoader configLoader;
    private LoreParser loreParser;
    private ConfigManager configMgr;

    public void setLoreParser(LoreParser lp) { this.loreParser = lp; }
    public void setConfigManager(ConfigManager cm) { this.configMgr = cm; }

    /**
     * Resolves imports under the plugin's data folder and creates it, with any missing parents,
     * when absent, so listImportFiles and saveItem find the folder.
     */
    public ImportManager(JavaPlugin plugin, MessageManager msgMgr) {
        this.plugin = plugin;
        this.msgMgr = msgMgr;
        this.importsDir = new File(plugin.getDataFolder(), "imports");
        if (!importsDir.exists()) importsDir.mkdirs();
    }

    public File getImportsDir() { return importsDir; }

    /**
     * Scan MyItems/Database/ (source files), imports/ (custom files) and plugins/MyItem/.
     * Returns deduplicated list: Database files take priority over imports/ copies.
     */
    public List<File> listImportFiles() {
        Set<String> seenNames = new HashSet<>();
        List<File> result = new ArrayList<>();

        // 1. MyItems/Database/ — primary source
        File myItemsDb = new File(plugin.getServer().getWorldContainer(), "MyItems/Database");
        // listFiles returns null when a folder cannot be read, hence the null checks before each
        // loop. Order within a folder is whatever listFiles returns.
        if (myItemsDb.exists()) {
            File[] files = myItemsDb.listFiles((dir, name) -> name.endsWith(".yml") || name.endsWith(".yaml"));
            if (files != null) {
                for (File f : files) {
                    seenNames.add(f.getName());
                    result.add(f);
                }
            }
        }

        // 2. imports/ — custom/backup files (skip if same name already from Database)
        File[] files = importsDir.listFiles((dir, name) -> name.endsWith(".yml") || name.endsWith(".yaml"));
        // The imports folder is not checked for existence because the constructor creates it. A
        // null listing still skips this step.
        if (files != null) {
            for (File f : files) {
                if (!seenNames.contains(f.getName())) {
                    seenNames.add(f.getName());
                    result.add(f);
                }
            }
        }

        // 3. plugins/MyItem/（仅补充Database/和imports/中没有的文件名）
        File myItemOld = new File(plugin.getServer().getPluginsFolder(), "MyItem");
        // Files from this folder are added only when neither earlier folder supplied the name.
        // seenNames is not updated because no later step reads it.
        if (myItemOld.exists()) {
            File[] oldFiles = myItemOld.listFiles((dir, name) -> name.endsWith(".yml") || name.endsWith(".yaml"));
            if (oldFiles != null) {
                for (File f : oldFiles) {
                    if (!seenNames.contains(f.getName())) {
                        result.add(f);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Count how many items exist in a file without importing them.
     */
    public int countItemsInFile(File file) {
        // Uses the raw line parser for every format, so no ItemStack is built. When the root holds
        // an "items" map, its child count is returned. Otherwise each root map with a "type" key
        // counts once: roots Sword {type, meta} and Note {meta} give 1. Any parse failure yields
        // 0, the same as an empty file.
        try {
            Map<String, Object> data = parseRawYaml(file);
            if (data == null) return 0;
            Object itemsMap = data.get("items");
            if (itemsMap instanceof Map) return ((Map<?, ?>) itemsMap).size();
            // Bukkit-serialized mode or flat mode
            int count = 0;
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                if (entry.getValue() instanceof Map) {
                    Map<?, ?> section = (Map<?, ?>) entry.getValue();
                    if (section.containsKey("type")) count++;
                }
            }
            return count;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Non-silent form, so success and already-exists messages go to the sender.
     */
    public int importFile(String fileName, String typeFilter, boolean overwrite, CommandSender sender) {
        return importFile(fileName, typeFilter, overwrite, sender, false);
    }

    /**
     * Returns how many items were imported from the named file. Every failure path sends one
     * message to the sender and returns 0.
     */
    public int importFile(String fileName, String typeFilter, boolean overwrite, CommandSender sender, boolean silent) {
        // Appends .yml unless the name already ends in .yml or .yaml, checked case-sensitively:
        // "sword" becomes "sword.yml", while "sword.YML" becomes "sword.YML.yml".
        if (!fileName.endsWith(".yml") && !fileName.endsWith(".yaml")) {
            fileName = fileName + ".yml";
        }

        File file = null;

        // Priority 1: MyItems/Database/ — primary source
        File myItemsDb = new File(new File(plugin.getServer().getWorldContainer(), "MyItems/Database"), fileName);
        // The search order mirrors listImportFiles, so the file listed for a name is the one
        // imported. The literal-path step comes last.
        if (myItemsDb.exists()) {
            file = myItemsDb;
        }

        // Priority 2: imports/ — custom/backup files
        if (file == null) {
            File inDir = new File(importsDir, fileName);
            if (inDir.exists()) {
                file = inDir;
            }
        }

        // Priority 2.5: plugins/MyItem/
        if (file == null) {
            File myItemOld = new File(plugin.getServer().getPluginsFolder(), "MyItem");
            File oldFile = new File(myItemOld, fileName);
            if (oldFile.exists()) file = oldFile;
        }

        // Priority 3: the name as a path of its own
        if (file == null) {
            // A relative name here resolves against the JVM working directory; an absolute name is
            // used as given.
            File absFile = new File(fileName);
            if (absFile.exists()) file = absFile;
        }

        if (file == null) {
            msgMgr.send(sender, "import.file-not-found", MessageManager.vars()
                .set("file", fileName).build());
            return 0;
        }

        if (FenteDor.DEBUG) {
            plugin.getLogger().info("[FenteDor] Importing from: " + file.getAbsolutePath());
        }

        ImportType type;
        try {
            // The filter is parsed case-insensitively, so "weapon" gives WEAPON. An unknown word
            // throws IllegalArgumentException and stops the import before the file is read.
            type = ImportType.valueOf(typeFilter.toUpperCase());
        } catch (IllegalArgumentException e) {
            msgMgr.send(sender, "import.invalid-type", MessageManager.vars()
                .set("type", typeFilter).build());
            return 0;
        }

        // Detect format: check for org.bukkit.inventory.ItemStack in the raw text
        try {
            // Only the first 50 lines are checked for the class name. A file whose marker sits
            // lower is handled by the YamlConfiguration branch.
            boolean isMyItemFormat = detectMyItemFormatByRawText(file);
            if (!isMyItemFormat) {
                // Fall back to Bukkit's YAML loader for standard YAML files
                YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
                // loadConfiguration logs bad YAML and returns an empty configuration rather than
                // throwing, so a broken file ends with a null section here and the invalid-format
                // message below.
                ConfigurationSection rootSection = config.getConfigurationSection("items");

                // Only files with an "items" section are accepted on this path. A plain root-level
                // layout falls through to the invalid-format message.
                if (rootSection != null) {
                    int count = importCustomFormat(rootSection, type, overwrite, fileName, sender, silent);
                    // A zero count sends no success message. The per-item already-exists messages
                    // are then the only feedback.
                    if (count > 0 && !silent) {
                        msgMgr.send(sender, "import.success", MessageManager.vars()
                            .set("count", count).set("file", fileName).build());
                    }
                    return count;
                }

                plugin.getLogger().warning("[FenteDor] Cannot detect format of " + file.getName());
                msgMgr.send(sender, "import.invalid-format", MessageManager.vars()
                    .set("reason", "无法识别的文件格式").build());
                return 0;
            }

            // MyItem format: use custom parser that doesn't instantiate ItemStack
            Map<String, Object> rawMap = parseRawYaml(file);
            // Null means an exception while reading or parsing. An empty map means no root-level
            // key with a colon was found.
            if (rawMap == null || rawMap.isEmpty()) {
                plugin.getLogger().warning("[FenteDor] Failed to parse raw YAML: " + file.getName());
                msgMgr.send(sender, "import.invalid-format", MessageManager.vars()
                    .set("reason", "YAML解析失败").build());
                return 0;
            }

            if (FenteDor.DEBUG) {
                plugin.getLogger().info("[FenteDor] Detected MyItem Bukkit-serialized format, " + rawMap.size() + " root entries");
            }

            // Debug: show first few root entries
            if (FenteDor.DEBUG) {
                // The counter advances for every root key, map or not. So at most five keys are
                // inspected, and fewer than five may be logged.
                int shown = 0;
                for (String key : rawMap.keySet()) {
                    if (shown++ >= 5) break;
                    Object val = rawMap.get(key);
                    if (val instanceof Map) {
                        Map<?, ?> itemMap = (Map<?, ?>) val;
                        Object meta = itemMap.get("meta");
                        if (meta instanceof Map) {
                            Object loreVal = ((Map<?, ?>) meta).get("lore");
                            int loreSize = loreVal instanceof List ? ((List<?>) loreVal).size() : 0;
                            plugin.getLogger().info("[FenteDor]   " + key + ": type=" + itemMap.get("type") + " lore=" + loreSize + " lines");
                        } else {
                            plugin.getLogger().info("[FenteDor]   " + key + ": type=" + itemMap.get("type") + " (no meta)");
                        }
                    }
                }
            }

            // Counts only entries that passed the type filter and parsed into an item.
            int count = importMyItemFormat(rawMap, type, overwrite, fileName, sender, silent);
            if (count > 0 && !silent) {
                msgMgr.send(sender, "import.success", MessageManager.vars()
                    .set("count", count).set("file", fileName).build());
            }
            return count;

        } catch (Exception e) {
            // Any other exception becomes an invalid-format message whose reason is the
            // exception's message, which may be null.
            msgMgr.send(sender, "import.invalid-format", MessageManager.vars()
                .set("reason", e.getMessage()).build());
            plugin.getLogger().warning("Failed to import " + fileName + ": " + e.getMessage());
            return 0;
        }
    }

    // ==================== Format Detection ====================

    private boolean detectMyItemFormatByRawText(File file) {
        // Returns true on the first line containing the class name, even when it sits inside a
        // comment or a lore string. A read error is logged and reported as false, which sends the
        // file down the YamlConfiguration path.
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            int lineCount = 0;
            // readLine runs before the counter check, so the 51st line is read but never examined.
            while ((line = br.readLine()) != null && lineCount < 50) {
                if (line.contains("org.bukkit.inventory.ItemStack")) return true;
                lineCount++;
            }
        } catch (IOException e) {
            plugin.getLogger().warning("[FenteDor] Error reading file for format detection: " + e.getMessage());
        }
        return false;
    }

    // ==================== Custom Mini YAML Parser ====================

    /**
     * A minimal YAML parser that doesn't instantiate org.bukkit.inventory.ItemStack.
     * Handles: root-level keys (item names), nested maps (key-value), !!set blocks,
     * lists, and simple key-value pairs.
     */
    private Map<String, Object> parseRawYaml(File file) {
        // Files.readAllLines decodes as UTF-8 and throws on malformed input. A file saved in
        // another encoding therefore ends in the catch below, and this method returns null.
        try {
            List<String> lines = Files.readAllLines(file.toPath());
            if (FenteDor.DEBUG) {
                plugin.getLogger().info("[FenteDor] parseRawYaml: " + lines.size() + " lines from " + file.getName());
            }
            Map<String, Object> result = parseYamlLines(lines);
            if (FenteDor.DEBUG) {
                plugin.getLogger().info("[FenteDor] parseRawYaml: parsed " + result.size() + " root entries");
            }
            return result;
        } catch (Exception e) {
            // The full stack trace is logged line by line at severe level before null is returned.
            // countItemsInFile turns that null into 0, and importFile into an invalid-format
            // message.
            plugin.getLogger().severe("[FenteDor] YAML parse error: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            // Log the stack trace
            for (StackTraceElement el : e.getStackTrace()) {
                plugin.getLogger().severe("  at " + el.toString());
            }
            return null;
        }
    }

    /**
     * Parse YAML lines into a nested Map structure.
     * Strategy: identify root keys (indent 0) [values or "key:" block headers],
     * skip lines with indent > 0 (they belong to the current root key's block).
     * For block headers, recursively parse the child block. For simple values, store as string.
     */
    private static Map<String, Object> parseYamlLines(List<String> lines) {
        // LinkedHashMap keeps file order, so items import in the order they appear.
        Map<String, Object> result = new LinkedHashMap<>();
        int i = 0;
        while (i < lines.size()) {
            String line = lines.get(i);
            // Blank lines, and lines whose first non-space character is #, are skipped at root
            // level.
            if (line.trim().isEmpty() || line.trim().startsWith("#")) { i++; continue; }
            // Only spaces count toward indent, so a tab-indented line has indent 0 and is treated
            // as a root key.
            int indent = getIndent(line);

            // Root-level keys (indent 0)
            if (indent == 0) {
                String trimmed = line.trim();
                // The key ends at the first colon, so a root key that itself contains a colon is
                // cut short, and a colon at position 0 skips the line. Root keys are not unquoted:
                // 'Blade': yields the key 'Blade' with its quotes.
                int colonIdx = trimmed.indexOf(':');
                if (colonIdx > 0) {
                    String key = trimmed.substring(0, colonIdx).trim();
                    String value = trimmed.substring(colonIdx + 1).trim();
                    if (value.isEmpty()) {
                        // Block mapping: key:
                        int blockStart = i + 1;
                        // The block runs until the next non-blank line at column 0. Blank lines
                        // inside it are kept, but a column-0 comment or a column-0 "- " list item
                        // ends it. Example: Sword:, then "  type: DIAMOND_SWORD", then Axe: gives
                        // Sword a one-line block.
                        int blockEnd = blockStart;
                        while (blockEnd < lines.size()) {
                            String nextLine = lines.get(blockEnd);
                            if (nextLine.trim().isEmpty()) { blockEnd++; continue; }
                            if (getIndent(nextLine) <= 0) break; // back to root level
                            blockEnd++;
                        }
                        // Parse the block content
                        Object blockContent = parseBlock(lines.subList(blockStart, blockEnd));
                        // An empty block becomes an empty map, for example a key followed directly
                        // by another root key.
                        result.put(key, blockContent);
                        i = blockEnd;
                    } else {
                        // Simple value
                        result.put(key, unquote(value));
                        i++;
                    }
                } else { i++; }
            } else {
                // Indented lines that follow a root scalar, or come before the first root key,
                // have no owner and are dropped.
                i++;
            }
        }
        return result;
    }

    /**
     * Parse a block of lines that form a nested value (map, list, or mixed).
     * Detects if it's a map (key: value), a list (- item), or a !!set (key: null).
     */
    private static Object parseBlock(List<String> lines) {
        if (lines.isEmpty()) return Collections.<String, Object>emptyMap();

        // Find the first non-empty line to decide the block kind
        String firstLine = null;
        // The block kind is chosen from its first non-blank line alone, and everything after it is
        // read as that same kind.
        for (String l : lines) {
            if (!l.trim().isEmpty()) { firstLine = l; break; }
        }
        if (firstLine == null) return Collections.<String, Object>emptyMap();

        String trimmedFirst = firstLine.trim();

        // Detect !!set (used by MyItems for sets of unique string keys)
        if (trimmedFirst.startsWith("!!set")) {
            // Reached when the block's first line is a bare !!set tag. Indentation is ignored, so
            // nested levels flatten into one map. "HIDE_ENCHANTS: null" maps to an empty string
            // because unquote turns null into "". "KEY:" with nothing after it maps to a real
            // null.
            Map<String, Object> valueMap = new LinkedHashMap<>();
            for (String l : lines) {
                String t = l.trim();
                if (t.isEmpty() || t.equals("!!set")) continue;
                // Set entries are "key: null"
                int ci = t.indexOf(':');
                if (ci > 0) {
                    String k = t.substring(0, ci).trim();
                    String v = t.substring(ci + 1).trim();
                    k = unquote(k);
                    valueMap.put(k, v.isEmpty() ? null : unquote(v));
                }
            }
            return valueMap;
        }

        // Detect list
        if (trimmedFirst.startsWith("- ") || trimmedFirst.equals("-")) {
            // List items are stored only as strings: "- key: v" keeps the text "key: v". Lines not
            // starting with "- " are skipped, whatever their indent.
            List<String> list = new ArrayList<>();
            int li = 0;
            while (li < lines.size()) {
                String l = lines.get(li).trim();
                if (l.isEmpty()) { li++; continue; }
                if (l.startsWith("- ")) {
                    String itemVal = l.substring(2).trim();
                    // A quoted item left open on its line is joined with the following lines. "-
                    // 'first" then "  second'" becomes "'first second'", and after unquote, "first
                    // second".
                    list.add(unquote(collectQuotedContinuation(lines, li, itemVal, 2)));
                    // Continuation lines ending in a quote are stepped over by the loop below.
                    // Unquoted middle lines are skipped by the final else, since they lack a "- "
                    // prefix.
                    li++;
                    // Skip continuation lines of quoted strings that span multiple lines
                    while (li < lines.size() && isQuotedContinuation(lines.get(li))) {
                        li++;
                    }
                } else if (l.equals("-")) {
                    // A bare "-" becomes an empty entry, so list positions match the source.
                    list.add("");
                    li++;
                } else {
                    li++;
                }
            }
            return list;
        }

        // Default: map
        Map<String, Object> map = new LinkedHashMap<>();
        // Keys in this branch are stored as written, without unquoting. Scalar values are
        // unquoted, so null and ~ become empty strings.
        int li = 0;
        while (li < lines.size()) {
            String l = lines.get(li).trim();
            if (l.isEmpty() || l.startsWith("#")) { li++; continue; }
            int ci = l.indexOf(':');
            if (ci <= 0) { li++; continue; }
            String k = l.substring(0, ci).trim();
            String v = l.substring(ci + 1).trim();

            // These tags on a key's own line mean its value is the indented block below. Clearing
            // the value sends it through the same block logic.
            if (v.equals("!!set") || v.equals("!!map") || v.equals("!!seq")) {
                // Nested block
                v = ""; // triggers block parsing
            }

            if (v.isEmpty()) {
                // Find child block: everything more indented than this key
                int childIndent = getIndent(lines.get(li));
                // The key's own indent bounds its child block. Deeper lines belong to it, and for
                // lists only, "- " lines at the same indent do too, as YAML allows. Example: "
                // lore:" then "  - a", "  - b", "  enchants:" gives indent 2, isList true, and a
                // child block of the two list lines.
                int childStart = li + 1;
                int childEnd = childStart;
                // Detect if this block is a list (children start with "- ") or map (children are key: value)
                boolean isList = false;
                // Only the first non-blank line after the key is inspected. If it is deeper than
                // the key, isList stays false, and the deeper lines are taken by the indent rule
                // alone.
                for (int ci2 = childStart; ci2 < lines.size(); ci2++) {
                    String ct = lines.get(ci2).trim();
                    if (ct.isEmpty()) continue;
                    if (getIndent(lines.get(ci2)) == childIndent) {
                        isList = ct.startsWith("- ");
                    }
                    break;
                }
                // Advance childEnd: list children can have same indent as parent key
                while (childEnd < lines.size()) {
                    String nxt = lines.get(childEnd);
                    // Blank lines are absorbed into the child block. The first non-blank line at
                    // or above the key's indent ends it, unless it is a same-indent list item.
                    if (nxt.trim().isEmpty()) { childEnd++; continue; }
                    int nxtIndent = getIndent(nxt);
                    if (nxtIndent > childIndent) { childEnd++; continue; }
                    if (isList && nxtIndent == childIndent && nxt.trim().startsWith("- ")) {
                        childEnd++;
                        continue;
                    }
                    break;
                }
                List<String> childLines = lines.subList(childStart, childEnd);
                // Child lines keep their original indentation, so the recursive call compares
                // absolute columns. This stays consistent because no line is ever re-indented.
                Object childValue = parseBlock(childLines);
                map.put(k, childValue);
                li = childEnd;
                continue;
            }

            map.put(k, unquote(v));
            li++;
        }
        return map;
    }

    /**
     * Get the number of leading spaces (indent level) of a line.
     */
    private static int getIndent(String line) {
        int indent = 0;
        for (char c : line.toCharArray()) {
            // Only spaces are counted and a tab stops the count, so tab indentation reads as
            // shallower than it looks.
            if (c == ' ') indent++;
            else break;
        }
        return indent;
    }

    /**
     * Check if a line looks like a quoted string continuation.
     * Lines like  'continued text' or  "continued text" that follow a list item.
     */
    private static boolean isQuotedContinuation(String trimmed) {
        if (trimmed == null) return false;
        // The argument is trimmed again, so raw indented lines are accepted. A line containing ":
        // " is treated as a key line, not a continuation.
        String t = trimmed.trim();
        if (t.isEmpty()) return false;
        // Must end with a quote and not be a list item or key-value separator
        return (t.endsWith("'") || t.endsWith("\"")) && !t.startsWith("- ") && !t.contains(": ");
    }

    /**
     * Collect a potentially multi-line quoted list item value.
     * If the item starts a single-quoted or double-quoted string that isn't fully quoted
     * on the same line, join all continuation lines.
     */
    private static String collectQuotedContinuation(List<String> lines, int startIdx, String firstValue, int baseIndent) {
        // Values that do not open with a quote, or that close it on the same line, are returned
        // untouched. YAML's doubled '' escape is not interpreted, so "'It''s" counts as closed and
        // is returned as it stands.
        if (firstValue.isEmpty()) return firstValue;
        char firstChar = firstValue.charAt(0);
        // Only handle quoted strings
        if (firstChar != '\'' && firstChar != '"') return firstValue;
        // If the value already contains the closing quote, not multi-line
        if (firstValue.indexOf(firstChar, 1) >= 0) return firstValue;

        // Collect continuation lines until one closes the quote
        StringBuilder sb = new StringBuilder(firstValue);
        // Each non-blank following line is joined with one space until the buffer, past its
        // opening quote, holds the same quote character. A quote anywhere in a joined line ends
        // the item. With no closing quote, the rest of the block is joined.
        for (int i = startIdx + 1; i < lines.size(); i++) {
            String nextLine = lines.get(i);
            String nt = nextLine.trim();
            if (nt.isEmpty()) continue;
            sb.append(" ").append(nt);
            // Check if this line contains the closing quote
            if (sb.substring(1).indexOf(firstChar) >= 0) {
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Returns null and "" unchanged, maps null and ~ to "", and leaves true and false as strings.
     * It strips one pair of matching outer quotes without handling escapes: "'§6Blade'" gives
     * "§6Blade", and a lone "'" stays as it is.
     */
    private static String unquote(String s) {
        if (s == null || s.isEmpty()) return s;
        if (s.equals("null") || s.equals("~")) return "";
        if (s.equals("true")) return "true";
        if (s.equals("false")) return "false";
        if (s.length() >= 2) {
            if ((s.startsWith("'") && s.endsWith("'")) || (s.startsWith("\"") && s.endsWith("\""))) {
                return s.substring(1, s.length() - 1);
            }
        }
        return s;
    }

    // ==================== MyItem Format (Bukkit-Serialized) ====================

    @SuppressWarnings("unchecked")
    private static String getMapValue(Map<String, Object> map, String path) {
        // Walks a dot-separated path through nested maps, so keys containing a dot cannot be
        // reached. Returns null when a step is absent or not a map. Otherwise it returns the
        // leaf's toString, which for a map or list is its printed form.
        String[] keys = path.split("\\.");
        Object current = map;
        for (int i = 0; i < keys.length; i++) {
            if (!(current instanceof Map)) return null;
            current = ((Map<?, ?>) current).get(keys[i]);
        }
        return current != null ? current.toString() : null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> getMapSection(Map<String, Object> map, String path) {
        // Same walk as getMapValue, but yields the leaf only when it is a map, and null otherwise.
        String[] keys = path.split("\\.");
        Object current = map;
        for (String key : keys) {
            if (!(current instanceof Map)) return null;
            current = ((Map<?, ?>) current).get(key);
        }
        if (current instanceof Map) return (Map<String, Object>) current;
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<String> getMapList(Map<String, Object> map, String path) {
        // Same walk. A list leaf becomes strings, with null elements as "". Any other outcome
        // gives an immutable empty list, so callers must copy it before adding.
        String[] keys = path.split("\\.");
        Object current = map;
        for (int i = 0; i < keys.length; i++) {
            if (!(current instanceof Map)) return Collections.emptyList();
            current = ((Map<?, ?>) current).get(keys[i]);
        }
        if (current instanceof List) {
            List<String> result = new ArrayList<>();
            for (Object o : (List<?>) current) {
                result.add(o != null ? o.toString() : "");
            }
            return result;
        }
        return Collections.emptyList();
    }

    /**
     * Reads the leaf as text. "true" or "yes" in any case, or "1", count as true; other text
     * counts as false, and an absent path gives def. So "YES" gives true and "on" gives false.
     */
    private static boolean getMapBoolean(Map<String, Object> map, String path, boolean def) {
        String s = getMapValue(map, path);
        if (s == null) return def;
        return Boolean.parseBoolean(s) || "1".equals(s) || "yes".equalsIgnoreCase(s);
    }

    @SuppressWarnings("unchecked")
    private int importMyItemFormat(Map<String, Object> rawMap, ImportType type, boolean overwrite,
                                    String fileName, CommandSender sender, boolean silent) {
        // Walks root entries in file order. Non-map entries are skipped silently; entries without
        // a type key, or whose parse returns null, are counted for the warning. The filter
        // compares against detectItemType, which yields only weapon, armor or buff, so the ABILITY
        // filter matches no entry on this path.
        int count = 0;
        int emptyCount = 0;

        for (Map.Entry<String, Object> entry : rawMap.entrySet()) {
            String itemName = entry.getKey();
            if (!(entry.getValue() instanceof Map)) continue;

            Map<String, Object> itemMap = (Map<String, Object>) entry.getValue();

            // Read the type field
            String itemType = null;
            if (itemMap.containsKey("type")) {
                itemType = itemMap.get("type").toString();
            }
            if (itemType == null) {
                emptyCount++;
                continue;
            }

            String detectedType = detectItemType(itemType);

            // Type filter
            if (type != ImportType.ALL && !detectedType.equalsIgnoreCase(type.name())) {
                continue;
            }

            // An existing key is kept unless overwrite is set. Each skip sends its own message
            // when not silent.
            if (importedItems.containsKey(itemName) && !overwrite) {
                if (!silent) msgMgr.send(sender, "import.already-exists", MessageManager.vars().set("name", itemName).build());
                continue;
            }

            // Passes the whole root map and the item name; parseMyItemFormat looks the entry up by
            // the name itself, so names containing "." import too.
            ImportedItem imported = parseMyItemFormat(itemName, rawMap);
            if (imported != null) {
                imported.setItemType(detectedType);
                imported.setSourceFile(fileName);
                importedItems.put(itemName, imported);
                count++;
            } else {
                emptyCount++;
            }
        }

        // One summary warning per file, logged only in non-silent mode.
        if (!silent && emptyCount > 0) {
            plugin.getLogger().warning("[FenteDor] " + emptyCount + " items failed to import from " + fileName);
        }

        return count;
    }

    @SuppressWarnings("unchecked")
    private ImportedItem parseMyItemFormat(String itemName, Map<String, Object> rawMap) {
        // Get the item-level map: rawMap.itemName
        Map<String, Object> itemMap = (Map<String, Object>) rawMap.get(itemName);
        if (itemMap == null) return null;

        // Get material type
        String typeStr = itemMap.containsKey("type") ? itemMap.get("type").toString() : "STONE";
        // The type defaults to STONE, and resolveMaterial never returns null. But "AIR" passes
        // through its final lookup, and AIR has no ItemMeta. Such an entry returns null at the
        // meta check below and counts as failed.
        Material material = resolveMaterial(typeStr, itemName);
        if (material == null) return null;

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;

        // Parse display name and lore
        Map<String, Object> metaMap = getMapSection(itemMap, "meta");
        // The display name defaults to the item key and is used verbatim, with no & colour
        // translation, unlike the items-section path.
        String displayName = itemName;
        List<String> loreLines = Collections.emptyList();
        if (metaMap != null) {
            Object dnObj = metaMap.get("display-name");
            if (dnObj != null) displayName = dnObj.toString();
            // Lore is read through the item map by the meta.lore path. An entry without lore gives
            // an empty list.
            loreLines = getMapList(itemMap, "meta.lore");

            // Debug: show what was parsed
            if (FenteDor.DEBUG) {
                plugin.getLogger().info("[FenteDor] Parsing item '" + itemName + "': lore=" + loreLines.size() + " lines, itemMap keys=" + itemMap.keySet());
            }
            // Extra dump for items with two or fewer lore lines, each value cut to its first 100
            // characters.
            if (FenteDor.DEBUG && loreLines.size() <= 2) {
                // Show all itemMap entries for debugging
                for (Map.Entry<String, Object> e : itemMap.entrySet()) {
                    plugin.getLogger().info("[FenteDor]   " + itemName + "." + e.getKey() + " = " + 
                        (e.getValue() != null ? e.getValue().getClass().getSimpleName() + ":" + e.getValue().toString().substring(0, Math.min(100, e.getValue().toString().length())) : "null"));
                }
            }
        }

        // Set display name and lore
        meta.setDisplayName(displayName);

        // Detect if this item already has @MyItems tags in its lore
        boolean hasExistingTags = false;
        // One line containing the tag is enough to keep the whole lore unchanged and skip
        // automatic tagging.
        for (String line : loreLines) {
            if (line != null && line.contains("@MyItems")) {
                hasExistingTags = true;
                break;
            }
        }

        List<String> newLore;
        if (hasExistingTags) {
            // Preserve existing lore including @MyItems tags as-is
            newLore = new ArrayList<>(loreLines);
            if (FenteDor.DEBUG) {
                plugin.getLogger().info("[FenteDor] Item " + itemName + " has existing @MyItems tags (" + newLore.size() + " lore lines), preserving them");
            }
        }
        else {
            // Item has no existing tags — filter non-tag lines and analyze keywords
            List<String> generatedLore = new ArrayList<>();
            // Without tags, the original lines are kept, and the generated tag lines follow them.
            // The tags come from analysing the same lore against the raw type string.
            for (String line : loreLines) {
                if (line != null && !line.contains("@MyItems")) {
                    generatedLore.add(line);
                }
            }
            newLore = new ArrayList<>(generatedLore);
            // Analyze lore and generate @MyItems tags
            List<String> autoTags = analyzeLoreForTags(loreLines, typeStr);
            newLore.addAll(autoTags);
        }

        // Cache parsed ItemData under the display name, then translate tags for display
        if (loreParser != null) {
            ItemStack probeItem = new ItemStack(material);
            ItemMeta probeMeta = probeItem.getItemMeta();
            if (probeMeta != null) {
                probeMeta.setLore(newLore);
                probeItem.setItemMeta(probeMeta);
                // Parsed data is cached under the display name, not under the item key.
                ItemData parsedData = loreParser.parse(probeItem);
                if (parsedData != null) {
                    loreParser.cacheItemData(displayName, parsedData);
                    if (FenteDor.DEBUG) {
                        plugin.getLogger().info("[FenteDor] Cached ItemData for '" + displayName + "': "
                            + parsedData.getAllStats().size() + " stats, "
                            + parsedData.getBuffs().size() + " buffs, "
                            + parsedData.getAbilities().size() + " abilities, "
                            + parsedData.getPowers().size() + " powers");
                        if (parsedData.getPowers().size() > 0) {
                            for (ItemData.PowerEntry pe : parsedData.getPowers()) {
                                plugin.getLogger().info("[FenteDor]   Power: type=" + pe.getType() + " click=" + pe.getClick() + " grade=" + pe.getGrade() + " cd=" + pe.getCooldown());
                            }
                        }
                    }
                }
            }

            // Translate @MyItems tags to Chinese display for readability
            List<String> displayLore = new ArrayList<>();
            // Tag lines become readable labels, and any that translate to null or empty are
            // dropped. Every other line, including the original lore, passes through unchanged.
            for (String line : newLore) {
                if (line != null && line.contains("@MyItems")) {
                    String translated = translateTagToChinese(line);
                    if (translated != null && !translated.isEmpty()) {
                        displayLore.add(translated);
                    }
                } else {
                    displayLore.add(line);
                }
            }
            newLore = displayLore;
        }

        meta.setLore(newLore);

        // Parse enchants
        Map<String, Object> enchantsMap = getMapSection(itemMap, "meta.enchants");
        // Each enchant entry's value is its level. An absent or non-integer value gives level 1.
        applyEnchantsFromMap(meta, enchantsMap, itemName);

        // Parse unbreakable
        if (metaMap != null) {
            // The raw parser stores scalars as strings, so "true" in any letter case turns this
            // on.
            Object ub = metaMap.get("Unbreakable");
            if (ub != null && (Boolean.TRUE.equals(ub) || "true".equalsIgnoreCase(ub.toString()))) {
                meta.setUnbreakable(true);
            }
        }

        // Parse item flags
        if (metaMap != null) {
            // ItemFlags may arrive as a list, as a map from a !!set block, or as a single string,
            // and applyItemFlagsFromMap accepts each.
            applyItemFlagsFromMap(meta, metaMap.get("ItemFlags"));
        }

        // getItemMeta hands out a copy, so the meta edits reach the stack only here.
        item.setItemMeta(meta);

        // The stored name is the root key; the display name is kept separately.
        ImportedItem importedItem = new ImportedItem(itemName, item);
        importedItem.setDisplayName(displayName);
        return importedItem;
    }

    // ==================== Config Auto-Lookup ====================

    public void setConfigLoader(MyItemsConfigLoader loader) {
        // Must be set before importing for config-based matching and tier modifiers to apply. A
        // loader that reports not loaded is treated as absent.
        this.configLoader = loader;
    }

    /**
     * Analyze lore lines and produce @MyItems tags matching the correct MyItems format.
     * Uses MyItemsConfigLoader for dynamic keyword matching when configs are available,
     * and built-in keyword matching for lines it doesn't match.
     */
    private List<String> analyzeLoreForTags(List<String> loreLines, String typeStr) {
        // The three seen-sets are shared by every pass below. So each stat, ability or buff key
        // yields at most one tag per item, and the first pass to claim a key wins.
        List<String> tags = new ArrayList<>();
        Set<String> seenStats = new HashSet<>();
        Set<String> seenBuffs = new HashSet<>();
        Set<String> seenAbilities = new HashSet<>();

        String upper = typeStr.toUpperCase();
        // Classification is by substring of the upper-cased material name. DIAMOND_PICKAXE counts
        // as a weapon through AXE, and BOWL through BOW. Armor needs an armor suffix, as in
        // TURTLE_HELMET, or exactly SHIELD.
        boolean isWeapon = upper.contains("SWORD") || upper.contains("AXE") || upper.contains("BOW") || upper.contains("SHOVEL") || upper.contains("SPADE") || upper.contains("CROSSBOW") || upper.contains("TRIDENT") || upper.contains("MACE") || upper.contains("HOE");
        boolean isArmor = upper.endsWith("_CHESTPLATE") || upper.endsWith("_HELMET") || upper.endsWith("_LEGGINGS") || upper.endsWith("_BOOTS") || upper.equals("SHIELD");

        // Detect tier from lore for stat value adjustment
        Map<String, Double> tierMods = detectTierModifiers(loreLines);

        for (String line : loreLines) {
            // Colour codes are stripped first, so keyword and number matching see plain text.
            // Lines that strip to nothing are skipped.
            String stripped = MyItemsConfigLoader.stripColor(line);
            if (stripped.isEmpty()) continue;

            // Try config-based matching first
            if (configLoader != null && configLoader.isLoaded()) {
                // Matching tries stat, then ability, then buff, and the first new match adds its
                // tag and skips the keyword fallback. A match whose key was already seen falls
                // through to the next kind, and finally to the keywords. A stat whose value works
                // out to 0 or less still marks its key seen but adds no tag.
                String statKey = configLoader.matchStat(stripped);
                if (statKey != null && seenStats.add(statKey)) {
                    double value = extractStatValue(stripped, statKey, isWeapon, tierMods);
                    if (value > 0) {
                        tags.add("@MyItems, LoreStats = " + statKey + ", Value = " + value);
                    }
                    continue;
                }
                String abilKey = configLoader.matchAbility(stripped);
                if (abilKey != null && seenAbilities.add(abilKey)) {
                    double chance = extractChance(stripped);
                    // Defaults fill in when the line has no percentage or grade: chance 20 and
                    // grade 5 for abilities, and grade 1 for buffs.
                    if (chance <= 0) chance = 20.0;
                    int grade = extractGrade(stripped);
                    if (grade <= 0) grade = 5;
                    tags.add("@MyItems, Ability = " + abilKey + ", Grade = " + grade + ", Chance = " + chance);
                    continue;
                }
                String buffKey = configLoader.matchBuff(stripped);
                if (buffKey != null && seenBuffs.add(buffKey)) {
                    int grade = extractGrade(stripped);
                    if (grade <= 0) grade = 1;
                    tags.add("@MyItems, Buff = " + buffKey + ", Grade = " + grade);
                    continue;
                }
            }

            // Fallback to built-in keyword matching
            analyzeLineByKeywords(stripped, isWeapon, tags, seenStats, seenBuffs, seenAbilities);
        }

        // Now do secondary scan for "手持此" buff lines
        analyzeHeldBuffs(loreLines, tags, seenBuffs);

        // Generate vampirism ability for "回复攻击伤害" lines
        for (String line : loreLines) {
            String stripped = MyItemsConfigLoader.stripColor(line);
            // Grade is the number divided by 5, truncated, with a minimum of 1. Chance is the
            // number capped at 100. If extractNumber gives 30, the tag reads Grade = 6, Chance =
            // 30.0; with no number, the grade is 5 and the chance 0.0. A VAMPIRISM tag from an
            // earlier pass blocks this one.
            if (stripped.contains("回复攻击伤害") && seenAbilities.add("VAMPIRISM")) {
                double val = MyItemsConfigLoader.extractNumber(stripped);
                int grade = val > 0 ? (int)(val / 5.0) : 5; // percentage to grade
                if (grade < 1) grade = 1;
                tags.add("@MyItems, Ability = VAMPIRISM, Grade = " + grade + ", Chance = " + Math.min(val, 100.0));
            }
        }

        // Add a base stat for the item type if it isn't present yet
        if (isWeapon && seenStats.add("DAMAGE")) {
            // A weapon or armor piece with no such stat from its lore gets a base value from its
            // material, times the tier modifier. A DIAMOND_SWORD with a DAMAGE modifier of 1.5
            // gets 15.0 × 1.5 = 22.5. A zero base defense adds no tag, though the key is still
            // marked seen.
            double baseDmg = getBaseDamage(upper) * tierMods.getOrDefault("DAMAGE", 1.0);
            if (baseDmg > 0) tags.add("@MyItems, LoreStats = DAMAGE, Value = " + baseDmg);
        }
        if (isArmor && seenStats.add("DEFENSE")) {
            double baseDef = getBaseDefense(upper) * tierMods.getOrDefault("DEFENSE", 1.0);
            if (baseDef > 0) tags.add("@MyItems, LoreStats = DEFENSE, Value = " + baseDef);
        }

        return tags;
    }

    /**
     * Returns the stat-to-multiplier map of the first tier whose Chinese name appears in a lore
     * line that also contains 品级. Lines are checked in order, and tiers in the loader's key order.
     * With no loader, no such line or no matching tier, the map is empty and every multiplier
     * defaults to 1.0.
     */
    private Map<String, Double> detectTierModifiers(List<String> loreLines) {
        if (configLoader == null || !configLoader.isLoaded()) return Collections.emptyMap();
        Map<String, Map<String, Double>> modifiers = configLoader.getTierModifiers();
        for (String line : loreLines) {
            String stripped = MyItemsConfigLoader.stripColor(line);
            // Look for 品级 lines like: 5. 品级:史诗
            if (stripped.contains("品级")) {
                for (String tier : modifiers.keySet()) {
                    // Match Chinese tier names
                    if (stripped.contains(getChineseTierName(tier))) {
                        return modifiers.getOrDefault(tier, Collections.emptyMap());
                    }
                }
            }
        }
        return Collections.emptyMap();
    }

    /**
     * Known tier keys map to their Chinese names in any letter case. Any other key is returned
     * unchanged, so it matches only when the lore contains that key text itself.
     */
    private String getChineseTierName(String tierKey) {
        switch (tierKey.toUpperCase()) {
            case "COMMON": return "普通";
            case "UNCOMMON": return "稀有";
            case "MAGIC": return "珍贵";
            case "EPIC": return "史诗";
            case "LEGENDARY": return "传说";
            default: return tierKey;
        }
    }

    private double extractStatValue(String line, String statKey, boolean isWeapon, Map<String, Double> tierMods) {
        // A positive number from the line is scaled by this stat's tier modifier, so 12 with a 1.5
        // modifier gives 18.0. Without a number, fixed defaults apply: DAMAGE on a weapon uses the
        // iron base of 10. DAMAGE on a non-weapon and DEFENSE on a weapon give 0, which the caller
        // turns into no tag.
        double numVal = MyItemsConfigLoader.extractNumber(line);
        if (numVal > 0) {
            double mod = tierMods.getOrDefault(statKey, 1.0);
            return numVal * mod;
        }
        // No number found, return default based on stat type
        switch (statKey) {
            case "DAMAGE": return isWeapon ? getBaseDamage("IRON") : 0;
            case "DEFENSE": return isWeapon ? 0 : 10;
            case "CRITICAL_CHANCE": return 15;
            case "CRITICAL_DAMAGE": return 2.0;
            case "HIT_RATE": return 5;
            case "BLOCK_RATE": case "DODGE_RATE": return 10;
            case "HEALTH": return 10;
            case "PVE_DAMAGE": case "PVP_DAMAGE": return 10;
            default: return 0;
        }
    }

    private double extractChance(String line) {
        // Takes the first number followed, after optional spaces, by a percent sign, so "25.5 %"
        // gives 25.5. A minus sign is not part of the match, so "-5%" gives 5, and no match gives
        // 0.
        Pattern p = Pattern.compile("([\\d]+\\.?[\\d]*)\\s*%");
        Matcher m = p.matcher(line);
        if (m.find()) {
            try { return Double.parseDouble(m.group(1)); } catch (Exception e) {}
        }
        return 0;
    }

    /**
     * Extract grade level from a lore line (e.g., "等级 V" → 5, "Grade 3" → 3).
     */
    private int extractGrade(String line) {
        // Pattern: 等级/Grade followed by Roman numerals or digits
        Pattern gradeP = Pattern.compile("(?:等级|Grade)\\s*([IVX]+|[\\d]+)", Pattern.CASE_INSENSITIVE);
        Matcher m = gradeP.matcher(line);
        if (m.find()) {
            String gradeStr = m.group(1);
            switch (gradeStr.toUpperCase()) {
                case "I": return 1;
                case "II": return 2;
                case "III": return 3;
                case "IV": return 4;
                case "V": return 5;
                case "VI": return 6;
                case "VII": return 7;
                case "VIII": return 8;
                case "IX": return 9;
                case "X": return 10;
                default:
                    try { return Integer.parseInt(gradeStr); } catch (Exception e) { return 0; }
            }
        }
        return 0;
    }

    /**
     * Only lines containing 手持此 or 手持时 are read. Each keyword is tested on its own, so one line
     * can add several buffs, all at grade 1. Since 回复 is a plain substring, a held line mentioning
     * 回复攻击伤害 also adds REGENERATION.
     */
    private void analyzeHeldBuffs(List<String> loreLines, List<String> tags, Set<String> seenBuffs) {
        for (String line : loreLines) {
            String stripped = MyItemsConfigLoader.stripColor(line);
            if (!stripped.contains("手持此") && !stripped.contains("手持时")) continue;
            if (stripped.contains("水下呼吸") && seenBuffs.add("WATER_BREATHING")) tags.add("@MyItems, Buff = WATER_BREATHING, Grade = 1");
            if (stripped.contains("夜视") && seenBuffs.add("NIGHT_VISION")) tags.add("@MyItems, Buff = NIGHT_VISION, Grade = 1");
            if ((stripped.contains("免疫火焰") || stripped.contains("抗火") || stripped.contains("火焰伤害")) && seenBuffs.add("FIRE_RESISTANCE")) tags.add("@MyItems, Buff = FIRE_RESISTANCE, Grade = 1");
            if (stripped.contains("隐身") && seenBuffs.add("INVISIBILITY")) tags.add("@MyItems, Buff = INVISIBILITY, Grade = 1");
            if (stripped.contains("速度") && seenBuffs.add("SPEED")) tags.add("@MyItems, Buff = SPEED, Grade = 1");
            if (stripped.contains("急迫") && seenBuffs.add("FAST_DIGGING")) tags.add("@MyItems, Buff = FAST_DIGGING, Grade = 1");
            if (stripped.contains("力量") && seenBuffs.add("INCREASE_DAMAGE")) tags.add("@MyItems, Buff = INCREASE_DAMAGE, Grade = 1");
            if (stripped.contains("跳跃") && seenBuffs.add("JUMP")) tags.add("@MyItems, Buff = JUMP, Grade = 1");
            if (stripped.contains("回复") && seenBuffs.add("REGENERATION")) tags.add("@MyItems, Buff = REGENERATION, Grade = 1");
            if (stripped.contains("抗性") && seenBuffs.add("DAMAGE_RESISTANCE")) tags.add("@MyItems, Buff = DAMAGE_RESISTANCE, Grade = 1");
            if (stripped.contains("幸运") && seenBuffs.add("LUCK")) tags.add("@MyItems, Buff = LUCK, Grade = 1");
        }
    }

    /**
     * Keyword fallback with fixed values. Each condition is independent, so one line can yield
     * several tags: "免疫火焰" adds both the FLAME ability and the FIRE_RESISTANCE buff. Matching is
     * case-sensitive, so only lower-case "critical" is found, and single-character keywords such
     * as 雷 or 毒 match anywhere in the line.
     */
    private void analyzeLineByKeywords(String line, boolean isWeapon, List<String> tags,
            Set<String> seenStats, Set<String> seenBuffs, Set<String> seenAbilities) {
        // Stats
        if ((line.contains("暴击") || line.contains("critical")) && seenStats.add("CRITICAL_CHANCE")) {
            // The ternary mixes double and int, so the default prints as 15.0, not 15. A
            // critical-chance line also adds a fixed critical damage of 2.0 if that stat is not
            // yet present.
            double val = MyItemsConfigLoader.extractNumber(line);
            tags.add("@MyItems, LoreStats = CRITICAL_CHANCE, Value = " + (val > 0 ? val : 15));
            if (seenStats.add("CRITICAL_DAMAGE")) tags.add("@MyItems, LoreStats = CRITICAL_DAMAGE, Value = 2.0");
        }
        // Defense is never inferred from keywords on a weapon.
        if ((line.contains("防御") || line.contains("装甲")) && !isWeapon && seenStats.add("DEFENSE")) {
            double val = MyItemsConfigLoader.extractNumber(line);
            tags.add("@MyItems, LoreStats = DEFENSE, Value = " + (val > 0 ? val : 10));
        }
        if ((line.contains("生命") || line.contains("血量")) && seenStats.add("HEALTH")) {
            double val = MyItemsConfigLoader.extractNumber(line);
            tags.add("@MyItems, LoreStats = HEALTH, Value = " + (val > 0 ? val : 10));
        }
        if (line.contains("闪避") && seenStats.add("DODGE_RATE")) {
            double val = MyItemsConfigLoader.extractNumber(line);
            tags.add("@MyItems, LoreStats = DODGE_RATE, Value = " + (val > 0 ? val : 10));
        }
        if (line.contains("格挡") && seenStats.add("BLOCK_RATE")) {
            double val = MyItemsConfigLoader.extractNumber(line);
            tags.add("@MyItems, LoreStats = BLOCK_RATE, Value = " + (val > 0 ? val : 10));
        }
        if (line.contains("命中") && seenStats.add("HIT_RATE")) {
            double val = MyItemsConfigLoader.extractNumber(line);
            tags.add("@MyItems, LoreStats = HIT_RATE, Value = " + (val > 0 ? val : 5));
        }

        // Abilities
        if (line.contains("吸血") && seenAbilities.add("VAMPIRISM")) {
            tags.add("@MyItems, Ability = VAMPIRISM, Grade = 5, Chance = 25.0");
        }
        if ((line.contains("雷") || line.contains("闪电")) && seenAbilities.add("LIGHTNING")) {
            tags.add("@MyItems, Ability = LIGHTNING, Grade = 5, Chance = 20.0");
        }
        if ((line.contains("火焰") || line.contains("燃烧")) && seenAbilities.add("FLAME")) {
            tags.add("@MyItems, Ability = FLAME, Grade = 3, Chance = 30.0");
        }
        if (line.contains("毒") && seenAbilities.add("POISON")) {
            tags.add("@MyItems, Ability = POISON, Grade = 3, Chance = 25.0");
        }
        if (line.contains("凋零") && seenAbilities.add("WITHER")) {
            tags.add("@MyItems, Ability = WITHER, Grade = 3, Chance = 20.0");
        }
        if (line.contains("击退") && seenAbilities.add("AIR_SHOCK")) {
            tags.add("@MyItems, Ability = AIR_SHOCK, Grade = 3, Chance = 15.0");
        }

        // Buffs from keywords
        if (line.contains("夜视") && seenBuffs.add("NIGHT_VISION")) tags.add("@MyItems, Buff = NIGHT_VISION, Grade = 1");
        if (line.contains("水下呼吸") && seenBuffs.add("WATER_BREATHING")) tags.add("@MyItems, Buff = WATER_BREATHING, Grade = 1");
        if ((line.contains("免疫火焰") || line.contains("抗火")) && seenBuffs.add("FIRE_RESISTANCE")) tags.add("@MyItems, Buff = FIRE_RESISTANCE, Grade = 1");
        if (line.contains("急迫") && seenBuffs.add("FAST_DIGGING")) tags.add("@MyItems, Buff = FAST_DIGGING, Grade = 1");
        if (line.contains("隐身") && seenBuffs.add("INVISIBILITY")) tags.add("@MyItems, Buff = INVISIBILITY, Grade = 1");
    }

    /**
     * Checked in order, and the first match wins; GOLDEN names match GOLD. Armor without a listed
     * material, such as TURTLE_HELMET, gets 0, which the caller turns into no DEFENSE tag.
     */
    private double getBaseDefense(String typeStr) {
        if (typeStr.contains("NETHERITE")) return 12.0;
        if (typeStr.contains("DIAMOND")) return 8.0;
        if (typeStr.contains("IRON") || typeStr.contains("CHAINMAIL")) return 5.0;
        if (typeStr.contains("GOLD")) return 4.0;
        if (typeStr.contains("LEATHER")) return 2.0;
        if (typeStr.contains("SHIELD")) return 6.0;
        return 0;
    }

    /**
     * Same first-match order. A weapon with no listed material, such as BOW or TRIDENT, falls back
     * to 5.0, and WOODEN names match WOOD for 3.0.
     */
    private double getBaseDamage(String typeStr) {
        if (typeStr.contains("NETHERITE")) return 20.0;
        if (typeStr.contains("DIAMOND")) return 15.0;
        if (typeStr.contains("IRON")) return 10.0;
        if (typeStr.contains("GOLD")) return 8.0;
        if (typeStr.contains("STONE")) return 5.0;
        if (typeStr.contains("WOOD")) return 3.0;
        return 5.0;
    }

    // ==================== Custom Format ====================

    private int importCustomFormat(ConfigurationSection rootSection, ImportType type,
                                    boolean overwrite, String fileName, CommandSender sender, boolean silent) {
        // Reads only the direct children of "items". An item's own type defaults to "all", and it
        // is imported when the filter is ALL, when its type equals the filter name in any case, or
        // when its type is "all". So an entry without a type passes every filter, while a type
        // "armor" entry fails WEAPON. Items that fail to parse are neither counted nor reported
        // here.
        int count = 0;
        Set<String> keys = rootSection.getKeys(false);

        for (String key : keys) {
            ConfigurationSection itemSection = rootSection.getConfigurationSection(key);
            if (itemSection == null) continue;

            String itemTypeStr = itemSection.getString("type", "all");
            if (type != ImportType.ALL && !itemTypeStr.equalsIgnoreCase(type.name())
                && !itemTypeStr.equalsIgnoreCase("all")) continue;

            if (importedItems.containsKey(key) && !overwrite) {
                if (!silent) msgMgr.send(sender, "import.already-exists", MessageManager.vars().set("name", key).build());
                continue;
            }

            ImportedItem imported = parseCustomFormat(key, itemSection);
            if (imported != null) {
                // The type is stored as written in the file, not normalized.
                imported.setItemType(itemTypeStr);
                imported.setSourceFile(fileName);
                importedItems.put(key, imported);
                count++;
            }
        }
        return count;
    }

    /**
     * The item's meta gets the translated name, while ImportedItem keeps the raw one: "&6Blade"
     * shows as §6Blade but is stored as "&6Blade". Tag lines built here follow the translated
     * lore. Unlike the raw path, they are neither turned into labels nor cached.
     */
    private ImportedItem parseCustomFormat(String itemKey, ConfigurationSection section) {
        String matStr = section.getString("material", "STONE");
        Material material = resolveMaterial(matStr, itemKey);
        if (material == null) return null;

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;

        String displayName = section.getString("name", itemKey);
        meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', displayName));

        List<String> lore = new ArrayList<>(section.getStringList("lore"));
        for (int i = 0; i < lore.size(); i++) {
            lore.set(i, ChatColor.translateAlternateColorCodes('&', lore.get(i)));
        }

        ConfigurationSection statsSec = section.getConfigurationSection("stats");
        if (statsSec != null) {
            // Each stat key goes through mapStatName, and unknown names and zero values are
            // skipped. Keys that fold into the same stat, such as armor and thorns, each add their
            // own DEFENSE line.
            for (String statKey : statsSec.getKeys(false)) {
                double value = statsSec.getDouble(statKey);
                String statName = mapStatName(statKey);
                if (statName != null && value != 0) {
                    lore.add("@MyItems, LoreStats = " + statName + ", Value = " + value);
                }
            }
        }

        ConfigurationSection effectsSec = section.getConfigurationSection("effects");
        if (effectsSec != null) {
            for (String buffKey : effectsSec.getKeys(false)) {
                // Effect keys become upper-case buff names, with the value as the grade; a
                // non-numeric value reads as 0.
                int grade = effectsSec.getInt(buffKey);
                lore.add("@MyItems, Buff = " + buffKey.toUpperCase() + ", Grade = " + grade);
            }
        }

        ConfigurationSection abilitiesSec = section.getConfigurationSection("abilities");
        if (abilitiesSec != null) {
            for (String abilKey : abilitiesSec.getKeys(false)) {
                ConfigurationSection abilSec = abilitiesSec.getConfigurationSection(abilKey);
                // An ability is either a section with grade (default 1) and chance (default 10.0),
                // or a bare number read as the chance with grade 1.
                if (abilSec != null) {
                    int grade = abilSec.getInt("grade", 1);
                    double chance = abilSec.getDouble("chance", 10.0);
                    lore.add("@MyItems, Ability = " + abilKey.toUpperCase() + ", Grade = " + grade + ", Chance = " + chance);
                } else {
                    double chance = abilitiesSec.getDouble(abilKey, 10.0);
                    lore.add("@MyItems, Ability = " + abilKey.toUpperCase() + ", Grade = 1, Chance = " + chance);
                }
            }
        }

        ConfigurationSection elemSec = section.getConfigurationSection("elements");
        if (elemSec != null) {
            // Element keys keep their written case, unlike buffs and abilities.
            for (String elemKey : elemSec.getKeys(false)) {
                double value = elemSec.getDouble(elemKey);
                lore.add("@MyItems, Element = " + elemKey + ", Value = " + value);
            }
        }

        meta.setLore(lore);
        // Levels come from getInt, so a non-numeric level becomes 0 before applySingleEnchant.
        applyEnchants(meta, section.getConfigurationSection("enchantments"), itemKey);

        if (section.contains("custom-model-data")) {
            meta.setCustomModelData(section.getInt("custom-model-data"));
        }
        if (section.getBoolean("unbreakable")) meta.setUnbreakable(true);

        item.setItemMeta(meta);

        int amount = section.getInt("amount", 1);
        // Amount is clamped to 1..64: 0 gives 1 and 100 gives 64.
        item.setAmount(Math.max(1, Math.min(amount, 64)));

        ImportedItem imported = new ImportedItem(itemKey, item);
        imported.setDisplayName(displayName);
        return imported;
    }

    /**
     * Keys are lower-case and are looked up after lower-casing. Several source names fold into one
     * stat, so their values are added as separate tag lines of the same stat.
     */
    private static final Map<String, String> STAT_NAME_MAP = new HashMap<>();
    static {
        STAT_NAME_MAP.put("damage", "DAMAGE");
        STAT_NAME_MAP.put("armor", "DEFENSE");
        STAT_NAME_MAP.put("health", "HEALTH");
        STAT_NAME_MAP.put("critical_chance", "CRITICAL_CHANCE");
        STAT_NAME_MAP.put("critical_damage", "CRITICAL_DAMAGE");
        STAT_NAME_MAP.put("dodge_rate", "DODGE_RATE");
        STAT_NAME_MAP.put("block_rate", "BLOCK_RATE");
        STAT_NAME_MAP.put("hit_rate", "HIT_RATE");

        // 其他属性名 → 自定义属性
        STAT_NAME_MAP.put("pve_damage", "PVE_DAMAGE");
        STAT_NAME_MAP.put("pvp_damage", "PVP_DAMAGE");
        STAT_NAME_MAP.put("pve_defense", "DEFENSE");
        STAT_NAME_MAP.put("pvp_defense", "DEFENSE");
        STAT_NAME_MAP.put("true_damage", "DAMAGE");
        STAT_NAME_MAP.put("penetration", "DAMAGE");
        STAT_NAME_MAP.put("armor_pen", "DAMAGE");
        STAT_NAME_MAP.put("lifesteal", "HEALTH");
        STAT_NAME_MAP.put("thorns", "DEFENSE");
        STAT_NAME_MAP.put("attack_speed", "HIT_RATE");
        STAT_NAME_MAP.put("movement_speed", "DODGE_RATE");
        STAT_NAME_MAP.put("max_mana", "HEALTH");
        STAT_NAME_MAP.put("mana_regen", "HEALTH");
        STAT_NAME_MAP.put("health_regen", "HEALTH");
        STAT_NAME_MAP.put("exp_bonus", "CRITICAL_CHANCE");
    }

    /**
     * Map lookup comes first, then a fixed list of accepted names. "Health_Regen" gives HEALTH
     * through the map, "durability" gives DURABILITY, and "mana" gives null, so the caller skips
     * it.
     */
    private String mapStatName(String key) {
        String mapped = STAT_NAME_MAP.get(key.toLowerCase());
        if (mapped != null) return mapped;

        // 如果已经是有效属性名，直接返回
        String upper = key.toUpperCase();
        Set<String> valid = Set.of("DAMAGE", "DEFENSE", "HEALTH", "CRITICAL_CHANCE",
            "CRITICAL_DAMAGE", "HIT_RATE", "BLOCK_RATE", "DODGE_RATE", "PVE_DAMAGE",
            "PVP_DAMAGE", "DURABILITY", "LEVEL");
        if (valid.contains(upper)) return upper;

        return null;
    }

    /**
     * Never returns null. Tries the upper-cased name, then the legacy table, then a rewrite of
     * GOLD_ tool and armor names to GOLDEN_ and of SPADE to SHOVEL, so NETHERITE_SPADE becomes
     * NETHERITE_SHOVEL. Anything still unknown is logged and becomes STONE. AIR is refused only by
     * the first step, so "air" still comes back as AIR from the last one.
     */
    private Material resolveMaterial(String name, String itemKey) {
        String upper = name.toUpperCase();

        try {
            Material mat = Material.valueOf(upper);
            if (mat != Material.AIR) return mat;
        } catch (IllegalArgumentException ignored) {}

        String legacy = LEGACY_MAT_MAP.get(upper);
        if (legacy != null) {
            try { return Material.valueOf(legacy); } catch (IllegalArgumentException ignored) {}
        }

        String mapped = upper
            .replace("GOLD_SWORD", "GOLDEN_SWORD")
            .replace("GOLD_AXE", "GOLDEN_AXE")
            .replace("GOLD_PICKAXE", "GOLDEN_PICKAXE")
            .replace("GOLD_SHOVEL", "GOLDEN_SHOVEL")
            .replace("GOLD_HOE", "GOLDEN_HOE")
            .replace("GOLD_HELMET", "GOLDEN_HELMET")
            .replace("GOLD_CHESTPLATE", "GOLDEN_CHESTPLATE")
            .replace("GOLD_LEGGINGS", "GOLDEN_LEGGINGS")
            .replace("GOLD_BOOTS", "GOLDEN_BOOTS")
            .replace("SPADE", "SHOVEL");
        try {
            return Material.valueOf(mapped);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid material for item " + itemKey + ": " + name + " - using STONE as fallback");
            return Material.STONE;
        }
    }

    /**
     * Each key is an enchantment name, and its int value is the level.
     */
    private void applyEnchants(ItemMeta meta, ConfigurationSection enchantsSec, String itemKey) {
        if (enchantsSec == null) return;
        for (String encName : enchantsSec.getKeys(false)) {
            int level = enchantsSec.getInt(encName);
            applySingleEnchant(meta, encName, level, itemKey);
        }
    }

    /**
     * Values arrive as strings from the raw parser. Anything parseInt rejects, such as "3.0",
     * falls back to level 1.
     */
    private void applyEnchantsFromMap(ItemMeta meta, Map<String, Object> enchantsMap, String itemKey) {
        if (enchantsMap == null) return;
        for (Map.Entry<String, Object> e : enchantsMap.entrySet()) {
            int level = 1;
            Object val = e.getValue();
            if (val != null) {
                try { level = Integer.parseInt(val.toString()); } catch (Exception ignored) {}
            }
            applySingleEnchant(meta, e.getKey(), level, itemKey);
        }
    }

    private void applySingleEnchant(ItemMeta meta, String encName, int level, String itemKey) {
        try {
            // Tries the upper-cased legacy name first, then the minecraft namespaced key in lower
            // case. Key.key throws on characters a key may not contain, such as a space, and the
            // catch logs that as invalid. The true flag lets levels above the normal maximum
            // through.
            Enchantment ench = Enchantment.getByName(encName.toUpperCase());
            if (ench == null) {
                Key key = Key.key("minecraft", encName.toLowerCase());
                ench = Registry.ENCHANTMENT.get(key);
            }
            if (ench != null) {
                meta.addEnchant(ench, level, true);
            } else {
                plugin.getLogger().warning("Unknown enchantment for " + itemKey + ": " + encName);
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Invalid enchantment for " + itemKey + ": " + encName);
        }
    }

    /**
     * Reads flags stored under the child named itemKey, either as a string list or, when that list
     * is empty, as the keys of a section. Unknown names are skipped.
     */
    private void applyItemFlags(ItemMeta meta, ConfigurationSection section, String itemKey) {
        List<String> flags = section.getStringList(itemKey);
        if (flags.isEmpty()) {
            ConfigurationSection flagsSec = section.getConfigurationSection(itemKey);
            if (flagsSec != null) {
                flags = new ArrayList<>(flagsSec.getKeys(false));
            }
        }
        for (String flag : flags) {
            try {
                meta.addItemFlags(ItemFlag.valueOf(flag.toUpperCase()));
            } catch (IllegalArgumentException ignored) {}
        }
    }

    @SuppressWarnings("unchecked")
    private void applyItemFlagsFromMap(ItemMeta meta, Object value) {
        if (value == null) return;
        List<String> flags = new ArrayList<>();
        if (value instanceof List) {
            for (Object o : (List<?>) value) if (o != null) flags.add(o.toString());
        } else if (value instanceof Set) {
            for (Object o : (Set<?>) value) if (o != null) flags.add(o.toString());
        } else if (value instanceof Map) {
            flags.addAll(((Map<?, ?>) value).keySet().stream().map(Object::toString).collect(Collectors.toList()));
        } else {
            flags.add(value.toString());
        }
        for (String flag : flags) {
            try { meta.addItemFlags(ItemFlag.valueOf(flag.toUpperCase())); } catch (IllegalArgumentException ignored) {}
        }
    }

    /**
     * Checked by substring, weapons first, and the first match wins. PICKAXE and BOWL are weapons,
     * SHIELD and TURTLE_HELMET are armor, and everything else, such as STONE or
     * LEATHER_HORSE_ARMOR, is buff. The result is lower-case, and the raw path's filter compares
     * it ignoring case.
     */
    private String detectItemType(String materialName) {
        String upper = materialName.toUpperCase();
        if (upper.contains("SWORD") || upper.contains("AXE") || upper.contains("BOW")
            || upper.contains("CROSSBOW") || upper.contains("TRIDENT") || upper.contains("MACE")
            || upper.contains("SHOVEL") || upper.contains("SPADE") || upper.contains("HOE")) {
            return "weapon";
        }
        if (upper.contains("HELMET") || upper.contains("CHESTPLATE") || upper.contains("LEGGINGS")
            || upper.contains("BOOTS") || upper.contains("SHIELD")) {
            return "armor";
        }
        return "buff";
    }

    // ==================== Getters & Operations ====================

    public ImportedItem getItem(String name) { return importedItems.get(name); }
    /**
     * A read-only view, not a copy, so later imports and clearAll show through it.
     */
    public Map<String, ImportedItem> getAllItems() { return Collections.unmodifiableMap(importedItems); }

    /**
     * Hands out a clone, so the stored stack never changes in a player's inventory. addItem
     * returns what did not fit, so true means everything fit. On a partial fit, the part that fit
     * stays in the inventory and false is returned.
     */
    public boolean giveItem(Player player, String name) {
        ImportedItem imported = importedItems.get(name);
        if (imported == null) return false;
        return player.getInventory().addItem(imported.getItem().clone()).isEmpty();
    }

    public void clearAll() { importedItems.clear(); }

    /**
     * Writes the held item to imports/custom.yml under items.<name>, loading the file first so
     * other entries survive. Fields are only ever set, so saving over an existing name leaves keys
     * the new item lacks, such as an old lore, in place. A name with a dot nests one level deeper.
     * listImportFiles finds the file, and importCustomFormat reads its layout.
     */
    public boolean saveItem(Player player, String name) {
        ItemStack hand = player.getEquipment().getItem(EquipmentSlot.HAND);
        if (hand == null || hand.getType() == Material.AIR) return false;

        File outputFile = new File(importsDir, "custom.yml");
        YamlConfiguration config = outputFile.exists()
            ? YamlConfiguration.loadConfiguration(outputFile)
            : new YamlConfiguration();

        ItemMeta meta = hand.getItemMeta();
        String prefix = "items." + name;

        config.set(prefix + ".material", hand.getType().name());
        config.set(prefix + ".amount", hand.getAmount());
        if (meta != null) {
            // The name is saved with its § codes. Reading it back through
            // translateAlternateColorCodes leaves them as they are.
            if (meta.hasDisplayName()) config.set(prefix + ".name", meta.getDisplayName());
            if (meta.hasLore() && meta.getLore() != null) {
                config.set(prefix + ".lore", meta.getLore());
            }
            if (meta.hasEnchants()) {
                for (Map.Entry<Enchantment, Integer> ench : meta.getEnchants().entrySet()) {
                    // Enchantments are saved under the key's value without its namespace, such as
                    // sharpness, which applySingleEnchant can resolve through the registry on
                    // import.
                    config.set(prefix + ".enchantments." + ench.getKey().getKey().value(), ench.getValue());
                }
            }
            if (meta.isUnbreakable()) config.set(prefix + ".unbreakable", true);
            if (meta.hasCustomModelData()) config.set(prefix + ".custom-model-data", meta.getCustomModelData());
        }

        String type = detectItemType(hand.getType().name());
        config.set(prefix + ".type", type);

        try {
            config.save(outputFile);
            plugin.getLogger().info("[FenteDor] Item saved: " + name + " to custom.yml");
            return true;
        } catch (IOException e) {
            plugin.getLogger().warning("[FenteDor] Failed to save item: " + e.getMessage());
            return false;
        }
    }

    // ==================== Inner Classes ====================

    public enum ImportType { WEAPON, ARMOR, BUFF, ABILITY, ALL }

    /**
     * Mutable record of one import. The stack is held by reference, and getItem returns that same
     * instance, so a caller that changes it changes the stored item; giveItem clones instead.
     * itemType defaults to "all" and sourceFile to empty until the import sets them.
     */
    public static class ImportedItem {
        private final String name;
        private final ItemStack item;
        private String displayName;
        private String itemType = "all";
        private String sourceFile = "";

        public ImportedItem(String name, ItemStack item) { this.name = name; this.item = item; }
        public String getName() { return name; }
        public ItemStack getItem() { return item; }
        public String getDisplayName() { return displayName; }
        public void setDisplayName(String d) { this.displayName = d; }
        public String getItemType() { return itemType; }
        public void setItemType(String t) { this.itemType = t; }
        public String getSourceFile() { return sourceFile; }
        public void setSourceFile(String f) { this.sourceFile = f; }
    }

    // ==================== Tag Translation ====================

    /**
     * Translate a @MyItems tag to Chinese display format for lore readability.
     * e.g. "@MyItems, LoreStats = DAMAGE, Value = 55" → "§c❤ 伤害 §f55"
     */
    private String translateTagToChinese(String tag) {
        // Branches are chosen by case-sensitive substring in this order: LoreStats, Buff, Ability,
        // Power, Element. Each part is split on commas and takes the text after its first =.
        // "@MyItems, Buff = SPEED, Grade = 1" gives "§e速度 §fLv.1" when no config label overrides
        // it.
        if (tag == null || !tag.contains("@MyItems")) return tag;
        if (tag.contains("LoreStats")) {
            String stat = "";
            String value = "";
            String[] parts = tag.split(",");
            for (String part : parts) {
                part = part.trim();
                // MinValue and MaxValue combine into a range: "MinValue = 5, MaxValue = 10" gives
                // "5~10".
                if (part.startsWith("LoreStats")) {
                    stat = part.substring(part.indexOf("=") + 1).trim();
                } else if (part.startsWith("Value")) {
                    value = part.substring(part.indexOf("=") + 1).trim();
                } else if (part.startsWith("MinValue")) {
                    value = part.substring(part.indexOf("=") + 1).trim() + "~";
                } else if (part.startsWith("MaxValue")) {
                    value = value + part.substring(part.indexOf("=") + 1).trim();
                }
            }
            return statChinese(stat) + " §f" + value;
        }
        if (tag.contains("Buff")) {
            String buff = "";
            String grade = "";
            String[] parts = tag.split(",");
            for (String part : parts) {
                part = part.trim();
                if (part.startsWith("Buff")) {
                    buff = part.substring(part.indexOf("=") + 1).trim();
                } else if (part.startsWith("Grade")) {
                    grade = part.substring(part.indexOf("=") + 1).trim();
                }
            }
            return buffChinese(buff) + " §fLv." + grade;
        }
        if (tag.contains("Ability")) {
            String abil = "";
            String grade = "";
            String chance = "";
            String[] parts = tag.split(",");
            for (String part : parts) {
                part = part.trim();
                if (part.startsWith("Ability")) {
                    abil = part.substring(part.indexOf("=") + 1).trim();
                } else if (part.startsWith("Grade")) {
                    grade = part.substring(part.indexOf("=") + 1).trim();
                } else if (part.startsWith("Chance")) {
                    chance = part.substring(part.indexOf("=") + 1).trim();
                }
            }
            // For example, "Ability = FLAME, Grade = 3, Chance = 30.0" gives "§c火焰 §fLv.3 30.0%".
            return abilityChinese(abil) + " §fLv." + grade + " " + chance + "%";
        }
        if (tag.contains("Power")) {
            String power = "";
            String click = "";
            String[] parts = tag.split(",");
            for (String part : parts) {
                part = part.trim();
                if (part.startsWith("Power")) {
                    power = part.substring(part.indexOf("=") + 1).trim();
                } else if (part.startsWith("Click")) {
                    click = part.substring(part.indexOf("=") + 1).trim();
                }
            }
            // Power names reuse the ability labels.
            return "§d[技能] " + abilityChinese(power) + " §7(" + click + ")";
        }
        if (tag.contains("Element")) {
            String element = "";
            String value = "";
            String[] parts = tag.split(",");
            for (String part : parts) {
                part = part.trim();
                if (part.startsWith("Element")) {
                    element = part.substring(part.indexOf("=") + 1).trim();
                } else if (part.startsWith("Value")) {
                    value = part.substring(part.indexOf("=") + 1).trim();
                }
            }
            return "§d元素: " + element + " §f" + value;
        }
        // Other tags are shown green, with the leading "@MyItems, " removed.
        return "§a" + tag.replace("@MyItems, ", "");
    }

    /**
     * A config label is used unless it is null or equals §7 plus the upper-cased key, which counts
     * as no label. The fallback keeps the key's own case, so an unknown "speedy" shows as
     * "§7speedy".
     */
    private String statChinese(String key) {
        // Try to get identifier from config first, then fall back to hardcoded
        if (configMgr != null) {
            String ident = configMgr.getStatIdentifier(key);
            if (ident != null && !ident.equals("§7" + key.toUpperCase())) return ident;
        }
        switch (key.toUpperCase()) {
            case "DAMAGE": return "§c❤ 伤害";
            case "DEFENSE": return "§b🛡 防御";
            case "HEALTH": return "§c♥ 生命";
            case "CRITICAL_CHANCE": return "§6✦ 暴击率";
            case "CRITICAL_DAMAGE": return "§6✧ 暴击伤害";
            case "HIT_RATE": return "§e◎ 命中率";
            case "BLOCK_RATE": return "§e◈ 格挡率";
            case "DODGE_RATE": return "§e◇ 闪避率";
            case "PVE_DAMAGE": return "§c⚔ PVE伤害";
            case "PVP_DAMAGE": return "§c⚔ PVP伤害";
            default: return "§7" + key;
        }
    }

    /**
     * Same config-first rule as statChinese, applied to buff names.
     */
    private String buffChinese(String key) {
        if (configMgr != null) {
            String ident = configMgr.getBuffIdentifier(key);
            if (ident != null && !ident.equals("§7" + key.toUpperCase())) return ident;
        }
        switch (key.toUpperCase()) {
            case "SPEED": return "§e速度";
            case "FIRE_RESISTANCE": return "§6抗火";
            case "NIGHT_VISION": return "§6夜视";
            case "WATER_BREATHING": return "§b水下呼吸";
            case "INCREASE_DAMAGE": return "§c力量";
            case "DAMAGE_RESISTANCE": return "§b抗性提升";
            case "REGENERATION": return "§c生命恢复";
            case "FAST_DIGGING": return "§e急迫";
            case "INVISIBILITY": return "§7隐身";
            case "JUMP": return "§e跳跃提升";
            case "LUCK": return "§a幸运";
            case "ABSORPTION": return "§6伤害吸收";
            case "SATURATION": return "§e饱和";
            default: return "§7" + key;
        }
    }

    /**
     * Same config-first rule, applied to abilities and powers. WITHER_SKULL and SHOOT share one
     * label.
     */
    private String abilityChinese(String key) {
        if (configMgr != null) {
            String ident = configMgr.getAbilityIdentifier(key);
            if (ident != null && !ident.equals("§7" + key.toUpperCase())) return ident;
        }
        switch (key.toUpperCase()) {
            case "POISON": return "§a中毒";
            case "WITHER": return "§8凋零";
            case "LIGHTNING": return "§6雷击";
            case "VAMPIRISM": return "§c吸血";
            case "CANNIBALISM": return "§8🦴 食尸";
            case "FREEZE": return "§b❄ 冰封";
            case "ROOTS": return "§2缠绕";
            case "CURSE": return "§8诅咒";
            case "SLOW": return "§7减速";
            case "TIRED": return "§7疲劳";
            case "CONFUSE": return "§5眩晕";
            case "WEAK": return "§7虚弱";
            case "BLIND": return "§0致盲";
            case "HUNGRY": return "§6饥饿";
            case "HARM": return "§c伤害";
            case "LEVITATION": return "§d飘浮";
            case "BAD_LUCK": return "§7厄运";
            case "FLAME": return "§c火焰";
            case "FLAME_WHEEL": return "§6🔥 风火轮";
            case "AIR_SHOCK": return "§b💨 击退";
            case "FROST": return "§b冰冻";
            case "DARK_FLAME": return "§4🔥 暗炎";
            case "DARK_IMPACT": return "§5💫 暗击";
            case "VENOM_SPREAD": return "§2☠ 毒扩散";
            case "VENOM_BLAST": return "§2💥 毒爆";
            case "BUBBLE_DEFLECTOR": return "§b🫧 泡泡迟滞器";
            case "EXPLODE": return "§c爆炸";
            case "BLINK": return "§d✨ 闪现";
            case "FISSURE": return "§e🌋 地裂";
            case "ICE_SPIKES": return "§b🧊 冰刺";
            case "AMATERASU": return "§4🔥 天照";
            case "NERO_BEAM": return "§5💫 尼禄光束";
            case "WITHER_SKULL": return "§f💀 亡灵射击";
            case "SHOOT": return "§f💀 亡灵射击";
            case "SPECIAL": return "§d⚡ 特殊";
            default: return "§7" + key;
        }
    }
}
