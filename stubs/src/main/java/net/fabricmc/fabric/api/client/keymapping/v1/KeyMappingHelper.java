// Stand-in for the host class net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;

/** Keeps the key mappings mods add, in order, for the host's options and input. */
public final class KeyMappingHelper {
    private static final List<KeyMapping> ADDED = new ArrayList<>();

    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping key) {
        if (ADDED.contains(key)) throw new IllegalArgumentException("Key mapping registered twice");
        ADDED.add(key);
        return key;
    }

    public static List<KeyMapping> registered() {
        return List.copyOf(ADDED);
    }
}
