package dev.selvevel.waypoint;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Shared sprites and drawing helpers for the waypoint screens.
 */
public final class ScreenArt {
    /**
     * The texture behind in-world menu lists.
     */
    private static final Identifier LIST_BACKGROUND = Identifier.withDefaultNamespace("textures/gui/inworld_menu_list_background.png");

    /** The search icon sprite. */
    static final Identifier SEARCH = Identifier.withDefaultNamespace("icon/search");

    /** Vanilla widget sprites. */
    public static final Identifier TEXT_FIELD = Identifier.withDefaultNamespace("widget/text_field");
    static final Identifier TEXT_FIELD_FOCUSED = Identifier.withDefaultNamespace("widget/text_field_highlighted");
    static final Identifier SCROLLER = Identifier.withDefaultNamespace("widget/scroller");
    static final Identifier SCROLLER_BACKGROUND = Identifier.withDefaultNamespace("widget/scroller_background");

    public static final int SCROLLBAR_WIDTH = 6;
    /**
     * Keeps the handle grabbable on long lists.
     */
    public static final int SCROLLER_MIN = 32; // smallest scroller handle height

    private ScreenArt() {
    }

    /** Draws a GUI sprite in the given box. */
    public static void sprite(GuiGraphicsExtractor g, Identifier sprite, int x, int y, int w, int h) {
        g.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, x, y, w, h);
    }

    /**
     * The list backdrop with the in-world header and footer separators: two-pixel strips just above and just below it.
     */
    public static void list(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1) {
        int w = x1 - x0;
        int h = y1 - y0;
        // The background repeats as a 32x32 texture. u and v come from x1 and y1, so the tile
        // offset follows the box's bottom-right corner.
        g.blit(RenderPipelines.GUI_TEXTURED, LIST_BACKGROUND, x0, y0, x1, y1, w, h, 32, 32);
        // Both separators use a 32x2 texture repeated across the box width. The header sits in the
        // two pixels above y0, the footer in the two from y1 down.
        g.blit(RenderPipelines.GUI_TEXTURED, Screen.INWORLD_HEADER_SEPARATOR, x0, y0 - 2, 0.0F, 0.0F, w, 2, 32, 2);
        g.blit(RenderPipelines.GUI_TEXTURED, Screen.INWORLD_FOOTER_SEPARATOR, x0, y1, 0.0F, 0.0F, w, 2, 32, 2);
    }

    /** A one-pixel white outline filled with black, as drawn around a selected row. */
    public static void selection(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1) {
        // White fill first, then black inset by one pixel, leaving a one-pixel white border. The
        // box needs to be at least 3 pixels wide and high for any black to show.
        g.fill(x0, y0, x1, y1, 0xFFFFFFFF);
        g.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, 0xFF000000);
    }

    /** The scrollbar track and its handle, drawn barScroll pixels below the top of the track. */
    public static void scrollbar(GuiGraphicsExtractor g, int x, int trackY0, int trackY1, int barHeight, int barScroll) {
        sprite(g, SCROLLER_BACKGROUND, x, trackY0, SCROLLBAR_WIDTH, trackY1 - trackY0);
        // The handle is drawn at trackY0 plus barScroll as given, with no clamping here.
        sprite(g, SCROLLER, x, trackY0 + barScroll, SCROLLBAR_WIDTH, barHeight);
    }
}
