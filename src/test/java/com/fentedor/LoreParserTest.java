/*
 * Tests LoreParser and ItemData directly, without going through commands. Each test gets its own
 * StandinServer in a temporary folder, created before the test and shut down after it. Together
 * the tests cover the @MyItems tag forms, the display-name cache and its merge with stats stored
 * in the item's persistent data, and click matching with cooldown timing.
 */
package com.fentedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.fentedor.lore.ItemData;
import com.fentedor.lore.LoreParser;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandinServer;

class LoreParserTest {

    @TempDir
    Path folder;

    private StandinServer server;
    private final LoreParser parser = new LoreParser();

    @BeforeEach
    void startServer() {
        // A new server per test means anything loaded into it, such as the plugin loaded by
        // loadCuiLian, affects only that test.
        server = new StandinServer(folder.toFile());
    }

    @AfterEach
    void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    void parsesEveryTagKindOfTheClassComment() {
        // null is passed as the display name, so this parse cannot hit the name cache.
        ItemData data = parser.parse(TestServer.item(null,
                "§7plain line",
                "@MyItems, LoreStats = DAMAGE, Value = 10.0",
                "@MyItems, LoreStats = DAMAGE, Value = 2.5",
                "@MyItems, LoreStats = HIT_RATE, MinValue = 8.0, MaxValue = 12.0",
                "@MyItems, Buff = SPEED, Grade = 2",
                "@MyItems, Ability = FLAME, Grade = 3, Chance = 0.5",
                "@MyItems, Element = Fire, Value = 25.0",
                "@MyItems, Socket = FIRE",
                "@MyItems, Power = BLINK, Click = shift, Type = SPECIAL, Cooldown = 5.0",
                "@MyItems, Power = FISSURE, Click = right, Type = SPECIAL",
                "@MyItems, PowerCommand = say a, b, Click = right, Cooldown = 5.0",
                "@MyItems, PowerShoot = zombie, Click = right, Damage = 8.0, Cooldown = 1.0",
                "@MyItems, OffhandDamage = 5.0"));

        // The two DAMAGE lines, 10.0 and 2.5, are summed to 12.5.
        assertEquals(12.5, data.getAllStats().get("DAMAGE"));
        double hit = data.getAllStats().get("HIT_RATE");
        // The range stat is random, so only its bounds are checked.
        assertTrue(hit >= 8.0 && hit <= 12.0, "range stat " + hit);
        assertEquals(Map.of("SPEED", 2), data.getBuffs());
        assertEquals("FLAME", data.getAbilities().get(0).getType());
        assertEquals(3, data.getAbilities().get(0).getGrade());
        assertEquals(0.5, data.getAbilities().get(0).getChance());
        assertEquals(Map.of("Fire", 25.0), data.getElements());
        assertEquals(2, data.getPowers().size());
        assertEquals("BLINK", data.getPowers().get(0).getType());
        assertEquals("shift", data.getPowers().get(0).getClick());
        assertEquals(5.0, data.getPowers().get(0).getCooldown());
        assertEquals("FISSURE", data.getPowers().get(1).getType());
        // A Power tag with no Cooldown gets 0.0 seconds.
        assertEquals(0.0, data.getPowers().get(1).getCooldown());
        // The PowerCommand value "say a, b" stays one command. The comma inside it does not split
        // it.
        assertEquals(List.of("say a, b"), data.getPowerCommands().get(0).getCommands());
        assertEquals("zombie", data.getPowerShoots().get(0).getProjectileType());
        assertEquals(8.0, data.getPowerShoots().get(0).getDamage());
        assertTrue(data.hasOffhandOverride());
        assertEquals(5.0, data.getOffhandDamage());

        // Lore with no tags gives null, not an empty ItemData.
        assertNull(parser.parse(TestServer.item(null, "no tags here")), "no data at all gives null");
        // A socket alone is enough to make isEmpty false.
        assertFalse(parser.parse(TestServer.item(null, "@MyItems, Socket = FIRE")).isEmpty(), "a socket alone counts as data");
    }

    @Test
    void cachedDataIsFoundByDisplayNameAndMergedWithCuiLianStats() throws Exception {
        ItemData cached = new ItemData();
        cached.addStat("DAMAGE", 10);
        // The cache key is the full display name, colour code included.
        parser.cacheItemData("§c烈焰之剑", cached);

        ItemStack plain = TestServer.item("§c烈焰之剑", "@MyItems, LoreStats = DAMAGE, Value = 99");
        // The cached instance itself is returned and the lore is ignored, so Value = 99 is never
        // read.
        assertSame(cached, parser.parse(plain), "a cache hit returns the cached data, not the lore");

        TestServer.loadCuiLian(server);
        ItemStack refined = TestServer.item("§c烈焰之剑", "洗练 _CL_ 行", "other");
        ItemMeta meta = refined.getItemMeta();
        meta.getPersistentDataContainer().set(new NamespacedKey("newcustomcuilianpro", "cuilian_stats"),
                PersistentDataType.STRING, "damage=5;crit_chance=2;bad");
        refined.setItemMeta(meta);

        ItemData merged = parser.parse(refined);
        // The merge goes into a new object, which is why the cached entry keeps DAMAGE 10.0 below.
        assertNotSame(cached, merged);
        // The cached 10 plus the stored damage 5 gives 15.
        assertEquals(15.0, merged.getAllStats().get("DAMAGE"));
        assertEquals(2.0, merged.getAllStats().get("CRIT_CHANCE"));
        assertEquals(Map.of("DAMAGE", 10.0), cached.getAllStats(), "the cached entry is left alone");
        // Only lines containing _CL_ are removed from the item's lore; "other" stays.
        assertEquals(List.of("other"), refined.getItemMeta().getLore(), "_CL_ lines are removed");
    }

    @Test
    void clickMatchingIgnoresCaseAndCooldownsLastTheirEntrysSeconds() {
        ItemData data = new ItemData();
        data.addPower("BLINK", "right", 5, 30);
        data.addPower("FISSURE", "shift_right", 5, 0);
        data.addPowerCommand(List.of("say", "hi"), "Right", 30);
        data.addPowerShoot("ARROW", "RIGHT", 4, 0);

        assertEquals("BLINK", data.getPowersByClick("RIGHT").get(0).getType());
        // "RIGHT" matches "right" but not "shift_right", because the whole click string is
        // compared.
        assertEquals(1, data.getPowersByClick("RIGHT").size());
        assertEquals("FISSURE", data.getPowersByClick("SHIFT_RIGHT").get(0).getType());
        assertEquals(1, data.getPowerCommandsByClick("RIGHT").size());
        assertEquals(1, data.getPowerShootsByClick("right").size());

        assertFalse(data.isOnCooldown("BLINK"));
        data.startCooldown("BLINK");
        data.startCooldown("FISSURE");
        // The command key is "CMD_" followed by ["say", "hi"] joined with "_".
        data.startCooldown("CMD_say_hi");
        data.startCooldown("SHOOT_ARROW");
        assertTrue(data.isOnCooldown("BLINK"));
        // A 0-second cooldown ends at the current millisecond, and isOnCooldown needs now to be
        // strictly before the end.
        assertFalse(data.isOnCooldown("FISSURE"), "a 0-second cooldown ends at once");
        assertTrue(data.isOnCooldown("CMD_say_hi"));
        assertFalse(data.isOnCooldown("SHOOT_ARROW"));

        ItemData copy = data.copy();
        // Adding a stat to the copy leaves the original's empty stats map untouched.
        copy.addStat("DAMAGE", 1);
        assertTrue(data.getAllStats().isEmpty(), "a copy is independent");
    }
}
