// Stand-in for the host class net.neoforged.neoforge.client.event.ClientChatReceivedEvent.
package net.neoforged.neoforge.client.event;

import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted on the game bus for a message the client receives; canceling it keeps it out of the chat. */
public abstract class ClientChatReceivedEvent extends Event implements ICancellableEvent {
    private final Component message;

    protected ClientChatReceivedEvent(Component message) {
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }

    /** A game (system) message; overlay is true for the action bar. */
    public static class System extends ClientChatReceivedEvent {
        public System(Component message, boolean overlay) {
            super(message);
        }
    }
}
