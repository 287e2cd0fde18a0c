/*
 * Runs the plugin's /fentedor subcommands end to end on a test server built in a temporary folder.
 * Each test checks the printed lines, the files written and the plugin state changed. Servers are
 * opened in try-with-resources, so they shut down even when an assertion fails. run takes command
 * lines and returns their output. Several tests edit config.yml or messages.yml on disk and then
 * reload to show the change is picked up. Tests that depend on async work wait for the async
 * scheduler before reading output.
 */
package com.fentedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.fentedor.update.UpdateChecker;
import com.sun.net.httpserver.HttpServer;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /fentedor jobs, each typed as a server owner or player would, in the stand-in server. */
class CommandJobsTest {

    @TempDir
    Path folder;

    /**
     * The plugin's data folder inside the temporary folder, where its config, messages and saved
     * imports are written.
     */
    private Path data() {
        return folder.resolve("plugins/FenteDor");
    }

    /**
     * Reads the display name of the main-hand item, so the caller must have given the player an
     * item first.
     */
    private static String held(TestServer t, String player) {
        ItemStack item = t.player(player).getEquipment().getItem(EquipmentSlot.HAND);
        return item.getItemMeta().getDisplayName();
    }

    @Test
    void job01_enableSavesDefaultsImportsItemsAndChecksForUpdates() throws Exception {
        // The server is created before the try so t is still in scope after closing, for the
        // disabled-message check at the end.
        TestServer t = TestServer.start(folder);
        try (t) {
            String en = new String(FenteDor.class.getResourceAsStream("/config-en.yml").readAllBytes(), StandardCharsets.UTF_8);
            // The saved config.yml must equal the bundled English default byte for byte, matching
            // the "en" language reported at start-up.
            assertEquals(en, Files.readString(data().resolve("config.yml")));
            for (String file : List.of("messages.yml", "sounds.yml", "ability_weapon.yml")) {
                assertTrue(Files.exists(data().resolve(file)), file);
            }
            assertTrue(t.server.getOutput().contains("  语言: en | 物品: 10 个"));
            t.server.getScheduler().awaitAsyncTasks();
            // The start-up update check is expected to fail exactly once in this setup, so its
            // warning appears a single time.
            assertEquals(1, t.server.getOutput().stream().filter(l -> l.contains("Update check failed")).count());
        }
        // This is checked only after close, because the disable message is written during
        // shutdown.
        assertTrue(t.server.getOutput().contains("[INFO] [FenteDor] FenteDor disabled."));
    }

    @Test
    void job02_reloadReimportsItemsReloadsMessagesAndRecalculatesStats() throws Exception {
        try (TestServer t = TestServer.start(folder)) {
            t.run("join Steve op", "fentedor give Steve trial_blade", "fentedor import weapons.yml");
            // Giving an item into the inventory does not change stats until something triggers a
            // recalculation.
            assertEquals("Damage: 0.0", t.run("fentedor stats Steve").get(1), "giving alone changes no stats");
            Path messages = data().resolve("messages.yml");
            // The message text is edited on disk so the reload output itself proves messages.yml
            // was read again.
            Files.writeString(messages, Files.readString(messages).replace("Configuration reloaded.", "Reloaded!"));

            // The bare command reloads, as the permission check in the help test also shows.
            assertTrue(t.run("fentedor").contains("[FenteDor] Reloaded!"));
            assertEquals("Damage: 10.0", t.run("fentedor stats Steve").get(1));
            // After the reload the count is back to 10, so the earlier import of weapons.yml did
            // not survive it.
            assertEquals("===== 已导入物品 (10) =====", t.run("fentedor debug").get(0), "weapons.yml is dropped again");
            assertTrue(t.run("fentedor reload").contains("[FenteDor] Reloaded!"));
        }
    }

    @Test
    void job03_statsOfAPlayerOrPlayerNotFound() throws Exception {
        try (TestServer t = TestServer.start(folder)) {
            // The listener recalculates one tick after a slot change, so "wait 1" lets that
            // deferred pass run before stats are read.
            t.run("join Steve op", "fentedor give Steve crit_dagger", "hold Steve 0", "wait 1");
            List<String> out = t.run("fentedor stats Steve");
            // Eleven lines: the header plus ten stat lines. Critical chance and critical damage
            // sit at indexes 4 and 5.
            assertEquals(11, out.size());
            assertEquals("===== Stats of Steve =====", out.get(0));
            assertEquals("Damage: 4.0", out.get(1));
            assertEquals("Critical chance: 100.0%", out.get(4));
            assertEquals("Critical damage: x2.50", out.get(5));
            assertEquals(List.of("[FenteDor] Player not found: Nobody"), t.run("fentedor stats Nobody"));
        }
    }

