// Stand-in for Paper 1.21.1's org.bukkit.configuration.Configuration (stubs/): a root section with defaults.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
    void setDefaults(Configuration defaults);
    Configuration getDefaults();
}
