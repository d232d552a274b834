// Stand-in for the host class net.minecraft.client.gui.components.PlayerFaceExtractor.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.PlayerSkin;

/** Draws a player's face from their skin. */
public final class PlayerFaceExtractor {
    private PlayerFaceExtractor() {
    }

    public static void extractRenderState(GuiGraphicsExtractor graphics, PlayerSkin skin, int x, int y, int size) {
        extractRenderState(graphics, skin, x, y, size, -1);
    }

    public static void extractRenderState(GuiGraphicsExtractor graphics, PlayerSkin skin, int x, int y, int size, int color) {
        // Records one "face" entry named by the skin's string; the real class draws the face and
        // hat layers from the skin texture.
        graphics.record("face", x, y, size, size, color, String.valueOf(skin));
    }
}