    @Test
    void job04_infoShowsVersionSystemsAndMyItemsCounts() throws Exception {
        try (TestServer t = TestServer.start(folder)) {
            Path config = data().resolve("config.yml");
            // The element flag is flipped by text replacement and then reloaded, so info reports
            // the element system as disabled.
            Files.writeString(config, Files.readString(config).replace("element:\n  enabled: true", "element:\n  enabled: false"));
            t.run("fentedor reload");
            List<String> out = t.run("fentedor info");
            assertEquals("[FenteDor] Version: 1.0.0", out.get(0));
            assertEquals("Damage system: enabled", out.get(2));
            assertEquals("Element system: disabled", out.get(5));
            assertTrue(out.contains("[MyItems配置] 已加载"));
            assertTrue(out.contains("  技能: 2 个"));
            assertTrue(out.contains("  品质: 1 个"));
        }
    }

    @Test
    void job05_configListsTheMyItemsConfigurationOrSaysItIsMissing(@TempDir Path other, @TempDir Path third) throws Exception {
        try (TestServer t = TestServer.start(folder)) {
            List<String> out = t.run("fentedor config");
            assertTrue(out.contains("  FLAME | 最大等级:5 | 持续:40+20/级 | 伤害:0.0+0.0%"));
            assertTrue(out.contains("  Fire | &c火焰 | 伤害:0.5+10.0%"));
            assertTrue(out.contains("  \"吸血\" → VAMPIRISM"));
            assertTrue(out.contains("  \"暴击\" → CRITICAL_CHANCE"));
        }
        try (TestServer t = TestServer.start(other, Locale.ENGLISH, false)) {
            assertEquals(List.of("MyItems配置未加载！请确认 MyItems/Configuration 文件夹存在。"), t.run("fentedor config"));
        }
        TestServer.copy(Path.of(TestServer.class.getResource("/server/MyItems/Configuration").toURI()),
                third.resolve("plugins/MyItems/Configuration"));
        try (TestServer t = TestServer.start(third, Locale.ENGLISH, false)) {
            assertTrue(t.run("fentedor config").contains("  FLAME | 最大等级:5 | 持续:40+20/级 | 伤害:0.0+0.0%"),
                    "the MyItems plug-in's own folder, plugins/MyItems/Configuration");
        }
    }

    @Test
    void job06_importBothFormatsWithTypeFilterOverwriteAndErrors() throws Exception {
        try (TestServer t = TestServer.start(folder)) {
            // The file name can omit .yml, and the "armor" type filter leaves 1 of the file's 2
            // items.
            assertEquals(List.of("[FenteDor] Imported 1 items from weapons.yml."), t.run("fentedor import weapons armor"));
            // With overwrite false, the already imported iron_boots is skipped with a message and
            // only the other item is imported.
            assertEquals(List.of("[FenteDor] Item already exists, skipped: iron_boots",
                    "[FenteDor] Imported 1 items from weapons.yml."), t.run("fentedor import weapons.yml all false"));
            // With overwrite true, both items in the file are imported again.
            assertEquals(List.of("[FenteDor] Imported 2 items from weapons.yml."), t.run("fentedor import weapons.yml all true"));
            assertEquals(List.of("[FenteDor] Imported 3 items from item.yml."), t.run("fentedor import item.yml armor true"));
            assertEquals(List.of("[FenteDor] File not found: nothing.yml"), t.run("fentedor import nothing"));
            assertEquals(List.of("[FenteDor] Invalid type: sword"), t.run("fentedor import item.yml sword"));
            Files.writeString(folder.resolve("MyItems/Database/notes.yml"), "title: not items\n");
            // The format error is the second output line, index 1.
            assertEquals("[FenteDor] Invalid file format: 无法识别的文件格式", t.run("fentedor import notes").get(1));

            ItemStack sword = t.plugin.getImportManager().getItem("flame_sword").getItem();
            // Imported lore is rewritten into display text, with no @MyItems tag lines left.
            assertEquals(List.of("§7传说中的剑", "§c❤ 伤害 §f15", "§d元素: Fire §f3", "§c火焰 §fLv.2 100%"),
                    sword.getItemMeta().getLore());
            t.run("join Steve op", "fentedor give Steve flame_sword", "hold Steve 0", "wait 1");
            // Stats still come out at 15, so the parsed data cached at import is used instead of
            // the rewritten lore.
            assertEquals("Damage: 15.0", t.run("fentedor stats Steve").get(1), "the translated lore keeps its cached data");
        }
    }

