// Stand-in for the host class net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner.
package net.minecraft.client.gui.screens.inventory.tooltip;

import org.joml.Vector2ic;

/** Decides where a tooltip of a given size goes on the screen. */
public interface ClientTooltipPositioner {
    Vector2ic positionTooltip(int screenWidth, int screenHeight, int mouseX, int mouseY, int tooltipWidth, int tooltipHeight);
}
