// Stand-in for Paper 1.21.1's org.bukkit.command.Command (stubs/): a named command from plugin.yml.
package org.bukkit.command;

public abstract class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
