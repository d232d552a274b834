package dev.selvevel;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Pop-up menu opened at the mouse.
 */
public final class MapMenu {
    /**
     * Each item takes 12 pixels; the menu adds 2 for a one-pixel border top and bottom, so 3 items
     * are 38 high.
     */
    private static final int ROW = 12;

    private static final int PAD = 3;
    private static final int TEXT = 0xFFFFFFFF;

    /** Info rows are not clickable, so they are drawn dimmer. */
    private static final int INFO = 0xFF9BA3AE;
    private static final int OFF = 0xFF5C636D;
    private static final int CONFIRM = 0xFFFF7A70;

    private static final int DONE = 0xFF7FD17F;

    private final List<Item> items;

    private final Font font;
    private final int x, y, width;

    public static final class Item {
        private final Component label;

        /** {@code null} = non-clickable info or section heading. */
        private final @Nullable Runnable action;

        private final boolean active;
        private final @Nullable Component confirm;
        private final boolean stays;
        /**
         * The only state that changes: for a confirmed item it means waiting for the second click,
         * for a staying item that the done label is shown.
         */
        private boolean armed;

        private Item(
                Component label,
                @Nullable Runnable action,
                boolean active,
                @Nullable Component confirm,
                boolean stays) {
            this.label = label;
            this.action = action;
            this.active = active;
            this.confirm = confirm;
            this.stays = stays;
        }

        /** Info text: not clickable. */
        public static Item info(Component label) {
            return new Item(label, null, false, null, false);
        }

        /** Heading row: drawn like an item but not clickable. */
        public static Item title(Component label) {
            return new Item(label, null, true, null, false);
        }

        public static Item action(Component label, boolean active, Runnable action) {
            return new Item(label, action, active, null, false);
        }

        /** Asks for a second click, showing {@code confirm}, before running. */
        public static Item confirmed(Component label, Component confirm, Runnable action) {
            return new Item(label, action, true, confirm, false);
        }

        /** Runs and keeps the menu open, then shows {@code done}. */
        public static Item stays(Component label, Component done, Runnable action) {
            return new Item(label, action, true, done, true);
        }

        private Component shown() {
            return armed && confirm != null ? confirm : label;
        }

        private boolean clickable() {
            return action != null && active;
        }
    }

    /**
     * Near an edge the menu is pushed back into view; one larger than the screen starts at 0.
     */
    public MapMenu(List<Item> items, Font font, double mouseX, double mouseY, int screenW, int screenH) {
        this.items = items;
        this.font = font;
        width = measure();
        int height = height();
        // Keep the whole menu inside the window: near an edge it is pushed back into view.
        x = (int) Math.max(0, Math.min(mouseX, screenW - width));
        y = (int) Math.max(0, Math.min(mouseY, screenH - height));
    }

    private int measure() {
        int content = 0;
        for (Item item : items) {
            content = Math.max(content, font.width(item.label));
            if (item.confirm != null) {
                content = Math.max(content, font.width(item.confirm));
            }
        }
        // Sized for the widest label or confirm text, so switching labels never resizes the menu;
        // text starts at PAD + 2 from the left edge.
        return content + PAD * 2 + 4;
    }

    private int height() {
        return items.size() * ROW + 2;
    }

    public boolean contains(double mx, double my) {
        return mx >= x && mx < x + width && my >= y && my < y + height();
    }

    /** Item under the cursor, or {@code null}. */
    private @Nullable Item under(double mx, double my) {
        if (!contains(mx, my)) {
            return null;
        }
        // The 1 skips the top border: y + 1 to y + 12 is row 0. The bottom border gives a row
        // equal to the item count, which finds nothing.
        int row = (int) Math.floor((my - y - 1) / (double) ROW);
        return row >= 0 && row < items.size() ? items.get(row) : null;
    }

    /** Runs the item under the cursor. Returns {@code true} when the menu should close. */
    public boolean click(double mx, double my) {
        Item item = under(mx, my);
        if (item == null || !item.clickable()) {
            // A miss never closes the menu.
            return false;
        }
        if (item.stays) {
            // Runs at once, then shows its done label and stays open.
            item.action.run();
            item.armed = true;
            return false;
        }
        // A dangerous item runs its action only on the second click. The first click only
        // turns its label into a question for the same spot.
        if (item.confirm != null && !item.armed) {
            item.armed = true;
            return false;
        }
        item.action.run();
        return true;
    }

    public void draw(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int width = this.width;
        int height = height();
        // The outer fill shows one pixel around the inner one as a border.
        graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, 0xFF3A4048);
        graphics.fill(x, y, x + width, y + height, 0xF0101418);
        Item hovered = under(mouseX, mouseY);
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            int rowTop = y + 1 + i * ROW;
            if (item == hovered && item.clickable()) {
                graphics.fill(x + 1, rowTop, x + width - 1, rowTop + ROW, 0xFF2D3A4E);
            }
            // Headings are white, info dim, inactive actions grey, armed staying items green and
            // armed confirmed items red.
            int colour = item.action == null
                    ? (item.active ? TEXT : INFO)
                    : !item.active ? OFF : !item.armed ? TEXT : item.stays ? DONE : CONFIRM;
            graphics.text(font, item.shown(), x + PAD + 2, rowTop + 2, colour, false);
        }
    }

    /**
     * The centre of the row labelled {@code label}, as it is laid out right now, or {@code null}.
     */
    public float @Nullable [] centreOf(String label) {
        for (int i = 0; i < items.size(); i++) {
            // Matches the label as shown, so an armed item is found by its confirm text; the first
            // match wins.
            if (items.get(i).shown().getString().equals(label)) {
                return new float[] {x + width / 2f, y + 1 + i * ROW + ROW / 2f};
            }
        }
        return null;
    }

    /** What the menu shows right now, top to bottom. */
    public List<String> labels() {
        return items.stream()
                .map(item -> item.shown().getString())
                .toList();
    }
}
