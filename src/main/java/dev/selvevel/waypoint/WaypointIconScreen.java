package dev.selvevel.waypoint;

import com.mojang.blaze3d.platform.InputConstants;

import dev.selvevel.render.Pins;
import dev.selvevel.render.WaypointIcons;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Picks a waypoint's icon from a grid of {@link WaypointIcons}, each drawn in the
 * colour of the waypoint it is for.
 *
 * <p>Hovering a cell shows the icon's name, translated where a translation
 * exists, else a prettified path.
 */
public final class WaypointIconScreen extends Screen {
    private static final int CELL = 34;
    /** Never so few across that the grid cannot be read as being in rows. */
    private static final int MIN_COLUMNS = 6;
    private static final int LABEL = 0xFFA0A0A0;

    private final Screen parent;
    /** The waypoint the choice is for, because the colour is part of the answer. */
    private final Waypoint sample = new Waypoint();
    private final String current;
    private final Consumer<String> picked;
    private final List<String> icons = new ArrayList<>();

    public WaypointIconScreen(Screen parent, Waypoint shown, String current, Consumer<String> picked) {
        super(Component.translatable("selvevel.waypoint.icon_title"));
        this.parent = parent;
        this.current = current;
        this.picked = picked;
        sample.name = shown.name;
        sample.initials = shown.initials;
        sample.color = shown.color;
        // Blank first: the choice of no icon at all.
        icons.add("");
        icons.addAll(WaypointIcons.all());
    }

    /** As many columns as needed for the rows to fit the window's height. */
    private int columns() {
        // 64 units of height are kept for the title and the button. At a height of 240 this gives
        // (240 - 64) / 34 = 5 rows.
        int rows = Math.max(1, (height - 64) / CELL);
        // Ceiling division. With 41 icons over 5 rows this gives 9 columns, and never fewer than
        // 6.
        return Math.max(MIN_COLUMNS, (icons.size() + rows - 1) / rows);
    }

    private int rows() {
        return (icons.size() + columns() - 1) / columns();
    }

    private int left() {
        return width / 2 - columns() * CELL / 2;
    }

    private int top() {
        // The extra 28 is the 8 gap plus the 20-high button under the grid, so grid and button are
        // centred together.
        return height / 2 - (rows() * CELL + 28) / 2;
    }

    @Override
    protected void init() {
        // Right click on a cell chooses its icon; this button cancels.
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose())
                .bounds(width / 2 - 50, top() + rows() * CELL + 8, 100, 20)
                .build());
    }

    /** The cell under the cursor, or -1 for a margin or the button below. */
    private int cellAt(double mouseX, double mouseY) {
        // floor rather than an int cast, so a point just left of or above the grid gives -1 rather
        // than 0.
        int col = (int) Math.floor((mouseX - left()) / CELL);
        int row = (int) Math.floor((mouseY - top()) / CELL);
        int i = row * columns() + col;
        // The column check stops a point right of the grid from wrapping into the next row's first
        // cell.
        return col < 0 || col >= columns() || row < 0 || i >= icons.size() ? -1 : i;
    }

    /** The centre of a listed icon's cell. */
    public float[] cellCentre(String icon) {
        // Expects an icon that is in the list.
        int i = icons.indexOf(icon);
        return new float[] {
                left() + (i % columns()) * CELL + CELL / 2f,
                top() + (i / columns()) * CELL + CELL / 2f
        };
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int left = left(), top = top();
        graphics.centeredText(this.font, this.title, this.width / 2, top - 14, 0xFFFFFFFF);

        ScreenArt.list(graphics, left - 2, top - 2, left + columns() * CELL + 2, top + rows() * CELL + 2);
        int hovered = cellAt(mouseX, mouseY);
        for (int i = 0; i < icons.size(); i++) {
            int x = left + (i % columns()) * CELL, y = top + (i / columns()) * CELL;
            String icon = icons.get(i);
            // The current icon's selection takes precedence over the hover highlight.
            if (icon.equals(current)) {
                ScreenArt.selection(graphics, x, y, x + CELL, y + CELL);
            } else if (i == hovered) {
                graphics.fill(x, y, x + CELL, y + CELL, 0x30FFFFFF);
            }
            // One sample is reused for every cell. Only the icon changes, so each badge keeps the
            // waypoint's name, initials and colour.
            sample.icon = icon;
            Pins.badge(graphics, sample, x + CELL / 2f, y + CELL / 2f, 15);
        }

        if (hovered >= 0) graphics.setTooltipForNextFrame(this.font, name(icons.get(hovered)), mouseX, mouseY);
    }

    /**
     * An icon's display name: its translation where there is one, else its path
     * with underscores as spaces and the first letter capitalised. The blank icon
     * has a name of its own.
     */
    public static Component name(String icon) {
        if (icon.isEmpty()) return Component.translatable("selvevel.waypoint.icon_none");
        // With no ':', indexOf gives -1 and the whole id is the path.
        String path = icon.substring(icon.indexOf(':') + 1);
        String guess = path.replace('_', ' ');
        // An id ending in ':' has an empty path, so the full id is shown.
        guess = guess.isEmpty() ? icon : Character.toUpperCase(guess.charAt(0)) + guess.substring(1);
        // "selvevel:flag_red" looks up "selvevel.waypoint.icon.selvevel.flag_red", else shows "Flag
        // red".
        return Component.translatableWithFallback("selvevel.waypoint.icon." + icon.replace(':', '.'), guess);
    }

    private boolean clicked(double mouseX, double mouseY, int button) {
        int i = cellAt(mouseX, mouseY);
        // Only the right button (1) picks. Other clicks fall through to the screen's widgets.
        if (i < 0 || button != InputConstants.MOUSE_BUTTON_LEFT) return false;
        picked.accept(icons.get(i));
        this.onClose();
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return clicked(event.x(), event.y(), event.button()) || super.mouseClicked(event, doubleClick);
    }

    @Override
    public void onClose() {
        // Returns to the screen this was opened from rather than closing all screens.
        this.minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
