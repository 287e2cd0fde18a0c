/*
 * Replaces a player's melee hit with an amount built from stats: onEntityDamage reads the
 * attacker's stats from StatsManager, and the defender's only when the target is a player, then
 * applies defense, a PvE/PvP bonus and random hit, dodge, critical and block rolls. The result is
 * either written into the event or taken straight off the target's health while the event damage
 * is set to zero. markAbilityDamage lets other code exempt the next hit between one attacker and
 * one target through a shared key set. loadConfig must run before events arrive, because until
 * then enabled is false and the handler returns at once. The message and sound managers are
 * optional; without them, fixed action-bar text is shown and no sound plays.
 */
package com.fentedor.damage;

import com.fentedor.message.MessageManager;
import com.fentedor.sound.SoundManager;
import com.fentedor.stats.PlayerStats;
import com.fentedor.stats.StatsManager;

import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;

/**
 * Replaces melee damage dealt by players with a stat-based value.
 *
 * damage = Player.Damage / (1 + log10(1 + 10 * Target.Defense * Scale Defense Overall / Modus))
 *          * Scale DMG Custom * Scale DMG Overall
 *
 * Then, in order:
 *   PvE Damage (%) / PvP Damage (%) -- bonus depending on the target type
 *   Hit Rate (%) -- a failed roll misses, no damage
 *   Dodge Rate (%) -- the target avoids the hit, no damage
 *   Critical Chance (%) -- multiplies by Critical Damage
 *   Block Rate (%) -- halves the damage
 *   final = max(result, 0.1)
 */
public class DamageHandler implements Listener {

    private final StatsManager statsManager;
    private MessageManager msgMgr;
    private SoundManager soundMgr;
    private final Random random = new Random();
    /**
     * Holds "attackerUUID:targetUUID" keys, added by markAbilityDamage and removed either by the
     * next matching hit or by the scheduled expiry task.
     */
    private final Set<String> abilityDamageKeys = ConcurrentHashMap.newKeySet();

    public void setMessageManager(MessageManager mgr) { this.msgMgr = mgr; }
    public void setSoundManager(SoundManager mgr) { this.soundMgr = mgr; }
    
    // damage settings
    private boolean enabled;
    /**
     * Divisor in the defense term: a larger value weakens defense, since defense is divided by it
     * inside the log. The default is 10.
     */
    private double modusValue;
    private double scaleDamageCustom;
    private double scaleDamageOverall;
    private double scaleDefenseOverall;
    private boolean overrideVanilla;
    private String criticalType;

    public DamageHandler(StatsManager statsManager) {
        this.statsManager = statsManager;
    }

    public void loadConfig(FileConfiguration config) {
        this.enabled = config.getBoolean("damage.enabled", true);
        this.modusValue = config.getDouble("damage.modus-value", 10.0);
        this.scaleDamageCustom = config.getDouble("damage.scale-damage-custom", 1.0);
        this.scaleDamageOverall = config.getDouble("damage.scale-damage-overall", 1.0);
        // Multiplies the target's Defense stat before it enters the formula. The default of 0.5
        // halves defense.
        this.scaleDefenseOverall = config.getDouble("damage.scale-defense-overall", 0.5);
        this.overrideVanilla = config.getBoolean("damage.override-vanilla-damage", true);
        this.criticalType = config.getString("critical.type", "Effect");
    }