    @Test
    void plainChineseLoreIsReadByKeywordsWithoutTheMyItemsConfiguration() throws Exception {
        // English locale with false as third argument. The debug output shows the plain Chinese
        // lore being read through keywords.
        try (TestServer t = TestServer.start(folder, Locale.ENGLISH, false)) {
            List<String> blade = t.run("fentedor debug blood_blade");
            assertTrue(blade.containsAll(List.of("  暴击率 = 20.0", "  暴击伤害 = 2.0", "  伤害 = 10.0", "  吸血 Lv.5 25.0%")),
                    blade.toString());
            List<String> plate = t.run("fentedor debug guard_plate");
            assertTrue(plate.containsAll(List.of("  防御 = 20.0", "  速度 Lv.1")), plate.toString());
        }
    }

    @Test
    void job07_listShowsFilesWithItemCountsOrThatThereAreNone() throws Exception {
        try (TestServer t = TestServer.start(folder)) {
            // Files are listed with their item counts. With both Database files deleted, the
            // single "none" message is shown.
            assertEquals(List.of("[FenteDor] Files available to import:", "- weapons.yml (2 items)", "- item.yml (10 items)"),
                    t.run("fentedor list"));
            Files.delete(folder.resolve("MyItems/Database/item.yml"));
            Files.delete(folder.resolve("MyItems/Database/weapons.yml"));
            assertEquals(List.of("[FenteDor] No files to import."), t.run("fentedor list"));
        }
    }

    @Test
    void job08_giveLandsInTheInventoryOrSaysWhyNot() throws Exception {
        try (TestServer t = TestServer.start(folder)) {
            t.run("join Steve op");
            assertEquals(List.of("[FenteDor] Gave 烈焰之剑 to Steve."), t.run("fentedor give Steve flame_sword"));
            assertEquals("§c烈焰之剑", held(t, "Steve"));
            assertEquals(List.of("[FenteDor] Item not found: nothing"), t.run("fentedor give Steve nothing"));
            // The sword holds one slot and the loop gives 35 more plates, 36 in all, so the next
            // give finds no room.
            for (int i = 1; i < 36; i++) t.run("fentedor give Steve guard_plate");
            assertEquals(List.of("[FenteDor] Steve's inventory is full."), t.run("fentedor give Steve guard_plate"));
        }
    }

    @Test
    void job09_debugListsItemsTogglesDebugAndShowsOneItem() throws Exception {
        try (TestServer t = TestServer.start(folder)) {
            List<String> list = t.run("fentedor debug");
            assertEquals("===== 已导入物品 (10) =====", list.get(0));
            assertTrue(list.contains("flame_sword | 类型:weapon | 材料:DIAMOND_SWORD | Lore:4行 | @MyItems:0个 | 来源:item.yml"));

            // Debug mode is the static FenteDor.DEBUG flag, which these commands set and read
            // back.
            assertEquals(List.of("[FenteDor] Debug模式: 已开启"), t.run("fentedor debug on"));
            assertTrue(FenteDor.DEBUG, "debug on turns on the debug logs");
            assertEquals(List.of("[FenteDor] Debug模式: 已关闭"), t.run("fentedor debug toggle"));
            assertFalse(FenteDor.DEBUG);
            // Toggling back on and then forcing off proves "off" works from the on state. It also
            // leaves the static flag false for any test that runs later.
            t.run("fentedor debug toggle");
            t.run("fentedor debug off");
            assertFalse(FenteDor.DEBUG);

            List<String> one = t.run("fentedor debug blood_blade");
            // With the MyItems configuration loaded, blood_blade reads as crit 30 and vampirism
            // 5%, unlike the keyword-only reading of 20 and 25% in the plain-lore test.
            assertTrue(one.contains("  暴击率 = 30.0"));
            assertTrue(one.contains("  吸血 Lv.5 5.0%"));
            assertEquals("未找到导入物品: nothing", t.run("fentedor debug nothing").get(0));
        }
    }

