// Stand-in for Paper 1.21.1's org.bukkit.command.ConsoleCommandSender (stubs/).
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
