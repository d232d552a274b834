// Stand-in for the host class net.minecraft.client.gui.components.Tooltip.
package net.minecraft.client.gui.components;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** A widget's hover text. */
public final class Tooltip {
    public static final int MAX_WIDTH = 170;
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message);
    }

    public Component message() {
        return message;
    }

    /** The text wrapped to the tooltip width. */
    public List<FormattedCharSequence> lines() {
        return Minecraft.getInstance().font.split(message, MAX_WIDTH);
    }
}
