/*
 * Collects everything parsed from one item's lore: summed stats and elements, buff grades,
 * sockets, passive abilities, three kinds of activatable entries picked by click type, an optional
 * offhand damage value, and per-key cooldown end times. Repeating a stat or element key adds the
 * values, while repeating a buff name keeps the last grade. A cooldown's length is looked up from
 * the matching entry when startCooldown runs, so entries must be added before cooldowns start.
 * copy builds a new instance with separate maps and lists but shares the entry objects, which
 * cannot be changed.
 */
package com.fentedor.lore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * 单个物品解析出的数据（由 LoreParser 构建）
 *
 * <p>属性、Buff、技能、可激活技能、命令技能、远程技能、元素、孔位与副手伤害，
 * 以及可激活技能的冷却状态。</p>
 */
public class ItemData {

    /**
     * LinkedHashMap keeps stats in the order their keys were first added, which is the order any
     * caller iterating getAllStats sees.
     */
    private final Map<String, Double> stats = new LinkedHashMap<>();
    private final Map<String, Integer> buffs = new LinkedHashMap<>();
    private final Map<String, Double> elements = new LinkedHashMap<>();
    private final List<String> sockets = new ArrayList<>();
    private final List<AbilityEntry> abilities = new ArrayList<>();
    private final List<PowerEntry> powers = new ArrayList<>();
    private final List<PowerCommandEntry> powerCommands = new ArrayList<>();
    private final List<PowerShootEntry> powerShoots = new ArrayList<>();
    private double offhandDamage = 0;
    /**
     * The flag records that setOffhandDamage was called, so an explicit 0 can be told apart from
     * the default 0.
     */
    private boolean offhandOverride = false;

    /** 冷却结束时间（毫秒），按 AbilityManager 传入的 key 记录 */
    private final Map<String, Long> cooldownEnds = new HashMap<>();

    // ====== 属性 ======

    /** 同名属性累加：两行 DAMAGE 相加 */
    public void addStat(String key, double value) {
        // merge adds onto an existing value, so DAMAGE 10.0 followed by DAMAGE 2.5 stores 12.5.
        stats.merge(key, value, Double::sum);
    }

    /** 范围随机属性：取 min 与 max 之间的一个值 */
    public void addStatRange(String key, double min, double max) {
        // nextDouble(min, max) gives a value from min up to but not including max. When max is not
        // above min the value is min, so 8..8 gives 8 and 12..8 gives 12.
        double value = max > min ? ThreadLocalRandom.current().nextDouble(min, max) : min;
        addStat(key, value);
    }

    /**
     * The live map is returned, so a caller that changes it changes this item's data.
     */
    public Map<String, Double> getAllStats() { return stats; }

    /** 将另一份数据的属性累加到本数据 */
    public void mergeStats(ItemData other) {
        // Going through addStat means keys present in both are summed. Only stats are merged, not
        // buffs, elements or entries.
        other.stats.forEach(this::addStat);
    }

    // ====== Buff / 元素 / 孔位 ======

    public void addBuff(String name, int grade) { buffs.put(name, grade); }
    /**
     * addBuff uses put, so adding SPEED at grade 1 and then at grade 2 leaves grade 2 and does not
     * sum.
     */
    public Map<String, Integer> getBuffs() { return buffs; }

    /**
     * Elements sum like stats: Fire 10 then Fire 15 gives 25.
     */
    public void addElement(String name, double value) { elements.merge(name, value, Double::sum); }
    public Map<String, Double> getElements() { return elements; }

    /**
     * Within this class, sockets are read only by isEmpty and copy.
     */
    public void addSocket(String name) { sockets.add(name); }

    // ====== 技能 ======

    public void addAbility(String type, int grade, double chance) {
        // Entries are appended in order, and duplicates of the same type are kept as separate
        // entries.
        abilities.add(new AbilityEntry(type, grade, chance));
    }
    public List<AbilityEntry> getAbilities() { return abilities; }

    public void addPower(String type, String click, int grade, double cooldownSeconds) {
        powers.add(new PowerEntry(type, click, grade, cooldownSeconds));
    }
    public List<PowerEntry> getPowers() { return powers; }
    public List<PowerEntry> getPowersByClick(String click) {
        // The whole click string is compared ignoring case, so "RIGHT" matches "right" but not
        // "shift_right". toList returns an unmodifiable list.
        return powers.stream().filter(p -> p.getClick().equalsIgnoreCase(click)).toList();
    }

    public void addPowerCommand(List<String> commands, String click, double cooldown) {
        powerCommands.add(new PowerCommandEntry(commands, click, cooldown));
    }
    public List<PowerCommandEntry> getPowerCommands() { return powerCommands; }
    public List<PowerCommandEntry> getPowerCommandsByClick(String click) {
        // Same case-insensitive whole-string match as getPowersByClick.
        return powerCommands.stream().filter(p -> p.getClick().equalsIgnoreCase(click)).toList();
    }

