// Stand-in for Waystones' net.blay09.mods.waystones.api.event.WaystoneUpdateReceivedEvent: the client was sent a
// changed waystone.
package net.blay09.mods.waystones.api.event;

import net.blay09.mods.waystones.api.Waystone;

public record WaystoneUpdateReceivedEvent(Waystone getWaystone) {
}
