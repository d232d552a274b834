// Stand-in for the host class net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

/** Posted on the mod bus to collect the mods' key mappings and their categories. */
public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping.Category> categories = new ArrayList<>();
    private final List<KeyMapping> mappings = new ArrayList<>();

    public void registerCategory(KeyMapping.Category category) {
        if (categories.contains(category)) throw new IllegalArgumentException("Key category registered twice");
        categories.add(category);
    }

    public void register(KeyMapping key) {
        mappings.add(key);
    }

    public List<KeyMapping.Category> categories() {
        return categories;
    }

    public List<KeyMapping> mappings() {
        return mappings;
    }
}
