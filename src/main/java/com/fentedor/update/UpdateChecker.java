/*
 * Fetches a version string from a URL off the main server thread and logs when it differs from the
 * running plugin's version. checkAsync hands check to the Bukkit async scheduler. check reads only
 * the first line, with 5-second connect and read timeouts, trims it and compares it by plain
 * string equality. Every failure ends as one warning.
 */
package com.fentedor.update;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * 更新检查：异步读取 URL 的第一行作为最新版本号，与 plugin.yml 的版本比较
 */
public class UpdateChecker {

    private final JavaPlugin plugin;
    private final String url;

    public UpdateChecker(JavaPlugin plugin, String url) {
        this.plugin = plugin;
        this.url = url;
    }

    public void checkAsync() {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::check);
    }

    private void check() {
        String current = plugin.getDescription().getVersion();
        try {
            URLConnection connection = URI.create(url).toURL().openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            String latest;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                latest = reader.readLine();
            }
            // readLine gives null for an empty body, and throwing sends that case to the same
            // warning as network errors.
            if (latest == null) throw new IllegalStateException("empty response");
            latest = latest.trim();
            // Any different string is reported, older or newer, since there is no ordering: "0.9"
            // against "1.0.0" is logged too.
            if (!latest.equals(current)) {
                plugin.getLogger().info("New version available: " + latest + " (current: " + current + ")");
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Update check failed: " + e);
        }
    }
}
