// Stand-in for Balm's net.blay09.mods.balm.api.event.BalmEvents: listeners by event class, called when one is fired.
package net.blay09.mods.balm.api.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class BalmEvents {
    private final Map<Class<?>, List<Consumer<Object>>> listeners = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> void onEvent(Class<T> type, Consumer<T> listener) {
        listeners.computeIfAbsent(type, _ -> new CopyOnWriteArrayList<>()).add((Consumer<Object>) listener);
    }

    public void fireEvent(Object event) {
        // Only listeners for the event's exact class run, in registration order; listeners for a
        // supertype are never called.
        for (Consumer<Object> listener : listeners.getOrDefault(event.getClass(), List.of())) listener.accept(event);
    }
}
