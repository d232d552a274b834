// Stand-in for the host class net.minecraft.client.gui.screens.Overlay.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Renderable;

/** Something drawn over everything while the game loads or reloads. */
public abstract class Overlay implements Renderable {
    public boolean isPauseScreen() {
        return true;
    }
}