    /**
     * Marks the next hit of the attacker on the target as ability damage,
     * so it is left untouched by the stat calculation. The mark expires after 20 ticks.
     */
    public void markAbilityDamage(Player attacker, LivingEntity target) {
        String key = attacker.getUniqueId() + ":" + target.getUniqueId();
        abilityDamageKeys.add(key);
        // Looks up the owning plugin by the name "FenteDor" to schedule removal 20 ticks later, so
        // a mark that no hit consumes does not stay in the set.
        Bukkit.getScheduler().runTaskLater(Bukkit.getPluginManager().getPlugin("FenteDor"), () -> abilityDamageKeys.remove(key), 20L);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        // Stays false until loadConfig runs, so no hit is changed before configuration is loaded.
        if (!enabled) return;
        // Only direct melee counts; projectiles, sweeps and other causes keep vanilla damage.
        if (event.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK) return;
        if (!(event.getDamager() instanceof Player attacker)) return;

        Entity target = event.getEntity();
        if (target == attacker) return;

        // ability damage keeps its own value
        String checkKey = attacker.getUniqueId() + ":" + target.getUniqueId();
        // Set.remove returns true only when the key was present, so each mark exempts exactly one
        // hit and is consumed by it.
        if (abilityDamageKeys.remove(checkKey)) return;

        PlayerStats attackerStats = statsManager.getStats(attacker);
        // An attacker whose Damage stat is zero or less keeps vanilla damage untouched.
        if (attackerStats.getDamage() <= 0) return;

        // target stats (PvP only)
        PlayerStats targetStats = null;
        if (target instanceof Player targetPlayer) {
            targetStats = statsManager.getStats(targetPlayer);
        }

        // 1. defense reduces damage logarithmically, relative to modusValue
        double defense = targetStats != null ? targetStats.getDefense() * scaleDefenseOverall : 0;
        
        // Example: Damage 100, target Defense 20 with scale 0.5 gives defense 10; with modus 10,
        // log10(1 + 10*10/10) = log10(11) ≈ 1.041, so 100 / 2.041 ≈ 49.0. With no defense,
        // log10(1) = 0 and the damage is unchanged.
        double amplifiedDamage = attackerStats.getDamage() / (1 + Math.log10(1 + 10 * defense / modusValue));
        
        amplifiedDamage = (amplifiedDamage * scaleDamageCustom) * scaleDamageOverall;
        
        // 2. PvE/PvP damage%
        double finalDamage;
        if (target instanceof Player) {
            // A bonus of 25 gives ×1.25; a negative bonus lowers the damage, and the 0.1 floor
            // below catches values that fall under it.
            finalDamage = amplifiedDamage * (1 + attackerStats.getPvpDamage() / 100.0);
        } else {
            finalDamage = amplifiedDamage * (1 + attackerStats.getPveDamage() / 100.0);
        }

        // 3. Hit Rate (failed roll -> MISS)
        double hitRate = attackerStats.getHitRate();
        // At 100 or more the hit never misses. Example: Hit Rate 90 misses when the roll in
        // [0,100) exceeds 90, about 10% of hits. Non-living targets miss silently.
        if (hitRate < 100 && random.nextDouble() * 100 > hitRate) {
            event.setDamage(0);
            if (target instanceof LivingEntity le) {
                showMissIndicator(attacker, le);
            }
            return;
        }

        // 4. Dodge Rate (successful roll -> DODGE)
        if (targetStats != null) {
            double dodgeRate = targetStats.getDodgeRate();
            // Only player targets have stats, so mobs never dodge or block.
            if (dodgeRate > 0 && random.nextDouble() * 100 < dodgeRate) {
                event.setDamage(0);
                showDodgeIndicator(attacker, target);
                if (soundMgr != null) soundMgr.play(attacker, "dodge");
                return;
            }
        }

        // 5. Critical Chance (multiplies by Critical Damage)
        boolean isCritical = false;
        double critChance = attackerStats.getCriticalChance();
        if (critChance > 0 && random.nextDouble() * 100 < critChance) {
            isCritical = true;
            // Critical Damage is used as a direct multiplier: 1.5 gives 150% of the damage so far.
            finalDamage = finalDamage * attackerStats.getCriticalDamage();
        }

        // 6. Block Rate (50% damage reduction)
        if (targetStats != null) {
            double blockRate = targetStats.getBlockRate();
            if (blockRate > 0 && random.nextDouble() * 100 < blockRate) {
                // Block is rolled after the critical, so a blocked critical still keeps half of
                // the multiplied damage.
                finalDamage *= 0.5;
                if (soundMgr != null) soundMgr.play(attacker, "block");
            }
        }

        // 7. minimum damage
        finalDamage = Math.max(finalDamage, 0.1);

        // 8. override-vanilla-damage
        if (overrideVanilla) {
            // Zeroing the event and subtracting from health keeps vanilla armor and other
            // event-based reductions from changing the amount. Health is clamped at zero so
            // setHealth never receives a negative value.
            event.setDamage(0); // vanilla damage to 0
            // apply the damage directly to the health
            if (target instanceof LivingEntity le) {
                double newHealth = le.getHealth() - finalDamage;
                if (newHealth <= 0) {
                    le.setHealth(0);
                } else {
                    le.setHealth(newHealth);
                }
            }
        } else {
            // Without the override, the value goes into the event, and vanilla armor and later
            // listeners can still change it.
            event.setDamage(finalDamage);
        }

        // 9. critical-hit feedback
        if (isCritical) {
            showCriticalEffects(attacker, target);
        }
    }

