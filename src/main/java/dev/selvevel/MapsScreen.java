/*
 * Lists the saved maps of one dimension and lets the player switch dimension, select a row,
 * create, use, rename or delete a map (delete needs a second confirming click). Each
 * rebuildWidgets reruns init, which re-reads the dimension list and rows from Maps.get(), starts
 * background size lookups and recreates every button, while dimension, selected and scroll carry
 * over in fields. placeRowButtons moves the Use/Rename/Delete buttons, or the confirm button when
 * armed, onto the selected row. It runs again whenever the selection, scroll or armed state
 * changes. extractBackground draws the rows from the same fields, and clicks on rows select them
 * or, on a quick second click, use the map.
 */
package dev.selvevel;

import com.mojang.blaze3d.platform.InputConstants;

import dev.selvevel.Maps.Info;
import dev.selvevel.waypoint.ScreenArt;
import dev.selvevel.waypoint.WaypointStore;
import dev.selvevel.waypoint.Waypoints;

import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public final class MapsScreen extends Screen {
    private static final int LIST_WIDTH = 340;
    private static final int NEW_WIDTH = 100;
    private static final int ROW = 24;
    private static final int PITCH = 26;
    private static final int BAR_Y = 22;
    private static final int LIST_TOP = 48;
    private static final int ARROW = 20;
    private static final int NAME_WIDTH = 160;
    private static final int TEXT_LEFT = 6;
    private static final int ACTION_GAP = 2;
    /**
     * A second click on the same row within this many milliseconds counts as a double click in
     * clicked() and uses that map.
     */
    private static final long DOUBLE_CLICK_MS = 250L;
    private static final int DETAIL = 0xFF909090;
    private static final int HINT = 0xFFA0A0A0;

    /**
     * One future per listed map folder, refilled in each init; detail() reads only completed ones,
     * so a row shows an ellipsis until its size is known.
     */
    private final Map<Path, CompletableFuture<Long>> sizes = new ConcurrentHashMap<>();

    private final @Nullable Screen parent;
    private final List<String> dimensions = new ArrayList<>();
    private @Nullable String dimension;
    private final List<Info> rows = new ArrayList<>();
    private @Nullable String selected;
    /**
     * Set by Delete; while true the confirm button replaces the row actions, and any click not on
     * confirm clears it.
     */
    private boolean armed;

    private final List<Button> actions = new ArrayList<>();
    private @Nullable Button use;
    private @Nullable Button delete;
    private @Nullable Button confirm;

    /**
     * Index of the first visible row, kept within 0..maxScroll() by scrollTo.
     */
    private int scroll;
    private int listBottom;
    private int visibleRows;
    private long lastClick;
    private @Nullable String lastClicked;

    public MapsScreen(@Nullable Screen parent) {
        super(Component.translatable("selvevel.maps.title"));
        this.parent = parent;
    }

    /**
     * Only records what to show; the next init drops a selection that is not among that
     * dimension's rows.
     */
    void show(String dimension, @Nullable String selected) {
        this.dimension = dimension;
        this.selected = selected;
        this.armed = false;
    }

    /**
     * The LinkedHashSet keeps the three vanilla dimensions first and drops duplicates; since a
     * non-null dimension is always added, the fallback below runs only when dimension is null,
     * picking the player's dimension or else the overworld.
     */
    private void collectDimensions(@Nullable String here, @Nullable Maps maps) {
        var found = new LinkedHashSet<String>(List.of(
                "minecraft:overworld", "minecraft:the_nether", "minecraft:the_end"));
        if (here != null) found.add(here);
        if (dimension != null) found.add(dimension);
        if (maps != null) found.addAll(maps.dimensions());
        dimensions.clear();
        dimensions.addAll(found);
        if (dimension == null || !dimensions.contains(dimension)) {
            dimension = here != null ? here : dimensions.get(0);
            selected = null;
        }
    }

    /**
     * floorMod wraps both ways: with three dimensions at index 0, step -1 gives floorMod(-1, 3) =
     * 2, the last one. lastClicked is cleared so the first click in the new dimension cannot count
     * as a double click.
     */
    private void step(int step) {
        lastClicked = null;
        int index = dimensions.indexOf(dimension);
        show(dimensions.get(Math.floorMod(index + step, dimensions.size())), null);
        scroll = 0;
        rebuildWidgets();
    }

    @Override
    protected void init() {
        // Null when no level is loaded, as on a title screen.
        String here = minecraft.level == null ? null : minecraft.level.dimension().identifier().toString();
        Maps maps = Maps.get();
        collectDimensions(here, maps);
        rows.clear();
        sizes.clear();
        if (maps != null) {
            rows.addAll(maps.list(dimension));
            for (Info info : rows) {
                sizes.put(info.folder(), CompletableFuture.supplyAsync(() -> Maps.size(info.folder())));
            }
        }
        // A selection from a deleted map or from another dimension would name no row, so it is
        // cleared.
        if (selected != null && rows.stream().noneMatch(row -> row.id().equals(selected))) {
            selected = null;
        }
        armed = false;

        int cx = width / 2;
        int left = cx - LIST_WIDTH / 2;
        int footer = height - 28;
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE,
                b -> onClose()).bounds(cx - 100, footer, 200, 20).build());
        listBottom = footer - 10;

        // Right edge of the dimension name field, which starts after the "<" arrow; the ">" arrow
        // sits just past it.
        int nameRight = left + ARROW + ACTION_GAP + NAME_WIDTH;
        addRenderableWidget(Button.builder(Component.literal("<"),
                b -> step(-1)).bounds(left, BAR_Y, ARROW, ARROW).build());
        addRenderableWidget(Button.builder(Component.literal(">"),
                b -> step(1)).bounds(nameRight + ACTION_GAP, BAR_Y, ARROW, ARROW).build());
        var newMap = addRenderableWidget(Button.builder(Component.translatable("selvevel.maps.new"),
                b -> minecraft.gui.setScreen(new MapNameScreen(this, dimension, null)))
                .bounds(left + LIST_WIDTH - NEW_WIDTH, BAR_Y, NEW_WIDTH, 20).build());
        // Without a Maps instance there is nowhere to create a map, so New stays disabled.
        newMap.active = maps != null;

        // The list order Use, Rename, Delete is the left-to-right order placeRowButtons lays them
        // out in.
        actions.clear();
        use = action(Component.translatable("selvevel.maps.use"), () -> use(selected));
        actions.add(use);
        actions.add(action(Component.translatable("selvevel.maps.rename"), () -> {
            if (selected != null) minecraft.gui.setScreen(new MapNameScreen(this, dimension, selected));
        }));
        delete = action(Component.translatable("selvevel.waypoint.delete").withStyle(ChatFormatting.RED), () -> {
            armed = true;
            placeRowButtons();
        });
        actions.add(delete);
        // Deletes only while armed with a selection, and looks up Maps again at press time; its
        // width and position are set later by placeRowButtons.
        confirm = addRenderableWidget(Button.builder(
                Component.translatable("selvevel.menu.delete_confirm").withStyle(ChatFormatting.RED), b -> {
                    Maps current = Maps.get();
                    if (armed && selected != null && current != null) {
                        current.delete(dimension, selected);
                        selected = null;
                        rebuildWidgets();
                    }
                }).size(ARROW, ARROW).build());

        // Rows that fit below the list top, at least one; for height 240, listBottom is 202 and
        // (202 - 48 - 2) / 26 = 5.
        visibleRows = Math.max(1, (listBottom - LIST_TOP - 2) / PITCH);
        // Must follow visibleRows and the button setup: it re-clamps the kept scroll against the
        // new row count and then places the row buttons.
        scrollTo(scroll);
    }

    /**
     * Width is the label plus 10 pixels, never under 32; a 40-pixel label gives a 50-pixel button.
     */
    private Button action(Component label, Runnable onPress) {
        return addRenderableWidget(Button.builder(label, b -> onPress.run())
                .size(Math.max(32, font.width(label) + 10), 20).build());
    }

    private void use(@Nullable String id) {
        Maps maps = Maps.get();
        if (id != null && maps != null && dimension != null) {
            maps.use(dimension, id);
            // Rebuilding reloads the rows, so the in-use marker moves to the chosen map.
            rebuildWidgets();
        }
    }

    private @Nullable Info selectedInfo() {
        for (Info info : rows) if (info.id().equals(selected)) return info;
        return null;
    }

    /** The buttons a row keeps: the active map cannot be used or deleted, so Use and Delete are dropped. */
    private List<Button> rowActions() {
        Info info = selectedInfo();
        if (info != null && info.active()) {
            return actions.stream().filter(b -> b != use && b != delete).toList();
        }
        return actions;
    }

    /**
     * Starts at minus one gap so n buttons add n - 1 gaps: widths 50, 60 and 50 give -2 + 52 + 62
     * + 52 = 164.
     */
    private int actionsWidth() {
        int span = -ACTION_GAP;
        for (Button button : rowActions()) span += button.getWidth() + ACTION_GAP;
        return span;
    }

    private void placeRowButtons() {
        // Position relative to the first visible row; a selection missing from rows gives indexOf
        // -1, which is negative after subtracting scroll, so everything hides.
        int index = selected == null ? -1 : rows.indexOf(selectedInfo()) - scroll;
        boolean shown = index >= 0 && index < visibleRows;
        var buttons = rowActions();
        int span = actionsWidth();
        int right = width / 2 + LIST_WIDTH / 2 - ACTION_GAP;
        int y = shown ? rowY(index) + ACTION_GAP : 0;
        int x = right - span;
        // Every button is visited so the ones rowActions drops are hidden too, but x advances only
        // past kept ones, right-aligning the kept set.
        for (Button button : actions) {
            boolean has = buttons.contains(button);
            show(button, shown && !armed && has);
            button.setPosition(x, y);
            if (has) x += button.getWidth() + ACTION_GAP;
        }
        if (confirm != null) {
            show(confirm, shown && armed);
            // Confirm takes exactly the kept buttons' span and left edge, replacing them in place.
            confirm.setRectangle(span, ARROW, right - span, y);
        }
    }

    /**
     * Hidden buttons are also made inactive so they cannot be pressed.
     */
    private static void show(Button button, boolean shown) {
        button.visible = shown;
        button.active = shown;
    }

    /**
     * Rows start 2 pixels below the list top and repeat every PITCH (26) pixels, each ROW (24)
     * tall, leaving a 2-pixel gap.
     */
    private int rowY(int index) {
        return LIST_TOP + 2 + index * PITCH;
    }

    private int maxScroll() {
        return Math.max(0, rows.size() - visibleRows);
    }

    private void scrollTo(int scroll) {
        this.scroll = Math.max(0, Math.min(scroll, maxScroll()));
        placeRowButtons();
    }

    /**
     * Returns an index into rows, or -1 outside the list, past the last row, or in a gap: y =
     * LIST_TOP + 53 falls in slot 1 but is at or below rowY(1) + 24, so -1.
     */
    private int rowAt(double x, double y) {
        int left = width / 2 - LIST_WIDTH / 2;
        if (x < left || x >= left + LIST_WIDTH || y < LIST_TOP || y >= listBottom) return -1;
        int index = (int) ((y - LIST_TOP - 2) / PITCH);
        if (index < 0 || index >= visibleRows || scroll + index >= rows.size()) return -1;
        return y >= rowY(index) + ROW ? -1 : scroll + index;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        graphics.nextStratum();
        int cx = width / 2;
        int left = cx - LIST_WIDTH / 2;
        int right = left + LIST_WIDTH;
        graphics.centeredText(font, title, cx, 8, 0xFFFFFFFF);

        int nameLeft = left + ARROW + ACTION_GAP;
        ScreenArt.sprite(graphics, ScreenArt.TEXT_FIELD, nameLeft, BAR_Y, NAME_WIDTH, 20);
        String label = Waypoints.dimensionName(dimension).getString() + " (" + rows.size() + ")";
        graphics.centeredText(font, Component.literal(fit(label, NAME_WIDTH - 8)),
                nameLeft + NAME_WIDTH / 2, BAR_Y + 6, 0xFFFFFFFF);

        ScreenArt.list(graphics, 0, LIST_TOP, width, listBottom);
        if (rows.isEmpty()) {
            graphics.centeredText(font, Component.translatable("selvevel.maps.none"),
                    cx, LIST_TOP + 20, HINT);
        }

        WaypointStore store = WaypointStore.get();
        for (int i = 0; i < visibleRows && scroll + i < rows.size(); i++) {
            Info info = rows.get(scroll + i);
            int y = rowY(i);
            boolean active = info.id().equals(selected);
            if (active) ScreenArt.selection(graphics, left, y, right, y + ROW);
            // Text room on the selected row stops 4 pixels short of its action buttons; other rows
            // keep a TEXT_LEFT margin on the right.
            int room = right - (active ? actionsWidth() + ACTION_GAP * 2 : TEXT_LEFT) - (left + TEXT_LEFT);
            graphics.text(font, fit(info.name(), room), left + TEXT_LEFT, y + 4, 0xFFFFFFFF, true);
            graphics.text(font, fit(detail(info, store), room), left + TEXT_LEFT, y + 14, DETAIL, true);
        }

        if (maxScroll() > 0) {
            int track = listBottom - LIST_TOP;
            // Thumb length follows the visible share, clamped to 32..track - 8: a 154-pixel track
            // with 5 of 20 rows visible gives 38.
            int thumb = Math.max(32, Math.min(track - 8, track * visibleRows / Math.max(1, rows.size())));
            int offset = (track - thumb) * scroll / maxScroll();
            ScreenArt.scrollbar(graphics, right + ACTION_GAP * 2, LIST_TOP, listBottom, thumb, offset);
        }
    }

    /**
     * Joins the in-use marker, the size, a singular or plural waypoint count when a store exists,
     * and the creation day when the timestamp is positive.
     */
    private String detail(Info info, @Nullable WaypointStore store) {
        List<String> parts = new ArrayList<>();
        if (info.active()) parts.add(Component.translatable("selvevel.maps.in_use").getString());
        CompletableFuture<Long> size = sizes.get(info.folder());
        // join runs only on a finished, non-failed future, so drawing never blocks or throws; a
        // failed lookup stays an ellipsis, and zero bytes shows the empty label.
        Long bytes = size != null && size.isDone() && !size.isCompletedExceptionally() ? size.join() : null;
        parts.add(bytes == null ? CommonComponents.ELLIPSIS.getString()
                : bytes == 0 ? Component.translatable("selvevel.maps.empty").getString()
                : Maps.readableSize(bytes));
        if (store != null) {
            int count = store.count(dimension, info.id());
            parts.add(Component.translatable(count == 1 ? "selvevel.maps.waypoint" : "selvevel.maps.waypoints", count).getString());
        }
        if (info.created() > 0) {
            parts.add(Component.translatable("selvevel.maps.made", date(info.created())).getString());
        }
        return String.join("  ·  ", parts);
    }

    /**
     * Uses the system time zone and the locale's medium date style.
     */
    private static String date(long millis) {
        LocalDate day = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate();
        return day.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM));
    }

    /**
     * Cuts the text to leave room for the ellipsis; a width narrower than the ellipsis leaves only
     * the ellipsis.
     */
    private String fit(String text, int width) {
        if (font.width(text) <= width) return text;
        String ellipsis = CommonComponents.ELLIPSIS.getString();
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width(ellipsis))) + ellipsis;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // Moves one row per wheel event whatever its magnitude; a positive scrollY scrolls toward
        // the top.
        scrollTo(scroll - (int) Math.signum(scrollY));
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Disarming runs before the widgets see the click, yet a click on confirm keeps armed set,
        // so its handler still deletes.
        disarmUnless(event.x(), event.y());
        return super.mouseClicked(event, doubleClick) || clicked(event.x(), event.y(), event.button());
    }

    private void disarmUnless(double x, double y) {
        Button button = confirm;
        if (!armed || (button != null && button.isMouseOver(x, y))) return;
        armed = false;
        // Focus on a button that is about to be hidden is dropped.
        if (getFocused() == button || actions.contains(getFocused())) setFocused(null);
        placeRowButtons();
    }

    private boolean clicked(double x, double y, int button) {
        // Only the left button is handled here. Other buttons report the click as not handled.
        if (button != InputConstants.MOUSE_BUTTON_LEFT) return false;
        int nameLeft = width / 2 - LIST_WIDTH / 2 + ARROW + ACTION_GAP;
        // Clicking the dimension name field advances to the next dimension, like ">".
        if (x >= nameLeft && x < nameLeft + NAME_WIDTH && y >= BAR_Y && y < BAR_Y + 20) {
            step(1);
            return true;
        }
        int row = rowAt(x, y);
        if (row < 0) return false;
        String id = rows.get(row).id();
        long now = System.currentTimeMillis();
        // Both branches record this click, so the next click on the same row within 250 ms counts
        // as a double click.
        if (id.equals(lastClicked) && now - lastClick < DOUBLE_CLICK_MS) {
            use(id);
        } else {
            selected = id;
            armed = false;
            placeRowButtons();
        }
        this.lastClick = now;
        this.lastClicked = id;
        return true;
    }

    @Override
    public void onClose() {
        // Returns to the screen this one was opened from, which may be null.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
