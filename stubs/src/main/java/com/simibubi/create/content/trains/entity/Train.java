// Stand-in for Create's train (the other mod): its id, name, map colour and carriages.
package com.simibubi.create.content.trains.entity;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;

/** A train as the railway manager keeps it. */
public class Train {
    public final UUID id;
    public Component name;
    public int mapColorIndex;
    public final List<Carriage> carriages;

    public Train(UUID id, Component name, int mapColorIndex, List<Carriage> carriages) {
        this.id = id;
        this.name = name;
        this.mapColorIndex = mapColorIndex;
        this.carriages = List.copyOf(carriages);
    }
}
