/*
 * Plays the FenteDor plug-in through console lines on a TestServer and checks how equipment sets
 * stats, and how melee hits, elements, abilities, right-click powers and potion buffs then act on
 * players and mobs. Each test starts its own server in a fresh temporary folder. It places items
 * with give, hold and equip, and lets ticks pass with wait. It then reads either the printed lines
 * or the state of an entity.
 */
package com.fentedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Equipment, combat and right-click jobs, played through the stand-in server. */
class PlayJobsTest {

    /**
     * A new empty folder for each test, which TestServer.start needs because its copy does not
     * overwrite files that already exist.
     */
    @TempDir
    Path folder;

    /**
     * Runs fentedor stats afresh on each call; row 1 of its output is Damage and row 2 is Defense.
     */
    private static String stat(TestServer t, String player, int line) {
        return t.run("fentedor stats " + player).get(line);
    }

    /**
     * Counts lines that contain part anywhere, so debug lines with extra text around the phrase
     * still match.
     */
    private static long count(List<String> out, String part) {
        return out.stream().filter(l -> l.contains(part)).count();
    }

    @Test
    void job13_statsFollowEquipmentOnJoinHeldSlotAndInventoryClose() throws Exception {
        try (TestServer t = TestServer.start(folder)) {
            t.run("join Steve op", "fentedor give Steve trial_blade", "fentedor give Steve guard_plate");
            // Giving items leaves the stats alone until something recalculates them, such as the
            // rejoin below.
            assertEquals("Damage: 0.0", stat(t, "Steve", 1));
            t.run("quit Steve", "join Steve op");
            assertEquals("Damage: 10.0", stat(t, "Steve", 1), "recalculated on join");

            // Slot 1 holds the guard_plate rather than the blade, so once the change applies,
            // Damage falls to 0.0.
            t.run("hold Steve 1");
            assertEquals("Damage: 10.0", stat(t, "Steve", 1), "the update waits one tick");
            t.run("wait 1");
            assertEquals("Damage: 0.0", stat(t, "Steve", 1));
            t.run("equip Steve CHEST 1", "wait 1");
            assertEquals("Defense: 20.0", stat(t, "Steve", 2), "recalculated on inventory close");
        }
    }

    @Test
    void slotRulesAndOffhandScaling() throws Exception {
        try (TestServer t = TestServer.start(folder)) {
            t.run("join Steve op", "fentedor give Steve trial_blade", "fentedor give Steve twin_dagger",
                    "fentedor give Steve guard_plate", "fentedor give Steve trial_blade");
            // The blade's 10 damage reads 5.0 in the off hand, so the scale in this configuration
            // works out as 0.5.
            t.run("equip Steve OFF_HAND 0", "wait 1");
            assertEquals("Damage: 5.0", stat(t, "Steve", 1), "off-hand DAMAGE times damage.scale-offhand");
            t.run("equip Steve OFF_HAND 1", "wait 1");
            assertEquals("Damage: 150.0", stat(t, "Steve", 1), "an OffhandDamage above 100 is the damage itself");
            // The spare blade goes on the head and the guard_plate into the held slot, both slots
            // whose stat does not count, so only the off-hand 150 remains.
            t.run("equip Steve HEAD 3", "hold Steve 2", "wait 1");
            List<String> stats = t.run("fentedor stats Steve");
            assertEquals("Damage: 150.0", stats.get(1), "no DAMAGE from the head");
            assertEquals("Defense: 0.0", stats.get(2), "no DEFENSE from the hand");
        }
    }

    @Test
    void job14_meleeDamageUsesTheDefenseFormulaAndPvpBonus() throws Exception {
        try (TestServer t = TestServer.start(folder)) {
            t.run("join Steve op", "join Alex", "fentedor give Steve trial_blade", "fentedor give Alex guard_plate",
                    "hold Steve 0", "equip Alex CHEST 0", "wait 1", "attack Steve Alex");
            // Alex's chestplate gives Defense 20, so the expected hit is 10 / (1 + log10(11)) ×
            // 1.5, about 7.35, which leaves Alex near 12.65.
            double damage = 10 / (1 + Math.log10(1 + 10 * 20 * 0.5 / 10)) * 1.5;
            assertEquals(20 - damage, t.player("Alex").getHealth(), 1e-9);
        }
    }

