/*
 * Loads named sound effects from sounds.yml into a map and plays them either to one player or at a
 * world location. loadSounds copies the bundled sounds.yml into the data folder if it is absent,
 * then reads each top-level key and passes its string to parseSoundEntry. Only entries whose sound
 * name resolves are kept. play and playAt look keys up in that map and do nothing for unknown
 * keys. Calling loadSounds again clears the map and rebuilds it.
 */
package com.fentedor.sound;

import com.fentedor.FenteDor;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Manages custom sound effects loaded from sounds.yml.
 * Each entry is written as "SOUND[:volume[:pitch]]".
 */
public class SoundManager {

    private final JavaPlugin plugin;
    private final Map<String, SoundEntry> sounds = new HashMap<>();

    public SoundManager(JavaPlugin plugin) {
        this.plugin = plugin;
        loadSounds();
    }

    public void loadSounds() {
        sounds.clear();
        File file = new File(plugin.getDataFolder(), "sounds.yml");
        // Passing false means an existing user copy is never overwritten; the bundled file is
        // written only when none exists yet.
        if (!file.exists()) plugin.saveResource("sounds.yml", false);

        FileConfiguration config = YamlConfiguration.loadConfiguration(file);
        InputStream defStream = plugin.getResource("sounds.yml");
        if (defStream != null) {
            config.setDefaults(YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defStream, StandardCharsets.UTF_8)));
        }

        for (String key : config.getKeys(false)) {
            // A missing value yields "", which parseSoundEntry turns into null, so that key is
            // left out of the map.
            String raw = config.getString(key, "");
            SoundEntry entry = parseSoundEntry(raw);
            if (entry != null) sounds.put(key, entry);
        }

        if (FenteDor.DEBUG)
            plugin.getLogger().info("[FenteDor] Loaded " + sounds.size() + " sound effects");
    }

    /**
     * Play a named sound to a player at their location.
     */
    public void play(Player player, String key) {
        SoundEntry entry = sounds.get(key);
        if (entry == null || entry.sound == null) return;
        try {
            // Any exception from playback is swallowed, so a failed sound never interrupts the
            // caller.
            player.playSound(player.getLocation(), entry.sound, entry.volume, entry.pitch);
        } catch (Exception ignored) {}
    }

    /**
     * Play a named sound at a specific location.
     */
    public void playAt(Location loc, String key) {
        SoundEntry entry = sounds.get(key);
        if (entry == null || entry.sound == null || loc == null || loc.getWorld() == null) return;
        try {
            loc.getWorld().playSound(loc, entry.sound, entry.volume, entry.pitch);
        } catch (Exception ignored) {}
    }

    public boolean hasSound(String key) {
        // True only for keys that were loaded with a resolved sound.
        return sounds.containsKey(key) && sounds.get(key).sound != null;
    }

    private SoundEntry parseSoundEntry(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        // Example: "entity_player_levelup:0.5:1.2" gives sound ENTITY_PLAYER_LEVELUP, volume 0.5
        // and pitch 1.2; parts after the third are ignored.
        String[] parts = raw.split(":");
        if (parts.length < 1) return null;
        String soundName = parts[0].trim().toUpperCase();
        Sound sound = null;
        try {
            sound = Sound.valueOf(soundName);
        } catch (IllegalArgumentException e) {
            // An unrecognised name is logged and the whole entry is dropped rather than stored.
            plugin.getLogger().warning("[FenteDor] Unknown sound: " + soundName);
            return null;
        }
        float volume = 1.0f;
        float pitch = 1.0f;
        if (parts.length >= 2) {
            // An unparsable number keeps the 1.0 default, so "X:abc" plays at volume 1.0.
            try { volume = Float.parseFloat(parts[1].trim()); } catch (NumberFormatException ignored) {}
        }
        if (parts.length >= 3) {
            try { pitch  = Float.parseFloat(parts[2].trim()); } catch (NumberFormatException ignored) {}
        }
        return new SoundEntry(sound, volume, pitch);
    }

    private static class SoundEntry {
        final Sound sound;
        final float volume;
        final float pitch;
        SoundEntry(Sound sound, float volume, float pitch) {
            this.sound = sound;
            this.volume = volume;
            this.pitch = pitch;
        }
    }
}
