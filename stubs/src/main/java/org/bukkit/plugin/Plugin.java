// Stand-in for Paper 1.21.1's org.bukkit.plugin.Plugin (stubs/).
package org.bukkit.plugin;

import java.io.File;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

/**
 * Declares a few of Paper's Plugin methods and, unlike Paper, does not extend TabExecutor.
 */
public interface Plugin {
    String getName();
    PluginDescriptionFile getDescription();
    File getDataFolder();
    Logger getLogger();
    Server getServer();
    boolean isEnabled();
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
