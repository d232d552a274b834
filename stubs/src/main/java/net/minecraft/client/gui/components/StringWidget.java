// Stand-in for the host class net.minecraft.client.gui.components.StringWidget.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** One line of text; it takes no input. */
public class StringWidget extends AbstractWidget {
    private final Font font;
    private int color = 0xFFFFFFFF;

    public StringWidget(Component message, Font font) {
        this(0, 0, font.width(message), font.lineHeight, message, font);
    }

    public StringWidget(int x, int y, int width, int height, Component message, Font font) {
        super(x, y, width, height, message);
        this.font = font;
        this.active = false;
    }

    public StringWidget setColor(int color) {
        this.color = color;
        return this;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Draws the message's plain string, so its styles are dropped; the real widget draws the
        // component itself and keeps its formatting.
        String text = getMessage().getString();
        // Text wider than the widget is cut and ends with "...".
        if (font.width(text) > width) text = font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
        graphics.text(font, text, getX(), getY() + (height - font.lineHeight) / 2 + 1, color, true);
    }
}
