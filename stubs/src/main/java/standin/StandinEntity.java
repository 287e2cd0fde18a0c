// Stand-in (stubs/) for a server entity: location, velocity, UUID and fire ticks; projectiles move by their velocity
// each tick. Not Minecraft: no physics, collisions or AI.
package standin;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Egg;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.SmallFireball;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.WitherSkull;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

public class StandinEntity implements Entity {
    protected final StandinServer server;
    private final UUID id = UUID.randomUUID();
    private final EntityType type;
    private final String name;
    protected Location location;
    protected Vector velocity = new Vector(0, 0, 0);
    private int fireTicks;
    private boolean removed;

    public StandinEntity(StandinServer server, EntityType type, String name, Location location) {
        this.server = server;
        this.type = type;
        this.name = name;
        this.location = location.clone();
    }

    /** The entity a World.spawn call asks for by its API type. */
    static StandinEntity create(StandinServer server, Class<?> clazz, Location loc) {
        if (clazz == Arrow.class) return new ArrowImpl(server, loc);
        if (clazz == Snowball.class) return new SnowballImpl(server, loc);
        if (clazz == Egg.class) return new EggImpl(server, loc);
        if (clazz == Fireball.class) return new FireballImpl(server, EntityType.FIREBALL, loc);
        if (clazz == SmallFireball.class) return new SmallFireballImpl(server, loc);
        if (clazz == WitherSkull.class) return new WitherSkullImpl(server, loc);
        // Paper's World.spawn accepts far more entity classes; this stub spawns only these six
        // projectile types.
        throw new IllegalArgumentException("The stand-in cannot spawn " + clazz.getSimpleName());
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    @Override public EntityType getType() { return type; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }

    @Override
    public boolean teleport(Location destination) {
        // Always true here, with no checks or event; Paper's teleport returns false, for example,
        // for a removed entity.
        location = destination.clone();
        return true;
    }

    @Override public Vector getVelocity() { return velocity.clone(); }
    @Override public void setVelocity(Vector v) { velocity = v.clone(); }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        return server.getWorld().getNearbyEntities(location, x, y, z).stream().filter(e -> e != this).toList();
    }

    @Override public int getFireTicks() { return fireTicks; }
    @Override public void setFireTicks(int ticks) { fireTicks = ticks; }
    @Override public boolean isValid() { return !removed && !isDead(); }
    @Override public boolean isDead() { return removed; }

    @Override
    public void remove() {
        removed = true;
        server.getWorld().remove(this);
    }

    /** One server tick. */
    void tick() {
        if (fireTicks > 0) fireTicks--;
    }

    @Override
    public String toString() {
        return type + " " + name;
    }

    static class Thrown extends StandinEntity implements Projectile {
        private ProjectileSource shooter;

        Thrown(StandinServer server, EntityType type, Location loc) {
            super(server, type, type.name(), loc);
        }

        @Override public void setShooter(ProjectileSource source) { shooter = source; }

        @Override
        void tick() {
            super.tick();
            // Projectiles fly straight at constant speed here, with no gravity, drag or collisions
            // as in the game.
            location.add(velocity);
        }
    }

    static final class ArrowImpl extends Thrown implements Arrow {
        ArrowImpl(StandinServer s, Location l) { super(s, EntityType.ARROW, l); }
    }

    static final class SnowballImpl extends Thrown implements Snowball {
        SnowballImpl(StandinServer s, Location l) { super(s, EntityType.SNOWBALL, l); }
    }

    static final class EggImpl extends Thrown implements Egg {
        EggImpl(StandinServer s, Location l) { super(s, EntityType.EGG, l); }
    }

    static class FireballImpl extends Thrown implements Fireball {
        FireballImpl(StandinServer s, EntityType t, Location l) { super(s, t, l); }
    }

    static final class SmallFireballImpl extends FireballImpl implements SmallFireball {
        SmallFireballImpl(StandinServer s, Location l) { super(s, EntityType.SMALL_FIREBALL, l); }
    }

    static final class WitherSkullImpl extends FireballImpl implements WitherSkull {
        private boolean charged;

        WitherSkullImpl(StandinServer s, Location l) { super(s, EntityType.WITHER_SKULL, l); }

        /**
         * Only stored; unlike the game, a charged skull behaves no differently here.
         */
        @Override public void setCharged(boolean charged) { this.charged = charged; }
    }

    static final class LightningImpl extends StandinEntity implements LightningStrike {
        LightningImpl(StandinServer s, Location l) { super(s, EntityType.LIGHTNING_BOLT, "LIGHTNING_BOLT", l); }
    }
}