    @Test
    void job10_saveWritesTheHeldItemToCustomYmlForImportAgain() throws Exception {
        try (TestServer t = TestServer.start(folder)) {
            t.run("join Steve op", "fentedor give Steve flame_sword");
            // A save produces three lines: a console log line, a message to the player and a sound
            // played to the player.
            assertEquals(List.of("[INFO] [FenteDor] [FenteDor] Item saved: my_sword to custom.yml",
                    "[Steve] [FenteDor] Item saved as: my_sword", "[Steve sound] ENTITY_EXPERIENCE_ORB_PICKUP"),
                    t.run("as Steve fentedor save my_sword"));
            String saved = Files.readString(data().resolve("imports/custom.yml"));
            // The saved YAML keeps the material and the enchantment level, and the next import can
            // read it back by name.
            assertTrue(saved.contains("material: DIAMOND_SWORD") && saved.contains("sharpness: 5"), saved);
            assertEquals(List.of("[FenteDor] Imported 1 items from custom.yml."), t.run("fentedor import custom"));

            // Slot 1 is empty, so the held-item check fails.
            t.run("hold Steve 1");
            assertEquals(List.of("[Steve] [FenteDor] You are not holding an item."), t.run("as Steve fentedor save x"));
            // From the console, save is refused before any item lookup.
            assertEquals(List.of("Only players can use this command."), t.run("fentedor save x"));
        }
    }

    @Test
    void job11_detailShowsTheHeldItemAndItsParsedData() throws Exception {
        try (TestServer t = TestServer.start(folder)) {
            t.run("join Steve op", "fentedor give Steve magic_staff");
            List<String> out = t.run("as Steve fentedor detail");
            assertTrue(out.contains("[Steve] 材料: GOLDEN_HOE"));
            // Each activatable entry is listed with its click type and cooldown: power, command
            // and projectile.
            assertTrue(out.contains("[Steve]   [right] BLINK Lv.5 CD=30.0s"));
            assertTrue(out.contains("[Steve]   [right] [fentedor stats <player>] CD=30.0s"));
            assertTrue(out.contains("[Steve]   [right] SNOWBALL Dmg=6.0 CD=30.0s"));
            t.run("hold Steve 1");
            assertEquals(List.of("[Steve] 手中没有物品！"), t.run("as Steve fentedor detail"));
        }
    }

    @Test
    void job12_helpForEveryoneOtherSubcommandsForAdminsAndTabCompletion() throws Exception {
        try (TestServer t = TestServer.start(folder)) {
            // Alex joins without op, so help is allowed but admin subcommands are refused.
            t.run("join Alex");
            assertEquals("[Alex] ===== FenteDor Help =====", t.run("as Alex fentedor help").get(0));
            assertEquals(List.of("[Alex] [FenteDor] You do not have permission to do that."), t.run("as Alex fentedor info"));
            assertEquals(List.of("[Alex] [FenteDor] You do not have permission to do that."), t.run("as Alex fentedor"),
                    "the plain command reloads, so it is for admins too");

            assertEquals(List.of("[complete] info, import"), t.run("complete console fentedor i"));
            assertEquals(List.of("[complete] weapons.yml"), t.run("complete console fentedor import w"));
            assertEquals(List.of("[complete] true, false"), t.run("complete console fentedor import item.yml all "));
            assertEquals(List.of("[complete] Alex"), t.run("complete Alex fentedor give A"));
            assertEquals(Set.of("trial_blade", "thunder_blade", "twin_dagger"),
                    Set.of(t.run("complete console fentedor give Alex t").get(0).substring(11).split(", ")));
        }
    }

    @Test
    void job19_updateCheckAgainstThisMachineLogsANewerVersion() throws Exception {
        // Port 0 lets the system pick a free local port. The body's second line, "notes", is never
        // read by the checker.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/version.txt", exchange -> {
            byte[] body = "1.2.0\nnotes".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try (TestServer t = TestServer.start(folder)) {
            new UpdateChecker(t.plugin, "http://127.0.0.1:" + http.getAddress().getPort() + "/version.txt").checkAsync();
            // The check runs on the async scheduler, so the test waits for it before reading the
            // log.
            t.server.getScheduler().awaitAsyncTasks();
            assertTrue(t.server.getOutput().contains(
                    "[INFO] [FenteDor] New version available: 1.2.0 (current: 1.0.0)"));
        } finally {
            // The HTTP server is stopped in finally so its port is freed even when an assertion
            // fails.
            http.stop(0);
        }
    }

    @Test
    void job20_messagesFollowGeneralLanguage() throws Exception {
        try (TestServer t = TestServer.start(folder)) {
            assertEquals(List.of("[FenteDor] Player not found: Nobody"), t.run("fentedor stats Nobody"));
            Path config = data().resolve("config.yml");
            // Switching the language to zh and reloading changes the same error message to its
            // Chinese text.
            Files.writeString(config, Files.readString(config).replace("language: en", "language: zh"));
            t.run("fentedor reload");
            assertEquals(List.of("[FenteDor] 找不到玩家: Nobody"), t.run("fentedor stats Nobody"));
        }
    }
}
