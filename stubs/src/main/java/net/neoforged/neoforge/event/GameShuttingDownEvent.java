// Stand-in for the host class net.neoforged.neoforge.event.GameShuttingDownEvent.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

/** Posted on the game bus as the game shuts down. */
public class GameShuttingDownEvent extends Event {
}
