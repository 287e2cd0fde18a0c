package com.fentedor.stats;

/**
 * Aggregated stat bonuses for a player, summed across all equipped item slots.
 * This is returned by StatsManager#getStats(Player).
 */
public class PlayerStats {

    // -------------------------------------------------------------------------
    // Offensive stats
    // -------------------------------------------------------------------------

    /** Flat damage bonus. */
    private double damage = 0;

    /** Critical chance as a percentage. */
    private double criticalChance = 0;

    /** Critical damage multiplier (base 2.0 = 2x, modified by crit_damage stat). */
    private double criticalDamage = 2.0;

    /** Hit rate as a percentage (base 100). */
    private double hitRate = 100.0;

    /** Damage bonus vs non-player entities (PvE). */
    private double pveDamage = 0;

    /** Damage bonus vs player entities (PvP). */
    private double pvpDamage = 0;

    // -------------------------------------------------------------------------
    // Defensive / survivability stats
    // -------------------------------------------------------------------------

    /** Defense bonus. */
    private double defense = 0;

    /** Block rate as a percentage. */
    private double blockRate = 0;

    /** Dodge rate as a percentage. */
    private double dodgeRate = 0;

    /** Extra health granted by equipment. */
    private double health = 0;

    // -------------------------------------------------------------------------
    // Getters / accumulators
    // -------------------------------------------------------------------------

    public double getDamage()          { return damage; }
    /**
     * Every add method is additive, so the totals for all slots accumulate until reset() is
     * called.
     */
    public void   addDamage(double v)  { damage += v; }

    public double getDefense()         { return defense; }
    public void   addDefense(double v) { defense += v; }

    public double getCriticalChance()         { return criticalChance; }
    public void   addCriticalChance(double v) { criticalChance += v; }

    public double getCriticalDamage()          { return criticalDamage; }
    /**
     * Non-positive values are ignored, so the multiplier can never be set to zero or below.
     */
    public void   setCriticalDamage(double v)  { if (v > 0) criticalDamage = v; }
    /**
     * This adds to the base of 2.0. For example, a crit damage stat of 0.5 gives a multiplier of
     * 2.5.
     */
    public void   addCriticalDamage(double v)  { criticalDamage += v; }

    public double getHitRate()         { return hitRate; }
    public void   addHitRate(double v) { hitRate += v; }

    public double getBlockRate()         { return blockRate; }
    public void   addBlockRate(double v) { blockRate += v; }

    public double getDodgeRate()         { return dodgeRate; }
    public void   addDodgeRate(double v) { dodgeRate += v; }

    public double getPveDamage()         { return pveDamage; }
    public void   addPveDamage(double v) { pveDamage += v; }

    public double getPvpDamage()         { return pvpDamage; }
    public void   addPvpDamage(double v) { pvpDamage += v; }

    public double getHealth()         { return health; }
    public void   addHealth(double v) { health += v; }

    // -------------------------------------------------------------------------
    // Reset
    // -------------------------------------------------------------------------

    /** Reset all stats to defaults before recalculation. */
    public void reset() {
        // These defaults must match the field initialisers, otherwise a recalculated player would
        // differ from a new one.
        damage = 0;
        defense = 0;
        criticalChance = 0;
        criticalDamage = 2.0;
        // Hit rate starts at 100, so item values raise or lower it from that point.
        hitRate = 100.0;
        blockRate = 0;
        dodgeRate = 0;
        pveDamage = 0;
        pvpDamage = 0;
        health = 0;
    }

    /** Apply a single stat value by its lore key name. */
    public void applyStat(String statKey, double value) {
        // Keys are matched exactly and in upper case. Any unknown key is ignored without an error.
        switch (statKey) {
            case "DAMAGE"           -> addDamage(value);
            case "DEFENSE"          -> addDefense(value);
            case "CRITICAL_CHANCE"  -> addCriticalChance(value);
            case "CRITICAL_DAMAGE"  -> addCriticalDamage(value);
            case "HIT_RATE"         -> addHitRate(value);
            case "BLOCK_RATE"       -> addBlockRate(value);
            case "DODGE_RATE"       -> addDodgeRate(value);
            case "PVE_DAMAGE"       -> addPveDamage(value);
            case "PVP_DAMAGE"       -> addPvpDamage(value);
            case "HEALTH"           -> addHealth(value);
        }
    }

    @Override
    public String toString() {
        // The %% sequences print a literal percent sign. The crit chance and multiplier appear as,
        // for example, "5.0%/2.5x".
        return String.format(
            "PlayerStats[dmg=%.1f def=%.1f crit=%.1f%%/%.1fx hit=%.1f%% block=%.1f%% dodge=%.1f%% pve=%.1f%% pvp=%.1f%% hp=%.1f]",
            damage, defense, criticalChance, criticalDamage,
            hitRate, blockRate, dodgeRate, pveDamage, pvpDamage, health
        );
    }
}
