// Stand-in for Paper 1.21.1's org.bukkit.event.Event (stubs/): the base of all events the stand-in fires.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() {
        return getClass().getSimpleName();
    }
}
