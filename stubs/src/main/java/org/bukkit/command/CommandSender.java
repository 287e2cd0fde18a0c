// Stand-in for Paper 1.21.1's org.bukkit.command.CommandSender (stubs/).
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    String getName();
    boolean hasPermission(String name);
}
