// Stand-in for the host class net.minecraft.client.gui.screens.inventory.tooltip.MenuTooltipPositioner.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import org.joml.Vector2i;
import org.joml.Vector2ic;

/** Puts a tooltip under the control it describes, or above it when there is no room below. */
public class MenuTooltipPositioner implements ClientTooltipPositioner {
    private static final int GAP = 3;
    private final ScreenRectangle control;

    public MenuTooltipPositioner(ScreenRectangle control) {
        this.control = control;
    }

    @Override
    public Vector2ic positionTooltip(int screenWidth, int screenHeight, int mouseX, int mouseY, int tooltipWidth, int tooltipHeight) {
        int x = Math.max(4, Math.min(control.left(), screenWidth - tooltipWidth - 4));
        int y = control.bottom() + GAP;
        if (y + tooltipHeight > screenHeight - 4) y = Math.max(4, control.top() - GAP - tooltipHeight);
        return new Vector2i(x, y);
    }
}
