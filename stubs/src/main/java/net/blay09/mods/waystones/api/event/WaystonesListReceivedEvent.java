// Stand-in for Waystones' net.blay09.mods.waystones.api.event.WaystonesListReceivedEvent: the client was sent the
// waystones of a type that the player knows.
package net.blay09.mods.waystones.api.event;

import java.util.List;

import net.blay09.mods.waystones.api.Waystone;
import net.minecraft.resources.Identifier;

public record WaystonesListReceivedEvent(Identifier getWaystoneType, List<Waystone> getWaystones) {
}
