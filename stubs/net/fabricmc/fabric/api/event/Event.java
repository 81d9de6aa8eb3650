// Stand-in for Fabric API's net.fabricmc.fabric.api.event.Event: a list of registered listeners.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        this.listeners.add(listener);
    }

    /** The host calls each listener in turn. */
    public List<T> listeners() {
        return this.listeners;
    }
}
