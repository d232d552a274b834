// Stand-in for Waystones' net.blay09.mods.waystones.api.event.WaystoneRemoveReceivedEvent: the client was told a
// waystone is gone, broken or picked up.
package net.blay09.mods.waystones.api.event;

import java.util.UUID;

public record WaystoneRemoveReceivedEvent(UUID getWaystoneId, boolean wasDestroyed) {
}
