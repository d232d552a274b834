// Stand-in for the host class net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.Component;

public final class ClientReceiveMessageEvents {
    /** Fired for each game (system) message the client receives; overlay is true for the action bar. */
    public static final Event<Game> GAME =
            new Event<>(all -> (message, overlay) -> all.forEach(l -> l.onReceiveGameMessage(message, overlay)));

    private ClientReceiveMessageEvents() {
    }

    @FunctionalInterface
    public interface Game {
        void onReceiveGameMessage(Component message, boolean overlay);
    }
}
