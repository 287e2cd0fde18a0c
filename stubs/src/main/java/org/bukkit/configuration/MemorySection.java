// Stand-in for Paper 1.21.1's org.bukkit.configuration.MemorySection (stubs/): an in-memory section whose missing
// paths and sections fall back to the root's defaults.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String fullPath;

    /** For a root: a Configuration subclass passes itself. */
    protected MemorySection() {
        this.root = (Configuration) this;
        this.fullPath = "";
    }

    protected MemorySection(Configuration root, String fullPath) {
        this.root = root;
        this.fullPath = fullPath;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof MemorySection child) {
                for (String k : child.getKeys(true)) keys.add(e.getKey() + "." + k);
            }
        }
        return keys;
    }

    @Override
    public Object get(String path) {
        Object value = getOwn(path);
        if (value == null && root.getDefaults() != null) {
            value = root.getDefaults().get(fullPath.isEmpty() ? path : fullPath + "." + path);
        }
        return value;
    }

    private Object getOwn(String path) {
        String[] parts = path.split("\\.");
        MemorySection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.map.get(parts[i]) instanceof MemorySection child)) return null;
            section = child;
        }
        return section.map.get(parts[parts.length - 1]);
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        MemorySection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = section.map.get(parts[i]);
            if (!(child instanceof MemorySection)) {
                child = new MemorySection(root, section.childPath(parts[i]));
                section.map.put(parts[i], child);
            }
            section = (MemorySection) child;
        }
        String last = parts[parts.length - 1];
        if (value == null) {
            section.map.remove(last);
        } else if (value instanceof Map<?, ?> m) {
            MemorySection child = new MemorySection(root, section.childPath(last));
            for (Map.Entry<?, ?> e : m.entrySet()) child.set(String.valueOf(e.getKey()), e.getValue());
            section.map.put(last, child);
        } else {
            section.map.put(last, value);
        }
    }

    private String childPath(String key) {
        return fullPath.isEmpty() ? key : fullPath + "." + key;
    }

    @Override public String getString(String path) { return getString(path, null); }
    @Override public int getInt(String path) { return getInt(path, 0); }
    @Override public boolean getBoolean(String path) { return getBoolean(path, false); }
    @Override public double getDouble(String path) { return getDouble(path, 0); }

    @Override
    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof ConfigurationSection ? def : v.toString();
    }

    @Override
    public int getInt(String path, int def) {
        Number n = number(path);
        return n == null ? def : n.intValue();
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public double getDouble(String path, double def) {
        Number n = number(path);
        return n == null ? def : n.doubleValue();
    }

    /** A number, or text that reads as one; otherwise null. */
    private Number number(String path) {
        Object v = get(path);
        if (v instanceof Number n) return n;
        try {
            // Text such as "2.5" is parsed as a number here, unlike Bukkit's MemorySection, whose
            // getInt and getDouble return the default for any value that is not a Number.
            return v instanceof String s ? Double.valueOf(s.trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public List<String> getStringList(String path) {
        if (!(get(path) instanceof List<?> list)) return Collections.emptyList();
        List<String> result = new ArrayList<>();
        for (Object o : list) if (o != null) result.add(o.toString());
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object v = getOwn(path);
        if (v == null && root.getDefaults() != null) {
            // A section found only in the defaults is returned as the defaults' own object, unlike
            // Bukkit, which creates a new empty section at this path instead.
            return root.getDefaults().getConfigurationSection(fullPath.isEmpty() ? path : fullPath + "." + path);
        }
        return v instanceof ConfigurationSection s ? s : null;
    }

    /** Plain nested maps and lists, for writing YAML. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), e.getValue() instanceof MemorySection s ? s.toMap() : e.getValue());
        }
        return out;
    }

    @Override
    public String toString() {
        return "MemorySection[path='" + fullPath + "']";
    }
}
