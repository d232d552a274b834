/*
 * Lets the player move the minimap by dragging a box drawn over it, cycle it through the corners
 * with a button, or toggle centering with C. Every change is written straight into the shared
 * Settings while the screen is open, and the constructor records the starting values. removed()
 * puts those values back unless done() set kept, and done() is the only place that saves.
 * MinimapHud.shown() supplies the minimap's box as x, y, width and height, or null when it is not
 * drawn. holdSize passes the width while a drag lasts, and 0 is passed again on init, on release
 * and on removal.
 */
package dev.selvevel;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Moves the minimap by dragging it.
 */
public final class MinimapPositionScreen extends Screen {
    /**
     * Translucent ARGB fills for the box: idle, under the cursor, and while being dragged.
     */
    private static final int BOX = 0x50BDBDBD;
    private static final int BOX_HOVERED = 0x64FFFFFF;
    private static final int BOX_HELD = 0x82FFFFFF;

    /** The corner button cycles through these. */
    private static final Settings.Corner[] CORNERS = Settings.Corner.values();

    /** Back to this when closed. */
    private final @Nullable Screen parent;
    /**
     * The placement when the screen opened, which removed() restores unless Done was pressed.
     */
    private final Settings.Corner startCorner;
    private final int startX;
    private final int startY;
    private final boolean startCentered;

    /** Set by Done: closing then doesn't undo the move. */
    private boolean kept;
    /**
     * True only between a left press on the box and the matching release.
     */
    private boolean dragging;

    /** Where the cursor is on the minimap, so it doesn't jump when grabbed. */
    private int grabX;
    private int grabY;

    /** The corner button, relabelled as the minimap moves. */
    private @Nullable Button corner;

    public MinimapPositionScreen(@Nullable Screen parent) {
        super(Component.translatable("selvevel.position.title"));
        this.parent = parent;
        Settings s = Settings.get();
        startCorner = s.minimapCorner;
        startX = s.minimapOffsetX;
        startY = s.minimapOffsetY;
        startCentered = s.minimapCentered;
    }

    @Override
    protected void init() {
        // init runs again when the window is resized, so any drag in progress is dropped here.
        dragging = false;
        // No size is held until a drag starts.
        MinimapHud.holdSize(0);
        // Done and the corner button share a row, and Cancel sits 25 below under the corner
        // button.
        int y = this.height / 6 + 143;
        addRenderableWidget(
                Button.builder(CommonComponents.GUI_DONE, b -> done())
                        .bounds(this.width / 2 - 155, y, 150, 20)
                        .build());
        this.corner = addRenderableWidget(Button.builder(cornerLabel(), b -> nextCorner())
                .bounds(this.width / 2 + 5, y, 150, 20)
                .tooltip(Tooltip.create(Component.translatable("selvevel.settings.corner.tooltip")))
                .build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .bounds(this.width / 2 + 5, y + 25, 150, 20)
                .build());
    }

    private Component cornerLabel() {
        // The corner's name when snapped to one, Custom when it's free.
        return Component.empty()
                .append(Component.translatable("selvevel.settings.corner"))
                .append(": ")
                .append(placeName());
    }

    /** The corner's name, or Custom when the minimap is placed freely. */
    static Component placeName() {
        Settings s = Settings.get();
        return inCorner(s)
                ? Component.translatable("selvevel.settings.corner."
                        + s.minimapCorner.name().toLowerCase(Locale.ROOT))
                : Component.translatable("selvevel.settings.position.custom");
    }

    /** Whether the minimap sits where its corner puts it: not centered, at the default offset of 6. */
    private static boolean inCorner(Settings s) {
        return !s.minimapCentered && s.minimapOffsetX == 6 && s.minimapOffsetY == 6;
    }

    private void nextCorner() {
        Settings s = Settings.get();
        // From a true corner this steps to the next one, and the last wraps to the first; from a
        // custom placement it starts at the first corner. The offsets are then reset to 6 and
        // centering is cleared, so inCorner holds and the label names the corner.
        s.minimapCorner = inCorner(s) ? CORNERS[(s.minimapCorner.ordinal() + 1) % CORNERS.length] : CORNERS[0];
        s.minimapOffsetX = 6;
        s.minimapOffsetY = 6;
        s.minimapCentered = false;
        updateCorner();
    }

    private void updateCorner() {
        if (corner != null) {
            corner.setMessage(cornerLabel());
        }
    }