    @Test
    void meleeBranchesVanillaPveCriticalDodgeBlockAndMiss() throws Exception {
        try (TestServer t = TestServer.start(folder)) {
            // Loaded first so that the PDC stats on the refined sword at the end of this test are
            // read.
            TestServer.loadCuiLian(t.server);
            t.run("join Steve op", "join Alex", "spawn ZOMBIE Zed 0 64 3", "spawn ZOMBIE Zoe 0 64 3",
                    "spawn ZOMBIE Zak 0 64 3");
            t.run("attack Steve Zed");
            assertEquals(19, t.mob("Zed").getHealth(), 1e-9, "no Damage stat: the vanilla hit stays");

            // The blade's 10 becomes 12 against a mob, taking Zed from 19 to 7.
            t.run("fentedor give Steve trial_blade", "hold Steve 0", "wait 1", "attack Steve Zed");
            assertEquals(7, t.mob("Zed").getHealth(), 1e-9, "PvE damage +20%");

            t.run("fentedor give Steve crit_dagger", "hold Steve 1", "wait 1");
            List<String> crit = t.run("attack Steve Zoe");
            assertEquals(10, t.mob("Zoe").getHealth(), 1e-9, "4 x critical damage 2.5");
            assertTrue(crit.containsAll(List.of("[Steve sound] ENTITY_PLAYER_ATTACK_CRIT", "[Steve action bar] CRIT! 4.0")));

            // Alex's boots land in slot 0 and the helmet in slot 1; only the boots are worn at
            // this point.
            t.run("fentedor give Alex dodge_boots", "fentedor give Alex block_helm", "equip Alex FEET 0", "wait 1");
            List<String> dodge = t.run("attack Steve Alex");
            assertEquals(20, t.player("Alex").getHealth(), 1e-9);
            // The exact list also fixes the order: Alex's bar, then Steve's bar, then the sound.
            assertEquals(List.of("[Alex action bar] Alex dodged the attack", "[Steve action bar] Alex dodged the attack",
                    "[Steve sound] ENTITY_PLAYER_ATTACK_NODAMAGE"), dodge);

            // The next hit lands instead of being dodged, and Steve still holds the crit_dagger,
            // so the block works on its critical 10.
            t.run("equip Alex FEET 0", "equip Alex HEAD 1", "wait 1");
            assertTrue(t.run("attack Steve Alex").contains("[Steve sound] ITEM_SHIELD_BLOCK"));
            assertEquals(15, t.player("Alex").getHealth(), 1e-9, "a block halves the critical 10");

            // These stats live only in the PDC, as key=value pairs split by semicolons;
            // hit_rate=-100 makes this swing miss.
            ItemStack refined = new ItemStack(Material.IRON_SWORD);
            ItemMeta meta = refined.getItemMeta();
            meta.getPersistentDataContainer().set(new NamespacedKey("newcustomcuilianpro", "cuilian_stats"),
                    PersistentDataType.STRING, "damage=10;hit_rate=-100");
            refined.setItemMeta(meta);
            t.player("Steve").getInventory().setItem(5, refined);
            t.run("hold Steve 5", "wait 1");
            assertEquals(List.of("[Steve action bar] MISS"), t.run("attack Steve Zak"));
            assertEquals(20, t.mob("Zak").getHealth(), 1e-9);
        }
    }

    @Test
    void job15_elementDamageOnHitWithTheBuiltInElements(@TempDir Path other) throws Exception {
        // Its own folder, started without the MyItems configuration, so the built-in element and
        // ability settings apply.
        try (TestServer t = TestServer.start(other, Locale.ENGLISH, false)) {
            t.run("join Steve op", "spawn ZOMBIE Zed 0 64 3", "fentedor give Steve flame_sword", "hold Steve 0", "wait 1");
            t.run("attack Steve Zed");
            // 20 − 15 − (0.3 + 0.06) leaves 4.64 health, and the fire lasts 60 + 40 = 100 ticks.
            assertEquals(20 - 15 - (3 * 0.1 + 1 * 3 * 2.0 / 100), t.mob("Zed").getHealth(), 1e-9);
            assertEquals(60 + 20 * 2, t.mob("Zed").getFireTicks(), "FLAME from the bundled ability_weapon.yml");
        }
    }

    @Test
    void theMyItemsConfigurationOverridesElementsAndAbilities() throws Exception {
        try (TestServer t = TestServer.start(folder)) {
            t.run("join Steve op", "spawn ZOMBIE Zed 0 64 3", "fentedor give Steve flame_sword", "hold Steve 0", "wait 1");
            t.run("attack Steve Zed");
            // With the MyItems configuration, the factors 0.1 and 2.0 become 0.5 and 10.0, giving
            // 20 − 15 − 1.8 = 3.2, and the fire starts from 40 ticks instead of 60.
            assertEquals(20 - 15 - (3 * 0.5 + 1 * 3 * 10.0 / 100), t.mob("Zed").getHealth(), 1e-9);
            assertEquals(40 + 20 * 2, t.mob("Zed").getFireTicks());
        }
    }