    // === Visual Feedback ===

    private void showCriticalEffects(Player attacker, Entity target) {
        PlayerStats stats = statsManager.getStats(attacker);
        // The action bar shows the attacker's base Damage stat, formatted to one decimal, not the
        // critical amount that was dealt.
        double baseDamage = stats.getDamage();
        
        if (soundMgr != null) soundMgr.play(attacker, "critical-hit");
        
        // criticalType=="Effect" particles
        if ("Effect".equalsIgnoreCase(criticalType)) {
            // Particles are centred one block above the target's feet and appear only when
            // critical.type is "Effect", in any letter case.
            Location loc = target.getLocation().add(0, 1, 0);
            World world = target.getWorld();
            world.spawnParticle(Particle.FLAME, loc, 20, 0.3, 0.5, 0.3, 0.05);
            world.spawnParticle(Particle.CRIT, loc, 15, 0.2, 0.3, 0.2, 0.02);
        }

        // ActionBar
        if (msgMgr != null) {
            Map<String, String> vars = MessageManager.vars()
                    .set("damage", String.format("%.1f", baseDamage)).build();
            msgMgr.sendActionBar(attacker, "combat.critical", vars);
        } else {
            Component msg = Component.text("\u00a76\u00a7lCRIT! \u00a7c\u00a7l" + String.format("%.1f", baseDamage));
            attacker.sendActionBar(msg);
        }
    }

    /** Miss ActionBar */
    private void showMissIndicator(Player attacker, LivingEntity target) {
        if (msgMgr != null) {
            msgMgr.sendActionBar(attacker, "combat.miss");
        } else {
            Component msg = Component.text("\u00a77\u00a7l\u2718 MISS");
            attacker.sendActionBar(msg);
        }
    }

    /** Dodge ActionBar */
    private void showDodgeIndicator(Player attacker, Entity target) {
        // Players are named by their player name and mobs by their entity type constant, such as
        // ZOMBIE.
        String targetName = (target instanceof Player) ? target.getName() : target.getType().name();
        if (msgMgr != null) {
            Map<String, String> vars = MessageManager.vars().set("target", targetName).build();
            // When the target is a player, both the target and the attacker receive the same
            // "combat.dodge" message with the target variable.
            if (target instanceof Player targetPlayer) {
                msgMgr.sendActionBar(targetPlayer, "combat.dodge", vars);
            }
            msgMgr.sendActionBar(attacker, "combat.dodge", vars);
        } else {
            if (target instanceof Player targetPlayer) {
                Component dodgeMsg = Component.text("\u00a7a\u00a7l\u2718 DODGE");
                targetPlayer.sendActionBar(dodgeMsg);
            }
            Component dodgedMsg = Component.text("\u00a77\u00a7l\u2718 DODGED");
            attacker.sendActionBar(dodgedMsg);
        }
    }
}