    public void addPowerShoot(String projectileType, String click, double damage, double cooldown) {
        powerShoots.add(new PowerShootEntry(projectileType, click, damage, cooldown));
    }
    public List<PowerShootEntry> getPowerShoots() { return powerShoots; }
    public List<PowerShootEntry> getPowerShootsByClick(String click) {
        // Same case-insensitive whole-string match as getPowersByClick.
        return powerShoots.stream().filter(p -> p.getClick().equalsIgnoreCase(click)).toList();
    }

    // ====== 副手 ======

    public void setOffhandDamage(double value) {
        // Setting the value always sets the override flag, even when the value is 0.
        this.offhandDamage = value;
        this.offhandOverride = true;
    }
    public boolean hasOffhandOverride() { return offhandOverride; }
    public double getOffhandDamage() { return offhandDamage; }

    // ====== 冷却 ======

    /**
     * 开始冷却：key 为技能类型、"CMD_" + 命令以 _ 连接、或 "SHOOT_" + 投射物类型，
     * 冷却时长取该 key 对应条目的秒数
     */
    public void startCooldown(String key) {
        // The default is 0 seconds, so a key that matches no entry gets a cooldown ending now. All
        // three lists are scanned and a later match overwrites an earlier one. For example,
        // commands ["say", "hi"] with 30 s match the key "CMD_say_hi".
        double seconds = 0;
        for (PowerEntry p : powers) {
            if (p.getType().equals(key)) seconds = p.getCooldown();
        }
        for (PowerCommandEntry c : powerCommands) {
            if (("CMD_" + String.join("_", c.getCommands())).equals(key)) seconds = c.getCooldown();
        }
        for (PowerShootEntry s : powerShoots) {
            if (("SHOOT_" + s.getProjectileType()).equals(key)) seconds = s.getCooldown();
        }
        // Seconds are converted to milliseconds and the fraction is dropped: 2.5 s adds 2500 ms
        // and 0.0015 s adds 1 ms.
        cooldownEnds.put(key, System.currentTimeMillis() + (long) (seconds * 1000));
    }

    public boolean isOnCooldown(String key) {
        Long end = cooldownEnds.get(key);
        // The comparison is strict and unknown keys give false, so a 0-second cooldown is already
        // over once its end time is reached.
        return end != null && System.currentTimeMillis() < end;
    }

    // ====== 其他 ======

    /** 未添加任何数据时为 true */
    public boolean isEmpty() {
        // The offhand damage value and cooldowns are not checked, but the override flag is, so
        // setOffhandDamage(0) alone makes the data non-empty.
        return stats.isEmpty() && buffs.isEmpty() && elements.isEmpty() && sockets.isEmpty()
                && abilities.isEmpty() && powers.isEmpty() && powerCommands.isEmpty()
                && powerShoots.isEmpty() && !offhandOverride;
    }

    /** 独立副本：修改副本不影响原数据 */
    public ItemData copy() {
        // Cooldown end times are copied too, so the copy starts with the same running timers, and
        // later cooldowns in either instance do not touch the other.
        ItemData c = new ItemData();
        c.stats.putAll(stats);
        c.buffs.putAll(buffs);
        c.elements.putAll(elements);
        c.sockets.addAll(sockets);
        c.abilities.addAll(abilities);
        c.powers.addAll(powers);
        c.powerCommands.addAll(powerCommands);
        c.powerShoots.addAll(powerShoots);
        c.offhandDamage = offhandDamage;
        c.offhandOverride = offhandOverride;
        c.cooldownEnds.putAll(cooldownEnds);
        return c;
    }

    // ====== 条目类型（不可变） ======

    public static class AbilityEntry {
        private final String type;
        private final int grade;
        private final double chance;
        public AbilityEntry(String type, int grade, double chance) { this.type = type; this.grade = grade; this.chance = chance; }
        public String getType() { return type; }
        public int getGrade() { return grade; }
        public double getChance() { return chance; }
    }

    public static class PowerEntry {
        private final String type;
        private final String click;
        private final int grade;
        private final double cooldown;
        public PowerEntry(String type, String click, int grade, double cooldown) { this.type = type; this.click = click; this.grade = grade; this.cooldown = cooldown; }
        public String getType() { return type; }
        public String getClick() { return click; }
        public int getGrade() { return grade; }
        public double getCooldown() { return cooldown; }
    }

    public static class PowerCommandEntry {
        private final List<String> commands;
        private final String click;
        private final double cooldown;
        /**
         * List.copyOf stores an unmodifiable copy, so later changes to the caller's list do not
         * reach the entry. It throws on null elements.
         */
        public PowerCommandEntry(List<String> commands, String click, double cooldown) { this.commands = List.copyOf(commands); this.click = click; this.cooldown = cooldown; }
        public List<String> getCommands() { return commands; }
        public String getClick() { return click; }
        public double getCooldown() { return cooldown; }
    }

    public static class PowerShootEntry {
        private final String projectileType;
        private final String click;
        private final double damage;
        private final double cooldown;
        public PowerShootEntry(String projectileType, String click, double damage, double cooldown) { this.projectileType = projectileType; this.click = click; this.damage = damage; this.cooldown = cooldown; }
        public String getProjectileType() { return projectileType; }
        public String getClick() { return click; }
        public double getDamage() { return damage; }
        public double getCooldown() { return cooldown; }
    }
}
