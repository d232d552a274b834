// Stand-in for the host class net.fabricmc.fabric.api.event.registry.RegistryIdRemapCallback.
package net.fabricmc.fabric.api.event.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.Registry;

/** Fired when a registry's numeric ids are renumbered (for instance to match a server's). */
@FunctionalInterface
public interface RegistryIdRemapCallback<T> {
    void onRemap(RemapState<T> state);

    /** One event per registry. */
    @SuppressWarnings("unchecked")
    static <T> Event<RegistryIdRemapCallback<T>> event(Registry<T> registry) {
        return (Event<RegistryIdRemapCallback<T>>) (Event<?>) Events.BY_REGISTRY.computeIfAbsent(registry,
                _ -> new Event<RegistryIdRemapCallback<Object>>(all -> state -> all.forEach(l -> l.onRemap(state))));
    }

    /** The registry whose ids were renumbered. */
    record RemapState<T>(Registry<T> registry) {
    }

    final class Events {
        private static final Map<Registry<?>, Event<? extends RegistryIdRemapCallback<?>>> BY_REGISTRY = new ConcurrentHashMap<>();

        private Events() {
        }
    }
}
