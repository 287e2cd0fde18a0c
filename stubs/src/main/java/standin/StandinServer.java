// Stand-in (stubs/) for a Paper server: not Minecraft, only what lets FenteDor run. The working folder is the world
// container and plugins/ the plug-in folder; each jar there is loaded from its plugin.yml and enabled. Every line of
// standard input is a console command or one of the verbs in the README; `stop` or the end of input disables the
// plug-ins and ends the run.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class StandinServer implements Server {
    private final File folder;
    private final File pluginsFolder;
    private final Logger logger = Logger.getAnonymousLogger();
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final StandinScheduler scheduler = new StandinScheduler(this);
    private final StandinPluginManager pluginManager = new StandinPluginManager(this);
    private final StandinWorld world = new StandinWorld(this);
    private final Map<String, StandinPlayer> players = new LinkedHashMap<>();
    private final Map<String, StandinPlayer> known = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override public void sendMessage(String message) { out(message); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String name) { return true; }
    };

    /** A command a plug-in declares in its plugin.yml. */
    private static final class PluginCommand extends Command {
        private final Plugin owner;
        private final String usage;

        PluginCommand(String name, Plugin owner, Object usage) {
            super(name);
            this.owner = owner;
            this.usage = usage == null ? "" : usage.toString();
        }
    }

    public StandinServer(File folder) {
        this.folder = folder.getAbsoluteFile();
        this.pluginsFolder = new File(this.folder, "plugins");
        pluginsFolder.mkdirs();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.SEVERE ? "ERROR" : record.getLevel() == Level.WARNING ? "WARN" : "INFO";
                out("[" + level + "] " + record.getMessage());
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    out(trace.toString().stripTrailing());
                }
            }

            @Override public void flush() {}
            @Override public void close() {}
        });
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        StandinServer server = new StandinServer(new File("."));
        server.logger.info("Stand-in server (not Paper) in " + server.folder);
        server.loadPlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && server.handle(line)) {
            // each line is handled in turn
        }
        server.shutdown();
    }

    /** Loads and enables every jar in plugins/, as Paper does at start. */
    public void loadPlugins() {
        File[] jars = pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) return;
        // Jars load in file-name order; the depend, softdepend and loadbefore entries of
        // plugin.yml are not consulted as Paper does.
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                PluginDescriptionFile description;
                try (JarFile file = new JarFile(jar)) {
                    if (file.getEntry("plugin.yml") == null) throw new IllegalArgumentException("no plugin.yml");
                    description = new PluginDescriptionFile(file.getInputStream(file.getEntry("plugin.yml")));
                }
                loadPlugin(description, new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()));
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Could not load plugins/" + jar.getName(), e);
            }
        }
    }

    /** Creates the plug-in's main class in the given class loader, registers its commands and enables it. */
    public Plugin loadPlugin(PluginDescriptionFile description, ClassLoader loader) throws ReflectiveOperationException {
        logger.info("Loading " + description.getName() + " v" + description.getVersion());
        JavaPlugin plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(pluginsFolder, description.getName()), loader);
        pluginManager.add(plugin);
        description.getCommands().forEach((name, props) ->
                commands.put(name.toLowerCase(), new PluginCommand(name, plugin, props.get("usage"))));
        logger.info("Enabling " + description.getName() + " v" + description.getVersion());
        try {
            // Each plug-in is enabled right after it loads, before the next jar is read; Paper
            // loads every plug-in first and enables them afterwards.
            plugin.setEnabled(true);
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + description.getName(), e);
            pluginManager.disablePlugin(plugin);
        }
        return plugin;
    }

    public void shutdown() throws InterruptedException {
        scheduler.awaitAsyncTasks();
        List<Plugin> all = new ArrayList<>(List.of(pluginManager.getPlugins()));
        Collections.reverse(all);
        for (Plugin plugin : all) {
            logger.info("Disabling " + plugin.getName());
            pluginManager.disablePlugin(plugin);
        }
        logger.info("Stopped");
    }

    /** Prints one line, colour codes stripped, and keeps it for tests. */
    void out(String line) {
        String plain = ChatColor.stripColor(line);
        System.out.println(plain);
        output.add(plain);
    }

    public List<String> getOutput() { return output; }

    /** Handles one console line and returns what it printed. */
    public List<String> run(String line) {
        int from = output.size();
        handle(line);
        synchronized (output) {
            return new ArrayList<>(output.subList(from, output.size()));
        }
    }

    public void tick() {
        scheduler.tick();
        world.tick();
    }

    /** One line of console input; false for `stop`. */
    public boolean handle(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0].toLowerCase()) {
                case "" -> { }
                case "stop" -> { return false; }
                case "join" -> join(w[1], w.length > 2 && w[2].equalsIgnoreCase("op"));
                case "quit" -> quit(player(w[1]));
                case "as" -> dispatchCommand(player(w[1]), rest(line, 2));
                case "complete" -> complete(w[1].equalsIgnoreCase("console") ? console : player(w[1]), rest(line, 2));
                case "spawn" -> spawn(EntityType.valueOf(w[1].toUpperCase()), w[2], new Location(world,
                        Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5])));
                case "hold" -> hold(player(w[1]), Integer.parseInt(w[2]));
                case "equip" -> equip(player(w[1]), EquipmentSlot.valueOf(w[2].toUpperCase()), Integer.parseInt(w[3]));
                case "sneak" -> player(w[1]).setSneaking(w[2].equalsIgnoreCase("on"));
                // Always 1 damage from the attacking player, whatever they hold; in the game the
                // weapon, its enchantments and the attack cooldown set it.
                case "attack" -> living(w[2]).damage(1.0, player(w[1]));
                case "use" -> use(player(w[1]));
                case "wait" -> { for (int i = Integer.parseInt(w[1]); i > 0; i--) tick(); }
                case "show" -> show(entity(w[1]));
                default -> dispatchCommand(console, line.trim());
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            out("Missing arguments: " + line.trim());
        } catch (IllegalArgumentException e) {
            out("Error: " + e.getMessage());
        }
        return true;
    }

    /** The raw text after the first n words, trailing spaces kept (they matter to tab completion). */
    private static String rest(String line, int n) {
        String s = line.stripLeading();
        for (int i = 0; i < n; i++) {
            int space = s.indexOf(' ');
            s = space < 0 ? "" : s.substring(space + 1).stripLeading();
        }
        return s;
    }

    private StandinPlayer player(String name) {
        StandinPlayer p = players.get(name.toLowerCase());
        if (p == null) throw new IllegalArgumentException("No player named " + name);
        return p;
    }

    private Entity entity(String name) {
        if (players.containsKey(name.toLowerCase())) return players.get(name.toLowerCase());
        for (StandinEntity e : world.getEntities()) if (e.getName().equalsIgnoreCase(name)) return e;
        throw new IllegalArgumentException("No entity named " + name);
    }

    private LivingEntity living(String name) {
        if (entity(name) instanceof LivingEntity le) return le;
        throw new IllegalArgumentException(name + " is not alive");
    }

    /** A player who joins again is the same player, with the inventory they left with, as on a real server. */
    private void join(String name, boolean op) {
        if (players.containsKey(name.toLowerCase())) throw new IllegalArgumentException(name + " is already online");
        StandinPlayer p = known.computeIfAbsent(name.toLowerCase(), n -> new StandinPlayer(this, name, new Location(world, 0, 64, 0, 0, 0)));
        p.setOp(op);
        p.setOnline(true);
        players.put(name.toLowerCase(), p);
        world.add(p);
        // Printed before PlayerJoinEvent fires and not taken from it, so a listener cannot change
        // or hide it as Paper's join message allows.
        out(name + " joined the game" + (op ? " (op)" : ""));
        pluginManager.callEvent(new PlayerJoinEvent(p));
    }

    private void quit(StandinPlayer p) {
        pluginManager.callEvent(new PlayerQuitEvent(p));
        players.remove(p.getName().toLowerCase());
        world.remove(p);
        p.setOnline(false);
        // A fixed line: the quit message a listener sets on PlayerQuitEvent in Paper is not used.
        out(p.getName() + " left the game");
    }

    private void spawn(EntityType type, String name, Location location) {
        // Any type becomes a plain living entity with 20 health, even one that is not alive in the
        // game.
        world.add(new StandinLivingEntity(this, type, name, location));
        out("Spawned " + type + " " + name + " at " + location);
    }

    private void hold(StandinPlayer p, int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        pluginManager.callEvent(new PlayerItemHeldEvent(p, p.getInventory().getHeldItemSlot(), slot));
        // Changes the slot even when a listener cancelled PlayerItemHeldEvent; Paper keeps the old
        // slot then.
        p.getInventory().setHeldItemSlot(slot);
    }

    /** Swaps an inventory slot with an equipment slot, as a player does on the inventory screen, then closes it. */
    private void equip(StandinPlayer p, EquipmentSlot slot, int index) {
        ItemStack moved = p.getInventory().getItem(index);
        p.getInventory().setItem(index, p.getInventory().getItem(slot));
        p.getInventory().setItem(slot, moved);
        // Only InventoryCloseEvent fires; the swap raises no InventoryClickEvent, which Paper
        // fires for each click on the inventory screen.
        pluginManager.callEvent(new InventoryCloseEvent(p));
    }

    /** A right-click in the air: one event for the main hand, then one for the off hand when it holds an item. */
    private void use(StandinPlayer p) {
        ItemStack hand = p.getInventory().getItem(EquipmentSlot.HAND);
        // Fires even with an empty main hand, passing a null item; on a real server a right-click
        // in the air with nothing held fires no event.
        pluginManager.callEvent(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, StandinInventory.isEmpty(hand) ? null : hand, EquipmentSlot.HAND));
        ItemStack offHand = p.getInventory().getItem(EquipmentSlot.OFF_HAND);
        if (!StandinInventory.isEmpty(offHand)) {
            pluginManager.callEvent(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, offHand, EquipmentSlot.OFF_HAND));
        }
    }

    private void complete(CommandSender sender, String commandLine) {
        String[] parts = (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase());
        List<String> result = command == null ? null
                : command.owner.onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        // A null result prints as no suggestions; Paper offers online player names when a plug-in
        // returns null.
        out("[complete] " + (result == null ? "" : String.join(", ", result)));
    }

    private void show(Entity e) {
        String name = e.getName();
        if (!(e instanceof LivingEntity le)) {
            out("[show] " + name + ": at " + e.getLocation());
            return;
        }
        out(String.format("[show] %s: health %.1f/%.1f, at %s, fire %d", name, le.getHealth(), le.getMaxHealth(),
                le.getLocation(), le.getFireTicks()));
        out("[show] " + name + " effects: " + le.getActivePotionEffects());
        out("[show] " + name + " equipment: " + Arrays.stream(EquipmentSlot.values())
                .map(s -> s + "=" + describe(le.getEquipment().getItem(s))).collect(Collectors.joining(", ")));
        if (e instanceof Player p) {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < p.getInventory().getSize(); i++) {
                if (p.getInventory().getItem(i) != null) items.add(i + "=" + describe(p.getInventory().getItem(i)));
            }
            out("[show] " + name + " inventory (held " + p.getInventory().getHeldItemSlot() + "): " + String.join(", ", items));
        }
    }

    private static String describe(ItemStack item) {
        if (StandinInventory.isEmpty(item)) return "-";
        String name = item.hasItemMeta() && item.getItemMeta().hasDisplayName() ? item.getItemMeta().getDisplayName() : item.getType().name();
        return name + (item.getAmount() > 1 ? " x" + item.getAmount() : "");
    }

    // ---- Server ----

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        if (!command.owner.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + parts[0] + "' in plugin " + command.owner.getName() + " - plugin is disabled.");
            return true;
        }
        try {
            if (!command.owner.onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length))
                    && !command.usage.isEmpty()) {
                sender.sendMessage(command.usage.replace("<command>", parts[0]));
            }
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin " + command.owner.getName(), e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    @Override public Player getPlayer(String name) { return players.get(name.toLowerCase()); }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Entity getEntity(UUID id) {
        return world.getEntities().stream().filter(e -> e.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override public StandinScheduler getScheduler() { return scheduler; }
    @Override public StandinPluginManager getPluginManager() { return pluginManager; }
    @Override public Logger getLogger() { return logger; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public File getWorldContainer() { return folder; }
    @Override public File getPluginsFolder() { return pluginsFolder; }
    public StandinWorld getWorld() { return world; }
}
