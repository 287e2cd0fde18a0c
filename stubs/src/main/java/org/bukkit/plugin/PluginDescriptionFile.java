// Stand-in for Paper 1.21.1's org.bukkit.plugin.PluginDescriptionFile (stubs/): what plugin.yml says.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> yml = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        // Paper throws InvalidDescriptionException when name, main or version is missing, and this
        // stub throws IllegalArgumentException and does not require version.
        if (yml == null || yml.get("name") == null || yml.get("main") == null) {
            throw new IllegalArgumentException("plugin.yml needs name and main");
        }
        this.name = yml.get("name").toString();
        this.main = yml.get("main").toString();
        this.version = String.valueOf(yml.getOrDefault("version", ""));
        if (yml.get("commands") instanceof Map<?, ?> cmds) {
            for (Map.Entry<?, ?> e : cmds.entrySet()) {
                Map<String, Object> props = e.getValue() instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
                commands.put(e.getKey().toString(), props);
            }
        }
    }

    public String getName() { return name; }
    public String getMain() { return main; }
    public String getVersion() { return version; }
    public Map<String, Map<String, Object>> getCommands() { return Collections.unmodifiableMap(commands); }
}
