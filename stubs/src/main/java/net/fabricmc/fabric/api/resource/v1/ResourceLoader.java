// Stand-in for the host class net.fabricmc.fabric.api.resource.v1.ResourceLoader.
package net.fabricmc.fabric.api.resource.v1;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;

/** The reload listeners mods add for one pack type, kept in order for the host to run on a reload. */
public final class ResourceLoader {
    private static final Map<PackType, ResourceLoader> BY_TYPE = new EnumMap<>(PackType.class);

    private final Map<Identifier, PreparableReloadListener> listeners = new LinkedHashMap<>();

    private ResourceLoader() {
    }

    public static synchronized ResourceLoader get(PackType type) {
        return BY_TYPE.computeIfAbsent(type, _ -> new ResourceLoader());
    }

    public synchronized void registerReloadListener(Identifier id, PreparableReloadListener listener) {
        if (listeners.putIfAbsent(id, listener) != null) throw new IllegalArgumentException("Reload listener " + id + " is already registered");
    }

    public synchronized Map<Identifier, PreparableReloadListener> listeners() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(listeners));
    }
}
