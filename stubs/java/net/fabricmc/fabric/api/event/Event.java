package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in for Fabric API's event: listeners called in the order registered.
 */
public final class Event<T> {

    private final List<T> listeners = new ArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /** The stand-in's own: how the host fires the event. */
    public void forEach(Consumer<T> call) {
        listeners.forEach(call);
    }
}
