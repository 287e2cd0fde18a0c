// Stand-in for Paper 1.21.1's org.bukkit.scheduler.BukkitTask (stubs/).
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();
    boolean isCancelled();
    void cancel();
}
