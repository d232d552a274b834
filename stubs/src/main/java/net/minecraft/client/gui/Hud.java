// Stand-in for the host class net.minecraft.client.gui.Hud.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

/**
 * The in-game HUD: the boss bars, the status effects, the action-bar message and the chat, plus any layers added to it,
 * drawn in the order they were added. F1 hides it all.
 */
public class Hud {
    private static final int OVERLAY_TICKS = 60;
    private final ChatComponent chat = new ChatComponent();
    private final BossHealthOverlay bossOverlay = new BossHealthOverlay();
    private final List<Layer> layers = new ArrayList<>();
    private boolean hidden;
    private @Nullable Component overlayMessage;
    private int overlayTime;

    /** A piece of the HUD drawn every frame. */
    @FunctionalInterface
    public interface Layer {
        void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);
    }

    public ChatComponent getChat() {
        return chat;
    }

    public BossHealthOverlay getBossOverlay() {
        return bossOverlay;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /** Shows a message over the hotbar for a few seconds. */
    public void setOverlayMessage(Component message, boolean animateColor) {
        overlayMessage = message;
        overlayTime = OVERLAY_TICKS;
    }

    public @Nullable Component getOverlayMessage() {
        return overlayTime > 0 ? overlayMessage : null;
    }

    public void addLayer(Layer layer) {
        layers.add(layer);
    }

    public void tick() {
        if (overlayTime > 0) overlayTime--;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        if (hidden) return;
        bossOverlay.extractRenderState(graphics);
        extractEffects(graphics, deltaTracker);
        for (Layer layer : layers) layer.extractRenderState(graphics, deltaTracker);
        Font font = Minecraft.getInstance().font;
        Component overlay = getOverlayMessage();
        if (overlay != null) {
            graphics.centeredText(font, overlay, graphics.guiWidth() / 2, graphics.guiHeight() - 68, 0xFFFFFFFF);
        }
        chat.extractRenderState(graphics, font);
    }

    /** The status effect icons at the top right; the stand-in player carries no effects, so there are none to draw. */
    protected void extractEffects(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
    }
}
