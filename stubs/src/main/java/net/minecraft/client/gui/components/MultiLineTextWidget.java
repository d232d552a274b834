// Stand-in for the host class net.minecraft.client.gui.components.MultiLineTextWidget.
package net.minecraft.client.gui.components;

import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Text wrapped to a maximum width, left-aligned or centred; its size follows the text. */
public class MultiLineTextWidget extends AbstractWidget {
    private final Font font;
    private int maxWidth = Integer.MAX_VALUE;
    private boolean centered;
    private int color = 0xFFFFFFFF;

    public MultiLineTextWidget(Component message, Font font) {
        this(0, 0, message, font);
    }

    public MultiLineTextWidget(int x, int y, Component message, Font font) {
        super(x, y, 0, 0, message);
        this.font = font;
        this.active = false;
        measure();
    }

    public MultiLineTextWidget setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        measure();
        return this;
    }

    public MultiLineTextWidget setCentered(boolean centered) {
        this.centered = centered;
        return this;
    }

    public MultiLineTextWidget setColor(int color) {
        this.color = color;
        return this;
    }

    @Override
    public void setMessage(Component message) {
        super.setMessage(message);
        measure();
    }

    private List<FormattedCharSequence> lines() {
        return font.split(getMessage(), maxWidth);
    }

    private void measure() {
        if (font == null) return;
        List<FormattedCharSequence> lines = lines();
        int widest = 0;
        for (FormattedCharSequence line : lines) widest = Math.max(widest, font.width(line));
        width = widest;
        height = lines.size() * font.lineHeight;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int y = getY();
        for (FormattedCharSequence line : lines()) {
            int x = centered ? getX() + (width - font.width(line)) / 2 : getX();
            graphics.text(font, line, x, y, color, true);
            y += font.lineHeight;
        }
    }
}
