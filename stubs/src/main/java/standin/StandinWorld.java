// Stand-in (stubs/) for the one flat world "world": highest block y 64, a list of entities, box queries (a living
// entity stands 1.8 high); sounds are printed, particles and lightning are not drawn (there is no renderer).
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LightningStrike;

public class StandinWorld implements World {
    private final StandinServer server;
    private final List<StandinEntity> entities = new ArrayList<>();

    StandinWorld(StandinServer server) {
        this.server = server;
    }

    @Override public String getName() { return "world"; }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz) {
        StandinEntity entity = StandinEntity.create(server, clazz, location);
        entities.add(entity);
        return clazz.cast(entity);
    }

    void add(StandinEntity entity) { entities.add(entity); }
    void remove(StandinEntity entity) { entities.remove(entity); }
    List<StandinEntity> getEntities() { return new ArrayList<>(entities); }

    @Override
    public Collection<Entity> getNearbyEntities(Location c, double x, double y, double z) {
        List<Entity> found = new ArrayList<>();
        for (StandinEntity e : entities) {
            Location l = e.getLocation();
            double height = e instanceof StandinLivingEntity ? 1.8 : 0;
            // Unlike Bukkit, which tests each entity's bounding box, this stub treats an entity as
            // a point in x and z, with no width.
            if (e.isValid() && Math.abs(l.getX() - c.getX()) <= x && l.getY() <= c.getY() + y
                    && l.getY() + height >= c.getY() - y && Math.abs(l.getZ() - c.getZ()) <= z) {
                found.add(e);
            }
        }
        return found;
    }

    @Override public int getHighestBlockYAt(Location location) { return 64; }

    @Override
    public LightningStrike strikeLightningEffect(Location location) {
        // Unlike Bukkit, which adds the strike to the world as an entity, this stub never adds it
        // to the list, so nearby-entity queries never return it.
        return new StandinEntity.LightningImpl(server, location);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.out("[world sound] " + sound.name());
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double ox, double oy, double oz, double extra) {
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double ox, double oy, double oz, double extra, T data) {
    }

    void tick() {
        for (StandinEntity e : getEntities()) e.tick();
    }
}
