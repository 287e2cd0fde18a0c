// Stand-in (stubs/) for a living entity: 20 health, potion effects that count down each tick, equipment; damage()
// fires EntityDamageByEntityEvent and applies the event's final damage unless it is cancelled.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class StandinLivingEntity extends StandinEntity implements LivingEntity {
    private double health = 20;
    private boolean dead;
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    protected final StandinInventory equipment = new StandinInventory();

    public StandinLivingEntity(StandinServer server, EntityType type, String name, Location location) {
        super(server, type, name, location);
    }

    @Override public double getHealth() { return health; }
    /**
     * Fixed at 20 for every type; Paper reads it from the entity's max-health attribute.
     */
    @Override public double getMaxHealth() { return 20; }

    @Override
    public void setHealth(double value) {
        if (value < 0 || value > getMaxHealth()) {
            throw new IllegalArgumentException("Health value (" + value + ") must be between 0 and " + getMaxHealth());
        }
        health = value;
        if (value == 0 && !dead) {
            dead = true;
            server.out(getName() + " died");
            if (!(this instanceof Player)) remove();
        }
    }

    @Override
    public void damage(double amount, Entity source) {
        if (dead) return;
        DamageCause cause = source instanceof Player ? DamageCause.ENTITY_ATTACK : DamageCause.CUSTOM;
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(source, this, cause, amount);
        server.getPluginManager().callEvent(event);
        // Final damage comes off health directly, with none of the armour or post-hit
        // invulnerability ticks that the game applies.
        if (!event.isCancelled() && !dead) setHealth(Math.max(0, health - event.getFinalDamage()));
    }

    @Override public boolean isDead() { return dead || super.isDead(); }
    @Override public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }
    /**
     * Always true; Paper checks for blocks in the way.
     */
    @Override public boolean hasLineOfSight(Entity other) { return true; }
    @Override public EntityEquipment getEquipment() { return equipment; }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    @Override public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    @Override public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }

    @Override
    void tick() {
        super.tick();
        effects.replaceAll((type, effect) -> effect.withDuration(effect.getDuration() - 1));
        effects.values().removeIf(effect -> effect.getDuration() <= 0);
    }
}
