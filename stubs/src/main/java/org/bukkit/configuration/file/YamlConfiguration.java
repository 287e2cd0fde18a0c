// Stand-in for Paper 1.21.1's org.bukkit.configuration.file.YamlConfiguration (stubs/): YAML through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.util.Map;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Drops any comments in the loaded text when saving, unlike Paper 1.21.1, which keeps them.
 */
public class YamlConfiguration extends FileConfiguration {

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setAllowUnicode(true);
        Map<String, Object> data = toMap();
        return data.isEmpty() ? "" : new Yaml(options).dump(data);
    }

    @Override
    public void loadFromString(String contents) {
        map.clear();
        Object data = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        if (data instanceof Map<?, ?> m) {
            for (Map.Entry<?, ?> e : m.entrySet()) set(String.valueOf(e.getKey()), e.getValue());
        } else if (data != null) {
            // Paper throws InvalidConfigurationException here, and this stub throws
            // IllegalArgumentException, which loadConfiguration still catches and logs.
            throw new IllegalArgumentException("Top level is not a map");
        }
    }

    /** A file that can't be read or parsed gives an empty configuration and one logged line, as Paper does. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (java.nio.file.NoSuchFileException ignored) {
            // a missing file is just an empty configuration
        } catch (Exception e) {
            logFailure(file.getName(), e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (Exception e) {
            logFailure("reader", e);
        }
        return config;
    }

    private static void logFailure(String what, Exception e) {
        if (Bukkit.getServer() != null) Bukkit.getLogger().severe("Cannot load " + what + ": " + e);
    }
}
