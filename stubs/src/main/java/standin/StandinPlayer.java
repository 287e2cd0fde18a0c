// Stand-in (stubs/) for a connected player: name, UUID, op flag, sneaking, a 36-slot inventory; chat, action bars and
// sounds are printed as "[Name] text", "[Name action bar] text" and "[Name sound] NAME".
package standin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;

public class StandinPlayer extends StandinLivingEntity implements Player {
    private boolean op;
    private boolean sneaking;
    private boolean online = true;

    public StandinPlayer(StandinServer server, String name, Location location) {
        super(server, EntityType.PLAYER, name, location);
    }

    @Override public PlayerInventory getInventory() { return equipment; }
    @Override public boolean isOnline() { return online; }
    void setOnline(boolean online) { this.online = online; }
    @Override public boolean isSneaking() { return sneaking; }
    @Override public void setSneaking(boolean sneak) { sneaking = sneak; }
    void setOp(boolean op) { this.op = op; }
    /**
     * Grants every permission to ops and none to others; Paper also grants permissions that
     * default to true.
     */
    @Override public boolean hasPermission(String name) { return op; }

    @Override public void sendMessage(String message) { server.out("[" + getName() + "] " + message); }
    @Override public void sendActionBar(String message) { server.out("[" + getName() + " action bar] " + message); }
    @Override public void sendActionBar(Component message) { sendActionBar(plain(message)); }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Location, volume and pitch are ignored.
        server.out("[" + getName() + " sound] " + sound.name());
    }

    private static String plain(Component component) {
        StringBuilder text = new StringBuilder(component instanceof TextComponent t ? t.content() : "");
        for (Component child : component.children()) text.append(plain(child));
        return text.toString();
    }
}
