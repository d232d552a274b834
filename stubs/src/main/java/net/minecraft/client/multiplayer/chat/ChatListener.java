// Stand-in for the host class net.minecraft.client.multiplayer.chat.ChatListener.
package net.minecraft.client.multiplayer.chat;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;

/** Shows the chat lines that arrive: in the chat, or as the overlay line above the hotbar. */
public class ChatListener {
    private final Minecraft minecraft;

    public ChatListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void handleSystemMessage(Component message, boolean overlay) {
        if (overlay) minecraft.gui.hud.setOverlayMessage(message, false);
        else minecraft.gui.getChat().addMessage(message);
    }

    public void handleDisguisedChatMessage(Component message, ChatType.Bound type) {
        minecraft.gui.getChat().addMessage(type.decorate(message));
    }
}
