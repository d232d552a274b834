/*
 * A client screen for creating or editing one waypoint: its name, icon, initials, coordinates,
 * colour, visibility flags and folder, with a live pin preview beside the form. The constructor
 * records the values the screen opened with in an Opened snapshot, and save() writes back only the
 * fields that differ from it, or every field for a new waypoint. The colour lives in three pieces
 * of state (color, hue and shade) that the swatch grid, the hex box and the two bars keep in step
 * through pick, matchBars and dragBar. init() can run again on resize; draft() carries typed text
 * into the new widgets so edits survive. While the folder menu is open it takes every click, key,
 * scroll and drag, and the form beneath ignores hover.
 */
package dev.selvevel.waypoint;

import com.mojang.blaze3d.platform.InputConstants;

import dev.selvevel.MapScreen;
import dev.selvevel.MapSession;
import dev.selvevel.render.Pins;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

public final class WaypointEditScreen extends Screen {
    /**
     * Total panel width: the form column plus the preview column at PREVIEW_LEFT, which leaves the
     * preview 292 - 212 = 80 px wide with a 12 px gap.
     */
    private static final int WIDTH = 292;
    /**
     * Form column width; the three coordinate boxes (64 + 4 + 64 + 4 + 64) and the two colour bars
     * (96 + 8 + 96) each fill exactly 200 px.
     */
    private static final int FORM = 200;
    private static final int PREVIEW_LEFT = 212;
    /**
     * Side of one swatch cell; 16 cells per row give 192 px, which is why swatchX sits 96 px left
     * of the form centre.
     */
    private static final int SLOT = 12;
    private static final int BAR_HEIGHT = 8;
    private static final int BAR_WIDTH = 96;
    private static final int BAR_GAP = 8;
    /**
     * Opaque red ARGB used for the text of a box whose value does not read.
     */
    private static final int INVALID_TEXT = 0xFFFF0000;
    private static final int LABEL = 0xFFA0A0A0;
    /**
     * Name box limit; typedName and renamed cut the shown name to this length before comparing, so
     * an unedited but clipped name still counts as unchanged.
     */
    private static final int MAX_NAME = 32;
    private static final int VISIBILITY_Y = 168;

    private final @Nullable Screen parent;
    private final Waypoint waypoint;
    private final boolean isNew;
    /**
     * Scratch waypoint refilled from the form every frame for the pin preview and before opening
     * the icon chooser; it is never stored.
     */
    private final Waypoint preview = new Waypoint();
    private final MapPiece piece = new MapPiece(64, 40, 12);

    private EditBox name;
    private EditBox initials;
    private EditBox x;
    private EditBox y;
    private EditBox z;
    private @Nullable Button save;
    private @Nullable Button share;
    private @Nullable Button teleport;

    /**
     * Current colour as ARGB; hue and shade mirror it for the bars, and comparisons against
     * swatches and the hex box ignore the alpha byte.
     */
    private int color;
    private boolean inWorld;
    private boolean onMinimap;
    private boolean onMap;
    private EditBox hex;
    private int swatchX;
    private int swatchY;
    private float hue;
    private float shade = 0.5f;
    /**
     * Which bar the left button is dragging, using barAt's codes: 0 none, 1 hue, 2 shade.
     */
    private int dragging;

    /**
     * Custom folder name, or empty for the waypoint's dimension folder; saved into waypoint.folder
     * as is.
     */
    private String folder;
    private @Nullable Button folderButton;
    private @Nullable FolderMenu folderMenu;

    private String icon;
    private @Nullable Button iconButton;
    private final Opened opened;

    /**
     * Values the screen opened with; save compares against these, not the live waypoint, so
     * changes made elsewhere while the screen is open are not overwritten unless edited here.
     */
    private record Opened(String name, String shownName, String initials, String dimension,
                          int x, int y, int z, int color, boolean inWorld, boolean onMinimap,
                          boolean onMap, String icon, String folder) {
    }

    /**
     * Each visibility flag is ANDed with waypoint.visible, so a hidden waypoint opens with all
     * three boxes unchecked. matchBars runs last so the bars start on the saved colour.
     */
    public WaypointEditScreen(@Nullable Screen parent, Waypoint waypoint, boolean isNew) {
        super(Component.translatable(isNew ? "selvevel.waypoint.new" : "selvevel.waypoint.edit"));
        this.parent = parent;
        this.waypoint = waypoint;
        this.isNew = isNew;
        if (isNew && waypoint.kind == Waypoint.Kind.MANUAL) {
            waypoint.showAsNew();
        }
        this.color = waypoint.color;
        this.inWorld = waypoint.visible && waypoint.showInWorld;
        this.onMinimap = waypoint.visible && waypoint.showOnMinimap;
        this.onMap = waypoint.visible && waypoint.showOnMap;
        this.icon = waypoint.icon == null ? "" : waypoint.icon;
        WaypointStore store = WaypointStore.get();
        String known = store == null ? null : store.folderName(waypoint.folder);
        this.folder = known == null ? "" : known;
        this.opened = new Opened(waypoint.name, waypoint.shownName(), waypoint.initials,
                waypoint.dimension, waypoint.x, waypoint.y, waypoint.z, color, inWorld, onMinimap,
                onMap, icon, folder);
        matchBars();
    }

