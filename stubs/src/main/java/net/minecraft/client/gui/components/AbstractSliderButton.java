// Stand-in for the host class net.minecraft.client.gui.components.AbstractSliderButton.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A slider holding a value from 0 to 1; clicking or dragging sets it from the pointer, arrow keys nudge it. */
public abstract class AbstractSliderButton extends AbstractWidget {
    private static final int HANDLE = 8;
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    public double getValue() {
        return value;
    }

    /** Sets the value, clamped to 0..1; a change is applied and relabels the slider. */
    protected void setValue(double value) {
        double old = this.value;
        this.value = Math.clamp(value, 0.0, 1.0);
        if (old != this.value) applyValue();
        updateMessage();
    }

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (getX() + HANDLE / 2.0)) / (width - HANDLE));
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        setValueFromMouse(event.x());
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double dx, double dy) {
        setValueFromMouse(event.x());
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isActive() || !isFocused()) return false;
        int step = event.key() == InputConstants.KEY_LEFT ? -1 : event.key() == InputConstants.KEY_RIGHT ? 1 : 0;
        if (step == 0) return false;
        setValue(value + step / (double) (width - HANDLE));
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractWidgetRenderState(graphics, mouseX, mouseY, partialTick);
        // The game draws the track and handle from sprites; this stub only fills a plain grey
        // handle over the inherited box.
        int handleX = getX() + (int) (value * (width - HANDLE));
        graphics.fill(handleX, getY(), handleX + HANDLE, getBottom(), 0xFFC0C0C0);
    }

    @Override
    public String hostState() {
        // Not part of the game's slider: the value rounded to three places for the host's
        // description line.
        return "value=" + String.format(java.util.Locale.ROOT, "%.3f", value);
    }
}