    @Test
    void job16_onHitAbilityFiresOnceThroughTheRecursionGuard() throws Exception {
        try (TestServer t = TestServer.start(folder)) {
            t.run("join Steve op", "spawn ZOMBIE Zed 0 64 3", "fentedor give Steve thunder_blade", "hold Steve 0", "wait 1");
            List<String> out = t.run("attack Steve Zed");
            // One lightning adds 10 × 20 / 100 = 2 to the melee 10, leaving 8; a second strike
            // would add a second ENTITY_BLAZE_SHOOT.
            assertEquals(20 - 10 - 10 * (10 + 5 * 2) / 100.0, t.mob("Zed").getHealth(), 1e-9, "melee 10 and one lightning");
            assertEquals(1, Collections.frequency(out, "[Steve sound] ENTITY_BLAZE_SHOOT"));

            t.player("Steve").getInventory().setItem(1, TestServer.item(null, "@MyItems, LoreStats = DAMAGE, Value = 1",
                    "@MyItems, Ability = FISSURE, Grade = 1, Chance = 100", "@MyItems, Ability = LIGHTNING, Grade = 1, Chance = 100"));
            // Debug is switched on only now, so the count below sees just this attack's lines.
            t.run("spawn ZOMBIE Zak 0 64 3", "hold Steve 1", "wait 1", "fentedor debug on");
            assertEquals(1, count(t.run("attack Steve Zak"), "onHit: Steve hit Zak"),
                    "FISSURE's own on-hit chain leaves the guard in place for the LIGHTNING after it");
        }
    }

    @Test
    void job17_rightClickRunsPowersCommandsAndShotsWithShiftFallbackAndCooldowns() throws Exception {
        try (TestServer t = TestServer.start(folder)) {
            // Zed waits on the Z axis at 24, past the blink's landing point at 18, for the staff's
            // snowball.
            t.run("join Steve op", "spawn ZOMBIE Zed 0 64 24", "fentedor give Steve magic_staff",
                    "fentedor give Steve trial_blade", "equip Steve OFF_HAND 1");
            // A right-click fires an event for each hand; the staff's powers run once.
            List<String> first = t.run("use Steve");
            assertFalse(first.contains("[Steve action bar] Ability on cooldown..."), "the off hand's event runs nothing");
            assertEquals(18, t.player("Steve").getLocation().getZ(), 1e-9, "BLINK: 8 + grade 5 x 2 blocks ahead");
            assertTrue(first.contains("===== Stats of Steve =====") && first.contains("[Steve action bar] Command power executed"));
            // The snowball needs ticks to fly; its 6 damage takes Zed from 20 to 14.
            t.run("wait 5");
            assertEquals(14, t.mob("Zed").getHealth(), 1e-9, "the snowball's 6 damage");

            // One cooldown message for each of the staff's three powers.
            assertEquals(3, Collections.frequency(t.run("use Steve"), "[Steve action bar] Ability on cooldown..."));
            t.run("sneak Steve on");
            assertEquals(3, Collections.frequency(t.run("use Steve"), "[Steve action bar] Ability on cooldown..."),
                    "sneaking falls back to the right-click powers");

            // FISSURE as a right-click power, with LIGHTNING as an on-hit ability, to see whether
            // the ray's hit triggers it.
            t.player("Steve").getInventory().setItem(2, TestServer.item(null, "@MyItems, LoreStats = DAMAGE, Value = 10",
                    "@MyItems, Power = FISSURE, Click = right, Type = SPECIAL", "@MyItems, Ability = LIGHTNING, Grade = 2, Chance = 100"));
            // Zak stands at z 21, one block up, ahead of Steve's post-blink spot at 18.
            t.run("sneak Steve off", "spawn ZOMBIE Zak 0 65 21", "hold Steve 2", "wait 1", "fentedor debug on");
            List<String> fissure = t.run("use Steve");
            assertEquals(1, count(fissure, "FISSURE hit: Zak"));
            assertEquals(0, count(fissure, "Triggering on-hit ability"), "the ray's hit leaves the abilities to its own trigger");
        }
    }

    @Test
    void job18_potionBuffsFromEquipmentAreRefreshedAndCleared() throws Exception {
        try (TestServer t = TestServer.start(folder)) {
            t.run("join Steve op", "fentedor give Steve guard_plate", "equip Steve CHEST 0", "wait 1");
            Player steve = t.player("Steve");
            PotionEffect speed = steve.getActivePotionEffects().iterator().next();
            assertEquals(PotionEffectType.SPEED, speed.getType());
            assertEquals(0, speed.getAmplifier());
            // 300 ticks is more than twice the 140-tick effect, so Speed survives only by being
            // reapplied.
            t.run("wait 300");
            assertTrue(steve.hasPotionEffect(PotionEffectType.SPEED), "outlives its 140 ticks by being refreshed");
            // Holding slot 1 first makes slot 0, where the chestplate goes, a slot that is not
            // held.
            t.run("hold Steve 1", "equip Steve CHEST 0", "wait 1");
            assertFalse(steve.hasPotionEffect(PotionEffectType.SPEED), "taken off into a slot that is not held");
        }
    }
}