    private int left() {
        // Centres the 292 px panel horizontally.
        return width / 2 - WIDTH / 2;
    }

    private int top() {
        // The layout runs from the title at top - 12 to the bottom of the save row at top + 212,
        // so 92 px above centre keeps it roughly centred.
        return height / 2 - 92;
    }

    @Override
    protected void init() {
        int left = left();
        int top = top();
        int centre = left + FORM / 2;
        int row = 16;
        this.name = field(left, top + row, 112, draft(this.name, waypoint.shownName()),
                "selvevel.waypoint.name", MAX_NAME);
        this.iconButton = addRenderableWidget(Button.builder(iconLabel(), b -> pickIcon())
                .bounds(left + 116, top + row, 40, 20).build());
        // A death waypoint keeps its own icon.
        iconButton.active = waypoint.kind != Waypoint.Kind.DEATH;
        this.initials = field(left + 160, top + row, 40, draft(initials, waypoint.initials),
                "selvevel.waypoint.initials", 4);
        this.x = field(left, top + 56, 64, draft(x, Integer.toString(waypoint.x)),
                "selvevel.waypoint.x", 9);
        this.y = field(left + 68, top + 56, 64, draft(y, Integer.toString(waypoint.y)),
                "selvevel.waypoint.y", 9);
        this.z = field(left + 136, top + 56, 64, draft(z, Integer.toString(waypoint.z)),
                "selvevel.waypoint.z", 9);
        x.setResponder(text -> validate());
        y.setResponder(text -> validate());
        z.setResponder(text -> validate());
        // Blank coordinate fields show the viewer's position as their hint.
        hintHere();
        // Equals left + 4, so the 192 px grid leaves a 4 px margin on each side of the 200 px
        // form.
        this.swatchX = centre - 96;
        this.swatchY = top + 80 + 12;
        this.hex = field(left + 24, top + 132, 70,
                draft(hex, WaypointColours.hex(color)), "selvevel.waypoint.hex", 7);
        hex.setResponder(text -> {
            Integer picked = WaypointColours.parse(text);
            hex.setTextColor(picked != null ? 0xFFE0E0E0 : INVALID_TEXT);
            // Only a different colour moves the bars.
            if (picked != null && (picked.intValue() & 0xFFFFFF) != (color & 0xFFFFFF)) {
                color = picked;
                matchBars();
            }
        });
        addRenderableWidget(Button.builder(Component.translatable("selvevel.waypoint.random"),
                b -> pick(WaypointColours.random(color)))
                .bounds(left + 98, top + 132, 102, 20).build());
        // The boxes keep their natural width while the row fits; otherwise they share the form
        // width evenly with a small gap.
        List<Checkbox> places = placeBoxes(FORM);
        // Sum of the boxes' natural widths. For example 150 px gives between = min(12, 25) = 12;
        // 196 px gives (200 - 196) / 2 = 2, below 4, so the boxes are rebuilt with a 2 px gap and
        // each capped at (200 - 4) / 3 = 65 px.
        int span = 0;
        for (Checkbox box : places) {
            span += box.getWidth();
        }
        int between = Math.min(12, (FORM - span) / 2);
        if (between < 4) {
            between = 2;
            places = placeBoxes((FORM - 2 * between) / 3);
        }
        int at = left;
        for (Checkbox box : places) {
            box.setPosition(at, top + VISIBILITY_Y);
            at += box.getWidth() + between;
            addRenderableWidget(box);
        }
        int previewLeft = left + PREVIEW_LEFT;
        int previewWidth = WIDTH - PREVIEW_LEFT;
        // Cleared before rebuilding because init can run again; a resize also drops any open
        // folder menu.
        share = null;
        teleport = null;
        folderMenu = null;
        // Folder, share and teleport buttons stack below the preview at previewBottom + 14, + 38
        // and + 62, ending at top + 180, above the save row at top + 192.
        folderButton = addRenderableWidget(Button.builder(folderLabel(),
                        b -> openFolderMenu())
                .bounds(previewLeft, previewBottom() + 14, previewWidth, 20)
                .tooltip(Tooltip.create(Component.translatable("selvevel.waypoint.folder_tooltip")))
                .build());
        if (!isNew) {
            share = addRenderableWidget(Button.builder(Component.translatable("selvevel.waypoint.share"),
                            b -> share())
                    .bounds(previewLeft, previewBottom() + 38, previewWidth, 20).build());
            teleport = addRenderableWidget(Button.builder(Component.translatable("selvevel.waypoint.teleport"),
                            b -> teleport())
                    .bounds(previewLeft, previewBottom() + 62, previewWidth, 20).build());
        }
        // Each bottom button is 144 px wide, so cancel starts at left + 148 and the pair leaves a
        // 4 px gap.
        int half2 = WIDTH / 2 - 2;
        save = addRenderableWidget(Button.builder(Component.translatable("selvevel.waypoint.save"), b -> save())
                .bounds(left, top + 192, half2, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .bounds(left + WIDTH - half2, top + 192, half2, 20).build());
        // Runs after save, share and teleport exist so their active state matches the coordinate
        // boxes from the first frame.
        validate();
        setInitialFocus(this.name);
    }

    private List<Checkbox> placeBoxes(int maxWidth) {
        // Each box's callback writes its own flag, so a rebuild in init only needs the flags to
        // recreate the same checked state.
        return List.of(
                placeBox("in_world", inWorld, maxWidth, v -> inWorld = v),
                placeBox("on_minimap", onMinimap, maxWidth, v -> onMinimap = v),
                placeBox("on_map", onMap, maxWidth, v -> onMap = v));
    }

    private Checkbox placeBox(String key, boolean selected, int maxWidth,
                              Consumer<Boolean> set) {
        Component label = Component.translatable("selvevel.waypoint." + key);
        Checkbox box = Checkbox.builder(label, font).selected(selected).maxWidth(maxWidth)
                .onValueChange((checkbox, value) -> set.accept(value)).build();
        box.setTooltip(Tooltip.create(Component.translatable("selvevel.waypoint." + key + ".tooltip")));
        return box;
    }

    /** The chosen icon's name, clipped to the button's width so it never overflows. */
    private Component iconLabel() {
        String text = WaypointIconScreen.name(icon).getString();
        int room = 34;
        if (font.width(text) > room) {
            // Keeps the label within 34 px of the 40 px button: the text is cut to 34 minus the
            // width of "..", then ".." is appended.
            text = font.plainSubstrByWidth(text, room - font.width("..")) + "..";
        }
        return Component.literal(text);
    }

    private void pickIcon() {
        // Sourced from the live form so the chooser has something to render, whether saved or not.
        preview.name = typedName();
        preview.initials = initials.getValue().trim();
        preview.color = color;
        // The chooser's callback stores the picked id and relabels the icon button; icon only
        // reaches the waypoint on save.
        minecraft.gui.setScreen(new WaypointIconScreen(this, preview, icon, id -> {
            icon = id;
            if (iconButton != null) {
                iconButton.setMessage(iconLabel());
            }
        }));
    }

    private int previewTop() {
        // Top of the preview box, level with the first row of fields.
        return top() + 16;
    }

    private int previewBottom() {
        // Bottom of the preview box at top + 98; the folder caption sits 3 px below it and the
        // folder button 14 px below.
        return top() + 112 - 14;
    }

    /** The folders the picker offers, led by the empty key that stands for the dimension folder. */
    private List<String> folders() {
        List<String> out = new ArrayList<>();
        out.add("");
        WaypointStore store = WaypointStore.get();
        if (store != null) {
            out.addAll(store.customFolders());
        }
        return out;
    }

    private void openFolderMenu() {
        Button button = folderButton;
        if (button == null) {
            return;
        }
        WaypointStore store = WaypointStore.get();
        // Each entry carries the folder string used as its key, the name to show (the dimension's
        // name for the empty key) and whether the store marks that folder hidden.
        List<FolderMenu.Entry> entries = new ArrayList<>();
        for (String folder : folders()) {
            String name = folder.isEmpty()
                    ? Waypoints.dimensionName(waypoint.dimension).getString() : folder;
            String key = folder.isEmpty() ? WaypointStore.dimensionKey(waypoint.dimension)
                    : WaypointStore.customKey(folder);
            entries.add(new FolderMenu.Entry(folder, name, -1,
                    store != null && store.folderHidden(key)));
        }
        folderMenu = new FolderMenu(font, entries, folder, button.getX(), button.getY(),
                button.getY() + button.getHeight(), button.getWidth(), width, height);
        // The tooltip is cleared while the menu is open; closeFolderMenu puts it back.
        button.setTooltip(null);
    }

    /** Closes the menu and restores the button's tooltip, which opening the menu removed. */
    private void closeFolderMenu() {
        folderMenu = null;
        if (folderButton != null) {
            folderButton.setTooltip(Tooltip.create(Component.translatable("selvevel.waypoint.folder_tooltip")));
        }
    }

    /**
     * A click the menu does not take closes it, picking the entry under the cursor if there is one.
     */
    private void clickFolderMenu(double mouseX, double mouseY, int button) {
        FolderMenu menu = folderMenu;
        // A left press the menu consumes keeps it open. Anything else closes it, and only a left
        // click also picks the entry under the cursor, so a right click closes without changing
        // the folder.
        if (menu != null && button == InputConstants.MOUSE_BUTTON_LEFT && menu.press(mouseX, mouseY)) {
            return;
        }
        closeFolderMenu();
        pickFolder(menu != null && button == InputConstants.MOUSE_BUTTON_LEFT ? menu.under(mouseX, mouseY) : null);
    }

    private void keyFolderMenu(int key) {
        FolderMenu menu = folderMenu;
        // Escape only closes the menu; other keys go to it.
        if (menu != null && key != InputConstants.KEY_ESCAPE) {
            FolderMenu.Entry picked = menu.keyPressed(key);
            if (picked != null) {
                closeFolderMenu();
                pickFolder(picked);
            }
            return;
        }
        closeFolderMenu();
    }

    private void pickFolder(FolderMenu.@Nullable Entry picked) {
        // A null pick leaves the current folder as it was.
        if (picked != null) {
            folder = picked.key();
            if (folderButton != null) {
                folderButton.setMessage(folderLabel());
            }
        }
    }

    private Component folderLabel() {
        // The dimension folder reads as the name of the dimension.
        Component name = folder.isEmpty() ? Waypoints.dimensionName(waypoint.dimension)
                : Component.literal(folder);
        String text = name.getString();
        // Same clipping as iconLabel but with "..." and 72 px, inside the 80 px folder button.
        int room = 72;
        if (font.width(text) > room) {
            text = font.plainSubstrByWidth(text, room - font.width("...")) + "...";
        }
        return Component.literal(text);
    }

    /** The box's current text while it exists, so a re-layout keeps what was typed. */
    private static String draft(@Nullable EditBox box, String saved) {
        // Null only on the first init, before the box exists.
        return box != null ? box.getValue() : saved;
    }

    private void validate() {
        boolean valid = true;
        // Share and save need all three coordinates to read; teleport also needs
        // Waypoints.canTeleport for the waypoint's dimension.
        for (EditBox box : new EditBox[]{x, y, z}) {
            // A blank field reads as the viewer's position.
            boolean reads = coordinate(box) != null;
            box.setTextColor(reads ? 0xFFE0E0E0 : INVALID_TEXT);
            valid &= reads;
        }
        if (save != null) {
            save.active = valid;
        }
        if (share != null) {
            share.active = valid;
        }
        if (teleport != null) {
            teleport.active = valid && Waypoints.canTeleport(waypoint.dimension);
        }
    }

    private EditBox field(int x, int y, int width, String value, String hint, int length) {
        EditBox box = new EditBox(font, x, y, width, 20, Component.translatable(hint));
        // The limit is set before the value so the box never holds more than length characters.
        box.setMaxLength(length);
        box.setValue(value);
        box.setHint(Component.translatable(hint));
        return addRenderableWidget(box);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // While the menu is open the widgets and swatches get -1 as the mouse position so nothing
        // behind the menu shows hover.
        boolean menuOpen = folderMenu != null;
        super.extractRenderState(graphics, menuOpen ? -1 : mouseX, menuOpen ? -1 : mouseY, partialTick);
        int left = left();
        int top = top();
        graphics.centeredText(font, title, width / 2, top - 12, 0xFFFFFFFF);
        // Labels sit at top + 5, above the first row of boxes at top + 16; the position label sits
        // above the coordinate row at top + 56.
        graphics.text(font, Component.translatable("selvevel.waypoint.name"), left, top + 5, LABEL, true);
        graphics.text(font, Component.translatable("selvevel.waypoint.icon"), left + 116, top + 5, LABEL, true);
        graphics.text(font, Component.translatable("selvevel.waypoint.initials"), left + 160, top + 5, LABEL, true);
        graphics.text(font, Component.translatable("selvevel.waypoint.position"), left, top + 45, LABEL, true);
        graphics.text(font, Component.translatable("selvevel.waypoint.visibility"), left, top + VISIBILITY_Y - 11, LABEL, true);
        Component colourLabel = Component.translatable("selvevel.waypoint.colour");
        graphics.text(font, colourLabel, left, top + 81, LABEL, true);
        // Names the current colour when it matches a palette swatch.
        WaypointColours.Swatch current = WaypointColours.named(color);
        if (current != null) {
            graphics.text(font, Component.literal("\u00b7 ").append(current.name()),
                    left + font.width(colourLabel) + 4, top + 81, 0xFFFFFFFF, true);
        }
        drawSwatches(graphics, menuOpen ? -1 : mouseX, menuOpen ? -1 : mouseY);
        drawPreview(graphics);
        // Last, on a new stratum, so the menu floats over the form.
        FolderMenu menu = folderMenu;
        if (menu != null) {
            graphics.nextStratum();
            menu.draw(graphics, mouseX, mouseY);
        }
    }

    /** The wheel scrolls an open menu instead of the form behind it. */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (folderMenu != null) {
            folderMenu.scroll(scrollY);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private void drawSwatches(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Swatches fill a 16-column grid row by row; for example index 18 sits in column 2 of row
        // 1.
        int rows = WaypointColours.rows();
        int x0 = swatchX;
        int y0 = swatchY;
        int x1 = x0 + 16 * SLOT;
        int y1 = y0 + rows * SLOT;
        graphics.fill(x0 - 1, y0 - 1, x1 + 1, y1 + 1, 0x80000000);
        int hovered = swatchAt(mouseX, mouseY);
        int selected = -1;
        for (int i = 0; i < WaypointColours.ALL.size(); i++) {
            int sx = x0 + (i % 16) * SLOT;
            int sy = y0 + (i / 16) * SLOT;
            int argb = WaypointColours.ALL.get(i).argb();
            if (i == hovered) {
                // The hovered cell is filled grey first, and the 10 px colour square drawn inside
                // it leaves a 1 px grey border.
                graphics.fill(sx, sy, sx + SLOT, sy + SLOT, LABEL);
            }
            graphics.fill(sx + 1, sy + 1, sx + SLOT - 1, sy + SLOT - 1, argb);
            // The first swatch with exactly the current colour gets the ring.
            if ((argb & 0xFFFFFF) == (color & 0xFFFFFF) && selected < 0) {
                selected = i;
            }
        }
        // The ring is drawn after the loop so neighbouring swatches cannot paint over it: black 1
        // px outside the cell, white on its edge.
        if (selected >= 0) {
            int sx = x0 + (selected % 16) * SLOT;
            int sy = y0 + (selected / 16) * SLOT;
            ring(graphics, sx - 1, sy - 1, sx + SLOT + 1, sy + SLOT + 1, 0xFF000000);
            ring(graphics, sx, sy, sx + SLOT, sy + SLOT, 0xFFFFFFFF);
        }
        int barY = barY();
        int hueX = hueX();
        int shadeX = hueX + BAR_WIDTH + BAR_GAP;
        graphics.fill(hueX - 1, barY - 1, hueX + BAR_WIDTH + 1, barY + BAR_HEIGHT + 1, 0xFF000000);
        graphics.fill(shadeX - 1, barY - 1, shadeX + BAR_WIDTH + 1, barY + BAR_HEIGHT + 1, 0xFF000000);
        for (int i = 0; i < BAR_WIDTH; i++) {
            // t runs from 0 at the first column to exactly 1 at column 95; the shade bar uses the
            // current hue, so it changes as the hue moves.
            float t = i / (float) (BAR_WIDTH - 1);
            graphics.fill(hueX + i, barY, hueX + i + 1, barY + BAR_HEIGHT, WaypointColours.rgb(t, 1f, 1f));
            graphics.fill(shadeX + i, barY, shadeX + i + 1, barY + BAR_HEIGHT, WaypointColours.shade(hue, t));
        }
        // Markers use the same scale: hue 0.5 lands at round(47.5) = 48 px into the bar.
        marker(graphics, hueX + Math.round(hue * (BAR_WIDTH - 1)), barY);
        marker(graphics, shadeX + Math.round(shade * (BAR_WIDTH - 1)), barY);
        // The colour chip sits at left, top + 132, just left of the hex box at left + 24; color is
        // forced opaque inside its grey and black border.
        int chipX = left();
        int chipY = top() + 132;
        graphics.fill(chipX, chipY, chipX + 20, chipY + 20, LABEL);
        graphics.fill(chipX + 1, chipY + 1, chipX + 19, chipY + 19, 0xFF000000);
        graphics.fill(chipX + 2, chipY + 2, chipX + 18, chipY + 18, 0xFF000000 | color);
        if (hovered >= 0) {
            WaypointColours.Swatch swatch = WaypointColours.ALL.get(hovered);
            graphics.setTooltipForNextFrame(font,
                    Component.empty().append(swatch.name()).append(" " + WaypointColours.hex(swatch.argb())),
                    mouseX, mouseY);
        }
    }

    /**
     * Draws a 1 px outline just inside the rectangle; the side strips skip the corners the top and
     * bottom strips already cover.
     */
    private static void ring(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, int color) {
        graphics.fill(x0, y0, x1, y0 + 1, color);
        graphics.fill(x0, y1 - 1, x1, y1, color);
        graphics.fill(x0, y0 + 1, x0 + 1, y1 - 1, color);
        graphics.fill(x1 - 1, y0 + 1, x1, y1 - 1, color);
    }

    private static void marker(GuiGraphicsExtractor graphics, int x, int barY) {
        // A 3 px black post that reaches 2 px above and below the bar, with a 1 px white line down
        // its centre.
        graphics.fill(x - 1, barY - 2, x + 2, barY + BAR_HEIGHT + 2, 0xFF000000);
        graphics.fill(x, barY - 1, x + 1, barY + BAR_HEIGHT + 1, 0xFFFFFFFF);
    }

    private int barY() {
        int rows = WaypointColours.rows();
        // The bars sit 4 px below the last swatch row.
        return swatchY + rows * SLOT + 4;
    }

    private int hueX() {
        // Centre the pair as a whole: the two bars and the gap between them share the form width.
        return left() + (FORM - (2 * BAR_WIDTH + BAR_GAP)) / 2;
    }

    private int swatchAt(double mouseX, double mouseY) {
        // Checked before the division because a cast would round small negative offsets to column
        // 0.
        if (mouseX < swatchX || mouseY < swatchY) {
            return -1;
        }
        // For example a point 30 px right and 13 px down from the grid corner gives column 2, row
        // 1 and index 18.
        int column = (int) ((mouseX - swatchX) / SLOT);
        int row = (int) ((mouseY - swatchY) / SLOT);
        int i = row * 16 + column;
        return column < 16 && i < WaypointColours.ALL.size() ? i : -1;
    }

    /** 1 for the hue bar, 2 for shade, 0 for neither, each padded for an easy grab. */
    private int barAt(double mouseX, double mouseY) {
        int barY = barY();
        // The grab area is 2 px taller than the bar at top and bottom and 1 px wider at each side;
        // the hue bar is tested first.
        if (mouseY < barY - 2 || mouseY >= barY + BAR_HEIGHT + 2) {
            return 0;
        }
        int hueX = hueX();
        int shadeX = hueX + BAR_WIDTH + BAR_GAP;
        if (mouseX >= hueX - 1 && mouseX < hueX + BAR_WIDTH + 1) {
            return 1;
        }
        return mouseX >= shadeX - 1 && mouseX < shadeX + BAR_WIDTH + 1 ? 2 : 0;
    }

    private void dragBar(int bar, double mouseX) {
        int start = bar == 1 ? hueX() : hueX() + BAR_WIDTH + BAR_GAP;
        // The offset is clamped to 0..1 over 95 px, so with mouseX 48 px into the bar t = 48 / 95,
        // about 0.505.
        float t = (float) Math.max(0, Math.min(1, (mouseX - start) / (double) (BAR_WIDTH - 1)));
        if (bar == 1) {
            // Hue is kept below 1, at most 0.999.
            hue = Math.min(t, 0.999f);
        } else {
            shade = t;
        }
        // The colour is rebuilt from both bars so either drag changes it.
        color = WaypointColours.shade(hue, shade);
        // The hex responder sees the colour already set and leaves the bars where they are.
        hex.setValue(WaypointColours.hex(color));
    }

    private void pick(int argb) {
        // Sets the colour, moves the bars to it, then echoes it into the hex box, whose responder
        // then sees no change.
        color = argb;
        matchBars();
        hex.setValue(WaypointColours.hex(argb));
    }

    /** Rests the bars on a colour, keeping the hue when the colour has none (white). */
    private void matchBars() {
        // A colour with saturation at or below 0.05 keeps the previous hue, so picking white or
        // grey does not snap the hue bar to 0.
        float[] hsv = WaypointColours.hsv(color);
        if (hsv[1] > 0.05f) {
            hue = hsv[0];
        }
        shade = WaypointColours.shadeOf(color);
    }

    private void drawPreview(GuiGraphicsExtractor graphics) {
        int left = left();
        int x0 = left + PREVIEW_LEFT;
        int x1 = left + WIDTH;
        int y0 = previewTop();
        int y1 = previewBottom();
        graphics.text(font, Component.translatable("selvevel.waypoint.preview"), x0, top() + 5, LABEL, true);
        ScreenArt.list(graphics, x0, y0, x1, y1);
        // The preview is refilled every frame so it follows the form as it is typed.
        preview.name = typedName();
        preview.initials = initials.getValue().trim();
        preview.color = color;
        preview.kind = waypoint.kind;
        preview.icon = icon;
        // The pin is drawn at scale 2, so its top lies 2 * (headAbove + radius) above the tip;
        // rise is how far that reaches above the piece's own tip row.
        float radius = Pins.reach(preview, 15) - 1.0f;
        int rise = Math.round(2.0f * (Pins.headAbove(preview, 15) + radius)) - piece.tipY();
        int total = rise + piece.outerHeight();
        int pieceX = (x0 + x1) / 2 - piece.outerWidth() / 2;
        // The piece plus the pin rise is centred in the preview box, then moved down by rise so
        // the pin head stays inside.
        int pieceY = y0 + (y1 - y0 - total) / 2 + rise;
        // A coordinate that does not read falls back to the saved value, so the piece always has a
        // place to show.
        piece.draw(graphics, pieceX, pieceY, new MapPiece.Place(waypoint.dimension,
                typed(x, waypoint.x), typed(y, waypoint.y), typed(z, waypoint.z)));
        graphics.text(font, Component.translatable("selvevel.waypoint.folder_caption"),
                x0, y1 + 3, LABEL, true);
        // The push and pop scope the translate and scale to the pin alone.
        graphics.pose().pushMatrix();
        graphics.pose().translate(pieceX + piece.tipX(), pieceY + piece.tipY());
        graphics.pose().scale(2.0f);
        Pins.standing(graphics, preview, 0.0f, 0.0f, 15);
        graphics.pose().popMatrix();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // An open menu first, so a click anywhere dispatches it and the form behind stays inert.
        if (folderMenu != null) {
            clickFolderMenu(event.x(), event.y(), event.button());
            return true;
        }
        // Swatches and bars are tried before the widgets.
        return clicked(event.x(), event.y(), event.button()) || super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // An active bar drag or an open menu takes the drag before the widgets do.
        return dragged(event.x(), event.y()) || super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Always clears the bar drag, wherever the button comes up.
        released();
        return super.mouseReleased(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The menu takes every key while it is open.
        if (folderMenu != null) {
            keyFolderMenu(event.key());
            return true;
        }
        return super.keyPressed(event);
    }

    private boolean clicked(double mouseX, double mouseY, int button) {
        // Only the left button picks a swatch or grabs a bar; other buttons go straight to the widgets.
        if (button != InputConstants.MOUSE_BUTTON_LEFT) {
            return false;
        }
        int i = swatchAt(mouseX, mouseY);
        // Swatches are tested before the bars; a swatch click sets the colour and does not start a
        // drag.
        if (i >= 0) {
            pick(WaypointColours.ALL.get(i).argb());
            return true;
        }
        int bar = barAt(mouseX, mouseY);
        if (bar != 0) {
            // Remembering the bar lets a drag keep moving it after the cursor leaves the bar's
            // grab area.
            dragging = bar;
            dragBar(bar, mouseX);
            return true;
        }
        return false;
    }

    private boolean dragged(double mouseX, double mouseY) {
        // While the menu is open it owns the drag, so a stroke across the form cannot move a bar.
        if (folderMenu != null) {
            return folderMenu.drag(mouseY);
        }
        if (dragging == 0) {
            return false;
        }
        dragBar(dragging, mouseX);
        return true;
    }

    private void released() {
        dragging = 0;
        if (folderMenu != null) {
            folderMenu.release();
        }
    }

    public @Nullable FolderMenu folderMenu() {
        return folderMenu;
    }

    public @Nullable Button folderButton() {
        return folderButton;
    }

    public Waypoint waypoint() {
        return waypoint;
    }

    /** The typed name, or the saved name while the field is blank or still shows the shown name. */
    private String typedName() {
        String typed = name.getValue().trim();
        // Cut to MAX_NAME because the name box holds no more than that, so an unedited clipped
        // name still matches.
        String shown = waypoint.shownName();
        shown = shown.length() > MAX_NAME ? shown.substring(0, MAX_NAME) : shown;
        return typed.isEmpty() || typed.equals(shown.trim()) ? waypoint.name : typed;
    }

    /** A copy of the waypoint with the form's values, or {@code null} while a coordinate does not read. */
    private @Nullable Waypoint shown() {
        Integer x = coordinate(this.x);
        Integer y = coordinate(this.y);
        Integer z = coordinate(this.z);
        if (x == null || y == null || z == null) {
            return null;
        }
        // Coordinates come from coordinate(), so a blank box contributes the viewer's position;
        // kind and created are carried over from the edited waypoint.
        Waypoint shown = new Waypoint(typedName(), x, y, z, waypoint.dimension, color);
        shown.kind = waypoint.kind;
        shown.created = waypoint.created;
        String initials = this.initials.getValue().trim();
        // A blank initials box keeps the initials the new Waypoint already has.
        shown.initials = initials.isEmpty() ? shown.initials : initials;
        return shown;
    }

    private void share() {
        Waypoint shown = shown();
        if (shown == null) {
            return;
        }
        // The screen closes only when the send reports success.
        if (WaypointShare.send(shown)) {
            onClose();
        }
    }

    private void teleport() {
        Waypoint shown = shown();
        if (shown == null) {
            return;
        }
        // Uses the typed coordinates, not the saved ones, so teleporting does not require saving
        // first.
        Waypoints.teleport(shown.dimension, shown.x, shown.y, shown.z);
        onClose();
    }

    private void save() {
        Waypoint shown = shown();
        if (shown == null) {
            return;
        }
        WaypointStore store = WaypointStore.get();
        // If the store is absent or no longer holds an existing waypoint, the screen closes
        // without writing anything.
        if (store == null || gone(store)) {
            onClose();
            return;
        }
        // For a new waypoint every field is written regardless of the snapshot.
        boolean all = isNew;
        // Only values that differ from what the screen opened with are written back.
        boolean renamed = all || renamed();
        boolean movedX = all || shown.x != opened.x();
        boolean movedY = all || shown.y != opened.y();
        boolean movedZ = all || shown.z != opened.z();
        // When the waypoint's dimension changed while the screen was open and a coordinate was
        // edited, all coordinates are written and the opened dimension is restored.
        boolean otherDimension = !all && !waypoint.dimension.equals(opened.dimension())
                && (movedX || movedY || movedZ);
        if (otherDimension) {
            movedX = movedY = movedZ = true;
        }
        // For portal kinds, edited becomes true only when a written value really differs from the
        // current waypoint, and |= keeps an earlier true.
        waypoint.edited |= waypoint.kind.isPortal()
                && (renamed && !shown.name.equals(waypoint.name)
                || movedX && shown.x != waypoint.x
                || movedY && shown.y != waypoint.y
                || movedZ && shown.z != waypoint.z);
        if (renamed) {
            waypoint.name = shown.name;
        }
        // Unlike shown(), the raw trimmed text is written, so a cleared initials box saves empty
        // initials.
        String initials = this.initials.getValue().trim();
        if (all || !initials.equals(opened.initials())) {
            waypoint.initials = initials;
        }
        // The dimension is set back to the opened one before the coordinates, and onMapInUse is
        // told about the waypoint.
        if (otherDimension) {
            waypoint.dimension = opened.dimension();
            store.onMapInUse(waypoint);
        }
        if (movedX) {
            waypoint.x = shown.x;
        }
        if (movedY) {
            waypoint.y = shown.y;
        }
        if (movedZ) {
            waypoint.z = shown.z;
        }
        if (all || color != opened.color()) {
            waypoint.color = color;
        }
        if (all || !icon.equals(opened.icon())) {
            waypoint.icon = icon;
        }
        if (all || inWorld != opened.inWorld() || onMinimap != opened.onMinimap() || onMap != opened.onMap()) {
            waypoint.setShownOn(inWorld, onMinimap, onMap);
        }
        if (all || !folder.equals(opened.folder())) {
            waypoint.folder = folder;
        }
        // Saving turns a temporary waypoint into a manual one.
        if (waypoint.kind == Waypoint.Kind.TEMPORARY) {
            waypoint.kind = Waypoint.Kind.MANUAL;
        }
        // A new waypoint is added to the store; an existing one only signals a change.
        if (isNew) {
            store.add(waypoint);
        } else {
            store.changed();
        }
        onClose();
    }

    /** Whether the typed name reads as different from what the screen opened with. */
    private boolean renamed() {
        // Compares against the opened shown name, so a blank box or one still showing that name
        // never renames.
        String typed = name.getValue().trim();
        String shown = opened.shownName();
        shown = shown.length() > MAX_NAME ? shown.substring(0, MAX_NAME) : shown;
        return !typed.isEmpty() && !typed.equals(shown.trim());
    }

    /** The field's coordinate, or the saved value while it does not read. */
    private int typed(EditBox box, int saved) {
        // Used by the preview, which must always have a number to draw.
        Integer value = coordinate(box);
        return value == null ? saved : value;
    }

    private @Nullable Integer coordinate(EditBox box) {
        // A box of only spaces counts as blank and reads as the viewer's position.
        return box.getValue().isBlank() ? here(box) : parse(box.getValue());
    }

    /**
     * The viewer's block position on the box's axis: the value a blank field holds. {@code null}
     * while there is no viewer or no current dimension.
     */
    private @Nullable Integer here(EditBox box) {
        Entity viewer = MapSession.viewer();
        String dimension = Waypoints.dimension();
        if (viewer == null || dimension == null) {
            return null;
        }
        // Height is never scaled between dimensions.
        if (box == y) {
            return viewer.blockPosition().getY();
        }
        // From another dimension, the position is scaled into the waypoint's dimension.
        double scale = dimension.equals(waypoint.dimension) ? 1.0
                : viewer.level().dimensionType().coordinateScale() / MapScreen.dimensionScale(waypoint.dimension);
        return Mth.floor((box == x ? viewer.blockPosition().getX() : viewer.blockPosition().getZ()) * scale);
    }

    /** Shows the viewer's position as each coordinate field's hint, or the axis name without one. */
    private void hintHere() {
        hintHere(x, "selvevel.waypoint.x");
        hintHere(y, "selvevel.waypoint.y");
        hintHere(z, "selvevel.waypoint.z");
    }

    private void hintHere(EditBox box, String axis) {
        Integer here = here(box);
        // The hint is the viewer's position on that axis, or the axis name when there is no
        // position, in dark grey.
        box.setHint((here == null ? Component.translatable(axis) : Component.literal(Integer.toString(here)))
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    private static @Nullable Integer parse(String text) {
        try {
            // Leading and trailing spaces are ignored; "+5" reads as 5, while "12.5" or a value
            // outside the int range reads as null.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Whether the edited waypoint is no longer held by the store. */
    private boolean gone(WaypointStore store) {
        // A new waypoint is never gone, since it is not in the store until saved.
        return !isNew && !store.holds(waypoint);
    }

    @Override
    public void tick() {
        super.tick();
        // The viewer moves, so the hints are refreshed every tick.
        hintHere();
        piece.tick();
    }

    @Override
    public void removed() {
        // Closes the preview piece before the screen is taken down.
        piece.close();
        super.removed();
    }

    @Override
    public void onClose() {
        // Shows the parent screen, which may be null.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
