// Stand-in for the host class net.minecraft.client.gui.components.Checkbox.
package net.minecraft.client.gui.components;

import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.jspecify.annotations.Nullable;

/** A box with a label that is ticked or not; a click toggles it and tells its listener. */
public class Checkbox extends AbstractWidget {
    private static final int SPACING = 4;
    private final Font font;
    private final @Nullable OnValueChange onValueChange;
    private final int labelRoom; // the width the label wraps to: what the widget's limit leaves beside the box
    private boolean selected;

    Checkbox(int x, int y, int maxWidth, Component message, Font font, boolean selected, @Nullable OnValueChange onValueChange) {
        super(x, y, 0, 0, message);
        this.font = font;
        this.selected = selected;
        this.onValueChange = onValueChange;
        this.width = Math.min(getBoxSize(font) + SPACING + font.width(message), maxWidth); // the box, the gap and the label
        this.labelRoom = Math.max(1, width - getBoxSize(font) - SPACING);
        this.height = Math.max(getBoxSize(font), font.split(message, labelRoom).size() * font.lineHeight);
    }

    public static Builder builder(Component message, Font font) {
        return new Builder(message, font);
    }

    public static int getBoxSize(Font font) {
        return font.lineHeight + 8;
    }

    public boolean selected() {
        return selected;
    }

    public void onPress() {
        selected = !selected;
        if (onValueChange != null) onValueChange.onValueChange(this, selected);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        onPress();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isActive() || !isFocused() || !event.isConfirmation()) return false;
        onPress();
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int box = getBoxSize(font);
        // The game draws the box from ticked and unticked sprites; this stub fills it white when
        // ticked and dark grey when not.
        graphics.fill(getX(), getY(), getX() + box, getY() + box, selected ? 0xFFFFFFFF : 0xFF404040);
        List<FormattedCharSequence> lines = font.split(getMessage(), labelRoom);
        for (int i = 0; i < lines.size(); i++) {
            graphics.text(font, lines.get(i), getX() + box + SPACING, getY() + (box - font.lineHeight) / 2 + 1 + i * font.lineHeight,
                    active ? 0xFFE0E0E0 : 0xFFA0A0A0, true);
        }
    }

    @Override
    public String hostState() {
        return selected ? "[x]" : "[ ]";
    }

    @FunctionalInterface
    public interface OnValueChange {
        void onValueChange(Checkbox checkbox, boolean value);
    }

    public static final class Builder {
        private final Component message;
        private final Font font;
        private int x;
        private int y;
        private int maxWidth;
        private boolean selected;
        private @Nullable OnValueChange onValueChange;
        private @Nullable Tooltip tooltip;

        private Builder(Component message, Font font) {
            this.message = message;
            this.font = font;
            this.maxWidth = Integer.MAX_VALUE;
        }

        public Builder pos(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder selected(boolean selected) {
            this.selected = selected;
            return this;
        }

        public Builder onValueChange(OnValueChange onValueChange) {
            this.onValueChange = onValueChange;
            return this;
        }

        public Builder tooltip(@Nullable Tooltip tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Checkbox build() {
            Checkbox box = new Checkbox(x, y, maxWidth, message, font, selected, onValueChange);
            box.setTooltip(tooltip);
            return box;
        }
    }
}
