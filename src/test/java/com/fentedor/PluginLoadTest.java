/*
 * Checks plug-in start-up and shutdown on a TestServer. Under the Chinese locale, the plug-in
 * writes the bundled config-zh.yml as its config.yml and answers help in Chinese. Once disabled,
 * its repeating buff task no longer puts back the Speed granted by equipment.
 */
package com.fentedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginLoadTest {

    @TempDir
    Path folder;

    @Test
    void enablesFromItsPluginYmlWritesTheLocaleConfigAndAnswersHelp() throws Exception {
        // Locale.CHINA holds only while the plug-in loads, so the Chinese config and messages must
        // be picked during that load.
        try (TestServer t = TestServer.start(folder, Locale.CHINA, true)) {
            String zh = new String(FenteDor.class.getResourceAsStream("/config-zh.yml").readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(zh, Files.readString(folder.resolve("plugins/FenteDor/config.yml")));
            assertTrue(t.server.getOutput().contains("  FenteDor v1.0.0 插件加载成功"));

            List<String> help = t.run("fentedor help");
            assertEquals("===== FenteDor 帮助 =====", help.get(0));
            // The header and nine more lines.
            assertEquals(10, help.size());
            assertTrue(help.contains("/fentedor give <玩家> <物品> - 给予物品"));
        }
    }

    @Test
    void disablingStopsTheBuffTask() throws Exception {
        try (TestServer t = TestServer.start(folder)) {
            t.run("join Steve op", "fentedor give Steve guard_plate", "equip Steve CHEST 0", "wait 1");
            Player steve = t.player("Steve");
            steve.removePotionEffect(PotionEffectType.SPEED);
            // Within 120 ticks the buff task reapplies the removed Speed, so its period is at most
            // 120 ticks.
            t.run("wait 120");
            assertTrue(steve.hasPotionEffect(PotionEffectType.SPEED), "the buff task puts it back while enabled");

            // After disablePlugin the same removal lasts through 300 ticks, more than twice the
            // 120 that sufficed above, so the task no longer runs.
            t.server.getPluginManager().disablePlugin(t.plugin);
            steve.removePotionEffect(PotionEffectType.SPEED);
            t.run("wait 300");
            assertFalse(steve.hasPotionEffect(PotionEffectType.SPEED));
        }
    }
}
