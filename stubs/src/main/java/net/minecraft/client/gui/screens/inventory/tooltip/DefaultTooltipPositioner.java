// Stand-in for the host class net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner.
package net.minecraft.client.gui.screens.inventory.tooltip;

import org.joml.Vector2i;
import org.joml.Vector2ic;

/** Puts a tooltip up and to the right of the pointer, kept on the screen. */
public final class DefaultTooltipPositioner implements ClientTooltipPositioner {
    public static final ClientTooltipPositioner INSTANCE = new DefaultTooltipPositioner();

    private DefaultTooltipPositioner() {
    }

    @Override
    public Vector2ic positionTooltip(int screenWidth, int screenHeight, int mouseX, int mouseY, int tooltipWidth, int tooltipHeight) {
        int x = mouseX + 12;
        int y = mouseY - 12;
        if (x + tooltipWidth > screenWidth - 4) x = Math.max(4, mouseX - 16 - tooltipWidth);
        y = Math.max(4, Math.min(y, screenHeight - tooltipHeight - 4));
        return new Vector2i(x, y);
    }
}
