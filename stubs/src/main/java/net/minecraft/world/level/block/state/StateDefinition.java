// Stand-in for the host class net.minecraft.world.level.block.state.StateDefinition.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.world.level.block.state.properties.Property;

import org.jspecify.annotations.Nullable;

/** Every combination of an owner's property values, each one state object. */
public final class StateDefinition<O, S> {
    private final O owner;
    /**
     * Properties keep the order they were given in here, while the host sorts them by name, which
     * also decides the order of its states.
     */
    private final Map<String, Property<?>> properties = new LinkedHashMap<>();
    private final List<S> states = new ArrayList<>();
    private final Map<Map<Property<?>, Comparable<?>>, S> byValues = new HashMap<>();

    public StateDefinition(O owner, List<Property<?>> props, BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
        this.owner = owner;
        // A repeated name silently replaces the earlier property here, while the host's builder
        // rejects duplicate names and properties with fewer than two values.
        for (Property<?> p : props) properties.put(p.getName(), p);
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> p : props) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : p.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(combo);
                    m.put(p, value);
                    next.add(m);
                }
            }
            combos = next;
        }
        for (Map<Property<?>, Comparable<?>> combo : combos) {
            Map<Property<?>, Comparable<?>> fixed = java.util.Collections.unmodifiableMap(combo);
            S state = factory.apply(owner, fixed);
            states.add(state);
            byValues.put(fixed, state);
        }
    }

    public List<S> getPossibleStates() {
        return states;
    }

    public S any() {
        return states.get(0);
    }

    public Collection<Property<?>> getProperties() {
        return properties.values();
    }

    public @Nullable Property<?> getProperty(String name) {
        return properties.get(name);
    }

    /** The state with exactly these values, or null. */
    public @Nullable S withValues(Map<Property<?>, Comparable<?>> values) {
        return byValues.get(values);
    }
}
