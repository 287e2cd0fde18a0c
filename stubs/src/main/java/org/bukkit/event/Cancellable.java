// Stand-in for Paper 1.21.1's org.bukkit.event.Cancellable (stubs/).
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
