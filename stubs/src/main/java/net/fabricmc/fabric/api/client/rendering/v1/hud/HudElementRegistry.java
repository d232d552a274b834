// Stand-in for the host class net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** The HUD layers mods add, in drawing order: first is drawn beneath all, last above all. */
public final class HudElementRegistry {
    private static final LinkedList<Map.Entry<Identifier, HudElement>> ELEMENTS = new LinkedList<>();

    private HudElementRegistry() {
    }

    public static synchronized void addFirst(Identifier id, HudElement element) {
        check(id);
        ELEMENTS.addFirst(Map.entry(id, element));
    }

    public static synchronized void addLast(Identifier id, HudElement element) {
        check(id);
        ELEMENTS.addLast(Map.entry(id, element));
    }

    /** The layers in drawing order. */
    public static synchronized List<Map.Entry<Identifier, HudElement>> elements() {
        return new ArrayList<>(ELEMENTS);
    }

    private static void check(Identifier id) {
        for (var e : ELEMENTS) if (e.getKey().equals(id)) throw new IllegalArgumentException("HUD element " + id + " is already registered");
    }
}