    /**
     * kept is set before the screen changes, because changing it triggers removed(), which would
     * otherwise undo the move.
     */
    private void done() {
        kept = true;
        Settings.get().save();
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void onClose() {
        // Cancel and Escape come here, and the restoring is left to removed().
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void removed() {
        MinimapHud.holdSize(0);
        if (!kept) {
            Settings s = Settings.get();
            s.minimapCorner = startCorner;
            s.minimapOffsetX = startX;
            s.minimapOffsetY = startY;
            s.minimapCentered = startCentered;
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        // While the minimap is drawn, the dimmed background is skipped so the minimap stays
        // visible under the box.
        if (MinimapHud.shown() == null) {
            super.extractBackground(graphics, mouseX, mouseY, a);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        int[] box = MinimapHud.shown();
        if (box != null) {
            boolean hovered = over(box, mouseX, mouseY);
            graphics.fill(
                    box[0],
                    box[1],
                    box[0] + box[2],
                    box[1] + box[3],
                    dragging ? BOX_HELD : hovered ? BOX_HOVERED : BOX);
        }
        // Widgets are drawn after the fill, so the buttons stay on top of the box.
        super.extractRenderState(graphics, mouseX, mouseY, a);

        Component message = Component.translatable(
                box == null ? "selvevel.position.not_in_world" : "selvevel.position.help");
        graphics.centeredText(this.font, message, this.width / 2, this.height / 6 + 128, -1);
    }

    private boolean over(int[] box, double x, double y) {
        // The right and bottom edges are excluded.
        return x >= box[0] && x < box[0] + box[2] && y >= box[1] && y < box[1] + box[3];
    }

    private boolean pressed(double x, double y, int button) {
        int[] box = MinimapHud.shown();
        if (button != InputConstants.MOUSE_BUTTON_LEFT || box == null || !over(box, x, y)) return false;

        dragging = true;
        // Remember where on the frame it was grabbed, then hold its size.
        grabX = box[0] - (int) x;
        grabY = box[1] - (int) y;
        MinimapHud.holdSize(box[2]);
        return true;
    }

    private boolean dragged(double mouseX, double mouseY, int button) {
        int[] box = MinimapHud.shown();
        if (!dragging || button != InputConstants.MOUSE_BUTTON_LEFT || box == null) return false;

        Settings s = Settings.get();
        // The new top-left corner of the box, keeping the grabbed point under the cursor.
        int x = (int) mouseX + grabX;
        int y = (int) mouseY + grabY;
        int size = box[2];
        // The gap between the box's bottom edge and the bottom of the screen.
        int fromBottom = this.height - y - box[3];
        // The offset is encoded from whichever edge is nearer.
        boolean bottom = y > fromBottom;
        boolean right;
        // When centered, minimapOffsetX is left as it was.
        if (s.minimapCentered) {
            // Centered: the horizontal offset stays, the side comes from the current corner.
            right = s.minimapCorner == Settings.Corner.TOP_RIGHT || s.minimapCorner == Settings.Corner.BOTTOM_RIGHT;
        } else {
            int fromRight = this.width - x - size;
            right = x > fromRight;
            // With a width of 400, a size of 64 and x=300, fromRight is 36, so the right side
            // wins. The floor of 6 keeps a box dragged past an edge 6 from it.
            s.minimapOffsetX = Math.max(6, right ? fromRight : x);
        }
        s.minimapOffsetY = Math.max(6, bottom ? fromBottom : y);

        // Once an offset leaves 6, the label reads Custom.
        s.minimapCorner = bottom
                ? right ? Settings.Corner.BOTTOM_RIGHT : Settings.Corner.BOTTOM_LEFT
                : right ? Settings.Corner.TOP_RIGHT : Settings.Corner.TOP_LEFT;
        updateCorner();
        return true;
    }

    private boolean released(int button) {
        // Only the left release that ends a drag is consumed here.
        if (!dragging || button != InputConstants.MOUSE_BUTTON_LEFT) return false;
        dragging = false;
        MinimapHud.holdSize(0);
        return true;
    }

    private boolean keyDown(int key) {
        if (key != InputConstants.KEY_C) return false;

        Settings s = Settings.get();
        // Only centering flips, and the offsets stay. The label still changes, because a centered
        // minimap is never inCorner.
        s.minimapCentered = !s.minimapCentered;
        updateCorner();
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first, so a button over the box wins, and only an unhandled click
        // can start a drag.
        return super.mouseClicked(event, doubleClick) || pressed(event.x(), event.y(), event.button());
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // The release is checked first, so a drag ends even when the button is let go over a
        // widget.
        return released(event.button()) || super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return dragged(event.x(), event.y(), event.button()) || super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // C is consumed before the default handling, while Escape still reaches super and closes
        // the screen.
        return keyDown(event.key()) || super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running, so the minimap is drawn live behind the box.
        return false;
    }
}
