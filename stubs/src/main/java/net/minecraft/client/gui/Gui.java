// Stand-in for the host class net.minecraft.client.gui.Gui.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import org.jspecify.annotations.Nullable;

/**
 * What the client shows over the world: the HUD, the open screen and a loading overlay.
 * The screen is laid out at the GUI size held here (GUI pixels, not window pixels).
 */
public class Gui {
    public final Hud hud = new Hud();
    private @Nullable Screen screen;
    private @Nullable Overlay overlay;
    private int width;
    private int height;

    public Gui() {
        this(427, 240);
    }

    public Gui(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public @Nullable Screen screen() {
        return screen;
    }

    /** Closes the open screen (its removed() runs) and opens the given one, laid out at the GUI size. */
    public void setScreen(@Nullable Screen next) {
        Screen old = screen;
        screen = next;
        if (old != null && old != next) old.removed();
        if (next != null) {
            next.added();
            next.init(width, height);
        }
    }

    public @Nullable Overlay overlay() {
        return overlay;
    }

    public void setOverlay(@Nullable Overlay overlay) {
        this.overlay = overlay;
    }

    public ChatComponent getChat() {
        return hud.getChat();
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    /** A new GUI size: the open screen is laid out again. */
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        if (screen != null) screen.resize(width, height);
    }

    /** One client tick: the HUD and the open screen tick. */
    public void tick() {
        hud.tick();
        if (screen != null) screen.tick();
    }

    /** Draws one frame (the HUD, then the open screen over it) into a fresh record and returns it. */
    public GuiGraphicsExtractor frame(int mouseX, int mouseY, DeltaTracker deltaTracker) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(width, height);
        hud.extractRenderState(graphics, deltaTracker);
        if (screen != null) {
            graphics.nextStratum();
            screen.extractFullFrame(graphics, mouseX, mouseY, deltaTracker.getGameTimeDeltaPartialTick(false));
        }
        graphics.finishFrame();
        return graphics;
    }
}
