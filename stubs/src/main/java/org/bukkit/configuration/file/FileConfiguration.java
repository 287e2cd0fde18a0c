// Stand-in for Paper 1.21.1's org.bukkit.configuration.file.FileConfiguration (stubs/): a root section that loads
// from and saves to text.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.MemorySection;

/**
 * Extends MemorySection directly, where Paper's class extends MemoryConfiguration, and its loads
 * throw any Exception where Paper declares InvalidConfigurationException.
 */
public abstract class FileConfiguration extends MemorySection implements Configuration {
    private Configuration defaults;

    @Override public void setDefaults(Configuration defaults) { this.defaults = defaults; }
    @Override public Configuration getDefaults() { return defaults; }

    public abstract String saveToString();

    public abstract void loadFromString(String contents) throws Exception;

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws Exception {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws Exception {
        StringWriter text = new StringWriter();
        reader.transferTo(text);
        loadFromString(text.toString());
    }
}
