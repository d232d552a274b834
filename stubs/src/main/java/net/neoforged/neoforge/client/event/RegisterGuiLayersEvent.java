// Stand-in for the host class net.neoforged.neoforge.client.event.RegisterGuiLayersEvent.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.gui.GuiLayer;

/** Posted on the mod bus to collect the HUD layers, kept in drawing order (first beneath all). */
public class RegisterGuiLayersEvent extends Event {
    private final LinkedList<Map.Entry<Identifier, GuiLayer>> layers = new LinkedList<>();

    public void registerBelowAll(Identifier id, GuiLayer layer) {
        check(id);
        layers.addFirst(Map.entry(id, layer));
    }

    public void registerAboveAll(Identifier id, GuiLayer layer) {
        check(id);
        layers.addLast(Map.entry(id, layer));
    }

    public List<Map.Entry<Identifier, GuiLayer>> layers() {
        return new ArrayList<>(layers);
    }

    private void check(Identifier id) {
        for (var e : layers) if (e.getKey().equals(id)) throw new IllegalArgumentException("GUI layer " + id + " is already registered");
    }
}
