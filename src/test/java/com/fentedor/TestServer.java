/*
 * Builds a server for one test. start copies the /server resource tree into a temporary folder,
 * optionally removes the MyItems configuration, loads FenteDor under a chosen default locale and
 * waits for its async start-up tasks. Tests then feed console lines through run and look up
 * players and mobs by name. close shuts the server down, so callers hold it in try-with-resources.
 */
package com.fentedor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import standin.StandinServer;

/**
 * Test helper: a stand-in server in a temporary folder that holds src/test/resources/server, with FenteDor loaded
 * from its own plugin.yml on the class path, as the stand-in loads a jar from plugins/.
 */
final class TestServer implements AutoCloseable {

    /** Stands for the NewCustomCuiLianPro plug-in, whose PDC stats LoreParser reads. */
    public static class CuiLianPlugin extends JavaPlugin {
    }

    final StandinServer server;
    final FenteDor plugin;

    /** An iron sword with the given display name (none when null) and lore lines. */
    static ItemStack item(String name, String... lore) {
        ItemStack item = new ItemStack(Material.IRON_SWORD);
        ItemMeta meta = item.getItemMeta();
        if (name != null) meta.setDisplayName(name);
        // List.of rejects null elements, so every lore line must be non-null.
        meta.setLore(List.of(lore));
        item.setItemMeta(meta);
        return item;
    }

    private TestServer(StandinServer server, FenteDor plugin) {
        this.server = server;
        this.plugin = plugin;
    }

    static TestServer start(Path folder) throws Exception {
        return start(folder, Locale.ENGLISH, true);
    }

    static TestServer start(Path folder, Locale locale, boolean myItemsConfiguration) throws Exception {
        copy(Path.of(TestServer.class.getResource("/server").toURI()), folder);
        // Removed before the server exists, so the plug-in starts without that configuration.
        if (!myItemsConfiguration) delete(folder.resolve("MyItems/Configuration"));
        StandinServer server = new StandinServer(folder.toFile());
        // Locale.setDefault is global to the JVM, so the old default is saved here and restored in
        // finally, even when loading throws; the chosen locale is in force only while loadPlugin
        // runs.
        Locale before = Locale.getDefault();
        Locale.setDefault(locale);
        try {
            Plugin plugin = server.loadPlugin(new PluginDescriptionFile(FenteDor.class.getResourceAsStream("/plugin.yml")),
                    FenteDor.class.getClassLoader());
            // Waits for tasks the plug-in scheduled asynchronously while enabling, so a test
            // starts from a finished load.
            server.getScheduler().awaitAsyncTasks();
            return new TestServer(server, (FenteDor) plugin);
        } finally {
            Locale.setDefault(before);
        }
    }

    /** Loads the CuiLian stand-in plug-in into a server. */
    static void loadCuiLian(StandinServer server) throws Exception {
        String yml = "name: NewCustomCuiLianPro\nmain: " + CuiLianPlugin.class.getName() + "\nversion: 1\n";
        server.loadPlugin(new PluginDescriptionFile(new ByteArrayInputStream(yml.getBytes(StandardCharsets.UTF_8))),
                TestServer.class.getClassLoader());
    }

    /** Runs console lines and returns what they printed. */
    List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        // Each line's output is appended in order, so several lines give one combined list.
        for (String line : lines) out.addAll(server.run(line));
        return out;
    }

    Player player(String name) {
        // Goes through the static Bukkit accessor rather than this server's field, so it sees
        // whichever server Bukkit currently holds.
        return Bukkit.getPlayer(name);
    }

    LivingEntity mob(String name) {
        // Searches 100 blocks around (0, 64, 0) and returns the first entity with that exact name.
        // If none is found it throws NoSuchElementException, and a duplicate name gives whichever
        // entity the world lists first.
        return (LivingEntity) server.getWorld().getNearbyEntities(new Location(server.getWorld(), 0, 64, 0), 100, 100, 100)
                .stream().filter(e -> e.getName().equals(name)).findFirst().orElseThrow();
    }

    @Override
    public void close() throws Exception {
        server.shutdown();
    }

    static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // Files.walk lists a directory before its contents, so parents exist before their
                // files are copied. The relative path is resolved as a String because
                // resolve(Path) throws ProviderMismatchException for a path from another file
                // system.
                Path target = to.resolve(from.relativize(p).toString());
                // Files.copy without options throws FileAlreadyExistsException, so the target must
                // not already hold these files.
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target);
            }
        }
    }

    private static void delete(Path dir) throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order puts every entry before its parent, since a child's path sorts after
            // its parent's, so each directory is empty when deleted; a missing dir makes
            // Files.walk throw NoSuchFileException.
            for (Path p : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
        }
    }
}
