// Stand-in for Paper 1.21.1's org.bukkit.Server (stubs/): the members FenteDor calls; standin.StandinServer implements it.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(String name);
    Player getPlayer(UUID id);
    Entity getEntity(UUID id);
    BukkitScheduler getScheduler();
    PluginManager getPluginManager();
    Logger getLogger();
    ConsoleCommandSender getConsoleSender();
    boolean dispatchCommand(CommandSender sender, String commandLine);
    File getWorldContainer();
    File getPluginsFolder();
}
