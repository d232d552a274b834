// Stand-in for the host class net.minecraft.client.gui.components.ChatComponent.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** The chat: the messages shown to the player, newest last. */
public class ChatComponent {
    private static final int SHOWN = 10;
    private final List<Component> messages = new ArrayList<>();

    public void addMessage(Component message) {
        messages.add(message);
    }

    public void addClientSystemMessage(Component message) {
        addMessage(message);
    }

    public List<Component> getMessages() {
        return List.copyOf(messages);
    }

    public void clearMessages(boolean clearSentHistory) {
        messages.clear();
    }

    /** Draws the newest messages bottom-up over the hotbar. */
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font) {
        int y = graphics.guiHeight() - 48;
        for (int i = messages.size() - 1; i >= Math.max(0, messages.size() - SHOWN); i--) {
            graphics.text(font, messages.get(i), 2, y, 0xFFFFFFFF, true);
            y -= font.lineHeight;
        }
    }
}
