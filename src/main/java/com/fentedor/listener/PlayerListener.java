/*
 * Keeps each player's computed stats and buffs in step with their equipment by reacting to server
 * events. Joining recalculates stats and refreshes buffs at once, and quitting drops the player's
 * stats entry. Changing the held slot or closing an inventory marks the player dirty and schedules
 * one processing pass a tick later. All handlers run at MONITOR priority, after listeners at lower
 * priorities have acted on the event.
 */
package com.fentedor.listener;

import com.fentedor.FenteDor;
import com.fentedor.buff.BuffManager;
import com.fentedor.stats.StatsManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * 玩家事件监听器：装备变化时标记属性待更新，并在下一 tick 统一重算属性与 Buff
 */
public class PlayerListener implements Listener {

    private final StatsManager statsManager;
    private final BuffManager buffManager;

    public PlayerListener(StatsManager statsManager, BuffManager buffManager) {
        this.statsManager = statsManager;
        this.buffManager = buffManager;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Stats are recalculated before buffs are refreshed, the same order the deferred pass in
        // scheduleUpdate uses.
        statsManager.recalculate(player);
        buffManager.refreshBuffs(player);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Only the stats manager is told to forget the player, by unique id.
        statsManager.removePlayer(event.getPlayer().getUniqueId());
    }

    /** 切换手持槽位：事件触发时槽位尚未改变，因此延迟一 tick 再重算 */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHeld(PlayerItemHeldEvent event) {
        scheduleUpdate(event.getPlayer());
    }

    /** 关闭背包：盔甲与副手在背包界面中更换 */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(InventoryCloseEvent event) {
        // The closer is a HumanEntity, so only Player instances are passed on, and the pattern
        // binds the cast variable in one step.
        if (event.getPlayer() instanceof Player player) {
            scheduleUpdate(player);
        }
    }

    /**
     * The player is marked dirty now, and the work waits one tick, the 1L delay. Several events in
     * the same tick each schedule their own task. processPendingUpdates handles whatever is marked
     * at that point, not just this player, before this player's buffs are refreshed. The plugin
     * instance for the scheduler is looked up by the name "FenteDor" on every call.
     */
    private void scheduleUpdate(Player player) {
        statsManager.markDirty(player);
        Bukkit.getScheduler().runTaskLater(Bukkit.getPluginManager().getPlugin("FenteDor"), () -> {
            statsManager.processPendingUpdates();
            buffManager.refreshBuffs(player);
            if (FenteDor.DEBUG) Bukkit.getLogger().info("[FenteDor-DEBUG] Equipment changed: " + player.getName());
        }, 1L);
    }
}
