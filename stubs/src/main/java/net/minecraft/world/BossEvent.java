// Stand-in for the host class net.minecraft.world.BossEvent.
package net.minecraft.world;

import java.util.UUID;

import net.minecraft.network.chat.Component;

/** A boss bar: its id and name. */
public class BossEvent {
    private final UUID id;
    private Component name;

    public BossEvent(UUID id, Component name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public Component getName() {
        return name;
    }

    public void setName(Component name) {
        this.name = name;
    }
}
