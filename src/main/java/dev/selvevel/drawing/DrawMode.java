package dev.selvevel.drawing;

import com.mojang.blaze3d.platform.InputConstants;

import dev.selvevel.render.MapViewport;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The map screen's drawing tools: freehand pen, straight lines that keep to the ground, areas,
 * notes, a ruler and an eraser, with a colour to draw in and undo. The tools and colours sit in a
 * bar down the left of the map while drawing is on.
 * <p>
 * Mouse buttons are numbered from 1 (left, which draws); the others pan. Keys are the keyboard's
 * usage codes, as the map screen gets them.
 */
public final class DrawMode {

    /** A pencil, for the button that turns drawing on. */
    public static final String[] PENCIL_ICON = {
            ".......##..", "......#..#.", ".....#..##.", "....#..#...", "...#..#....",
            "..#..#.....", ".#..#......", ".##.#......", ".###......."};

    private enum Tool {
        PEN(new String[] {"..........#", ".........##", "........##.", ".......##..", "......##...",
                ".....##....", "....##.....", "...##......", "..##.......", ".###.......", ".#........."}),
        LINE(new String[] {"##.........", "##.........", "..#........", "...#.......", "....#......",
                ".....#.....", "......#....", ".......#...", "........#..", ".........##", ".........##"}),
        AREA(new String[] {"...#####...", "..#.....#..", ".#.......#.", "#.........#", "#.........#",
                "#.........#", ".#.......#.", "..#######.."}),
        NOTE(new String[] {"###########", "#.........#", "#.#######.#", "#.........#", "#.#####...#",
                "#.........#", "#####.#####", "....#.#....", ".....#....."}),
        MEASURE(new String[] {"###########", "#.#.#.#.#.#", "#.#...#...#", "#.........#", "###########"}),
        ERASE(new String[] {".....####..", "....#...##.", "...#...###.", "..#...###..", ".#...###...",
                "#...###....", "#..###.....", ".####......"});

        final String[] icon;

        Tool(String[] icon) {
            this.icon = icon;
        }

        String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** The colours to draw in, opaque ARGB. */
    private static final int[] COLOURS = {
            0xFFEF4B4B, 0xFFFFC53D, 0xFF62D96B, 0xFF3FA9F5, 0xFF8E4EC6, 0xFFD6409F, 0xFFF2F2F2, 0xFF202428};

    /** The bar of tools and colours: its left, top, button side and swatch side. */
    private static final int BAR_X = 4, BAR_Y = 22, BUTTON = 20, SWATCH = 10;
    /** Screen pixels the cursor moves before the pen adds a point. */
    private static final double PEN_STEP = 3;
    private static final int NOTE_LENGTH = 64;
    private static final int UNDO_KEPT = 64;

    private boolean active;
    private Tool tool = Tool.PEN;
    private int colour = COLOURS[0];

    private @Nullable Font font;
    private Consumer<@Nullable EditBox> focus = box -> {};
    private Measure.@Nullable Picker screenPicker;
    private Supplier<String> dimension = () -> "";
    private @Nullable GroundSnap snap;
    private final Measure measure = new Measure();
    private final DrawingOverlay overlay = new DrawingOverlay();

    /** The points of the shape being drawn, as u, v pairs; null when none is. */
    private double @Nullable [] points;
    /** Whether a pen stroke follows the pressed button. */
    private boolean stroking;
    /** The dimension the shape in progress belongs to. */
    private String drawingIn = "";
    /** Where a note being typed stands, and the box its text goes in. */
    private double @Nullable [] notePoint;
    private @Nullable EditBox noteBox;
    /** The press began on the bar, so its release is the bar's. */
    private boolean pressOnBar;

    /** One change to the store, undone by doing the other half. */
    private record Change(Drawing drawing, boolean added, int index) {}

    private final Deque<Change> undo = new ArrayDeque<>();
    private final Deque<Change> redo = new ArrayDeque<>();

    /** Whether a Shift key is held now. */
    public static boolean shiftDown() {
        return Minecraft.getInstance().hasShiftDown();
    }

    /**
     * Sets the tools up for a new screen layout: where widgets go, what gets the keyboard, how a
     * screen point and a map point find their block, and the dimension shown.
     */
    public void init(Font font, Consumer<EditBox> add, Consumer<@Nullable EditBox> focus,
                     Measure.Picker screenPicker, GroundSnap.Picker mapPicker, Supplier<String> dimension) {
        this.font = font;
        this.focus = focus;
        this.screenPicker = screenPicker;
        this.dimension = dimension;
        this.snap = new GroundSnap(mapPicker);
        // The widgets are made anew on every layout; typed text carries over.
        String typed = noteBox == null ? "" : noteBox.getValue();
        noteBox = new EditBox(font, 0, 0, 120, 14, Component.translatable("selvevel.draw.note"));
        noteBox.setMaxLength(NOTE_LENGTH);
        noteBox.setHint(Component.translatable("selvevel.draw.note.hint"));
        noteBox.setValue(typed);
        noteBox.visible = notePoint != null;
        add.accept(noteBox);
        if (notePoint != null) focus.accept(noteBox);
    }

    public boolean active() {
        return active;
    }

    /** Turns drawing on or off; off drops whatever was in progress. */
    public void toggle() {
        active = !active;
        if (!active) {
            cancel();
            measure.clear();
        }
    }

    /** A press holds a tool: a pen stroke or a ruler being pulled. */
    public boolean holding() {
        return stroking || measure.dragging();
    }

    /** Whether a note's text is being typed, so every key goes to it. */
    public boolean typing() {
        return notePoint != null;
    }

    /** Whether this button pans the map while drawing: every one but the first, which draws. */
    public boolean pans(int button) {
        return button != InputConstants.MOUSE_BUTTON_LEFT;
    }

    /** Whether a screen point is on the bar of tools and colours. */
    public boolean onControls(double x, double y) {
        return active && barItem(x, y) != null;
    }

    /** Any press anywhere: one away from the note's box settles the note. */
    public void anyPress(double x, double y) {
        EditBox box = noteBox;
        if (notePoint != null && box != null && !(x >= box.getX() && x < box.getX() + box.getWidth()
                && y >= box.getY() && y < box.getY() + box.getHeight())) {
            finishNote();
        }
    }

    /** The view moved to another dimension: what was being drawn in this one is dropped. */
    public void leaveDimension() {
        cancel();
        measure.clear();
    }

    /** The screen goes: a note being typed is kept, anything else in progress dropped. */
    public void close() {
        if (notePoint != null) finishNote();
        cancel();
        measure.clear();
    }

    /** What the mouse and keys do with the tool in hand. */
    public Component help() {
        return Component.translatable("selvevel.draw.help." + tool.id());
    }

    // Mouse.

    public void press(MapViewport.View view, Font font, String dimension, double x, double y, int button) {
        pressOnBar = false;
        if (button != InputConstants.MOUSE_BUTTON_LEFT) return;
        Object item = barItem(x, y);
        if (item != null) {
            pressOnBar = true;
            if (item instanceof Tool picked) {
                cancel();
                tool = picked;
            } else {
                colour = (Integer) item;
            }
            return;
        }
        double[] point = mapPoint(view, x, y);
        switch (tool) {
            case PEN -> {
                drawingIn = dimension;
                points = point.clone();
                stroking = true;
            }
            case LINE -> {
                double[] placed = point;
                if (points != null && snap != null) {
                    double[] snapped = snap.snap(view, last(points), point, true);
                    if (snapped != null) placed = snapped;
                }
                addPoint(dimension, placed);
                if (snap != null) snap.clicked(view, placed);
            }
            case AREA -> addPoint(dimension, point);
            case NOTE -> startNote(view, dimension, point);
            case MEASURE -> {
                if (screenPicker != null) measure.start(point, screenPicker.at(x, y));
            }
            case ERASE -> { }
        }
    }

    public void drag(MapViewport.View view, Font font, String dimension, double x, double y) {
        follow(view, font, dimension, x, y);
    }

    /** The cursor moved while a tool holds the press. */
    public void follow(MapViewport.View view, Font font, String dimension, double x, double y) {
        double[] point = mapPoint(view, x, y);
        if (stroking && points != null) {
            double[] end = last(points);
            // A point only once the cursor has moved far enough on screen.
            if (Math.hypot(point[0] - end[0], point[1] - end[1]) * view.zoom() >= PEN_STEP) {
                points = append(points, point);
            }
        } else if (measure.dragging() && screenPicker != null) {
            measure.move(point, screenPicker.at(x, y));
        }
    }

    /**
     * A button came up. Returns whether drawing took it: the first button always, the third when
     * it finishes a line or area without having dragged.
     */
    public boolean release(MapViewport.View view, Font font, String dimension, double x, double y, int button,
                           boolean dragged) {
        if (pressOnBar) {
            pressOnBar = false;
            return true;
        }
        if (stroking) {
            stroking = false;
            finishShape(Drawing.Kind.STROKE);
            return true;
        }
        if (measure.dragging()) {
            measure.end();
            return true;
        }
        if (button == InputConstants.MOUSE_BUTTON_LEFT) {
            if (tool == Tool.ERASE && !dragged) {
                var store = DrawingStore.get();
                Drawing under = store == null ? null
                        : DrawingOverlay.under(font, view, store.in(dimension), x, y, true);
                if (under != null) remove(store, under);
            }
            return true;
        }
        if (button == InputConstants.MOUSE_BUTTON_RIGHT && !dragged && points != null) {
            finishShape(tool == Tool.AREA ? Drawing.Kind.AREA : Drawing.Kind.STROKE);
            return true;
        }
        return false;
    }

    // Keys.

    /** A key, as its usage code. Returns whether drawing took it. */
    public boolean key(int key, String dimension) {
        if (typing()) {
            switch (key) {
                case InputConstants.KEY_RETURN, InputConstants.KEY_NUMPADENTER -> finishNote();
                case InputConstants.KEY_ESCAPE -> cancelNote();
                default -> {
                    return false;            // the box types it
                }
            }
            return true;
        }
        if (!active) return false;
        boolean control = Minecraft.getInstance().hasControlDown();
        switch (key) {
            case InputConstants.KEY_ESCAPE -> { // drop what is in progress, else stop drawing
                if (points != null || measure.shown()) {
                    cancel();
                    measure.clear();
                } else {
                    toggle();
                }
                return true;
            }
            case InputConstants.KEY_RETURN, InputConstants.KEY_NUMPADENTER -> { // finishes a line or area
                if (points == null) return false;
                finishShape(tool == Tool.AREA ? Drawing.Kind.AREA : Drawing.Kind.STROKE);
                return true;
            }
            case InputConstants.KEY_BACKSPACE, InputConstants.KEY_DELETE -> { // take back the last point
                if (points == null) return false;
                points = points.length <= 2 ? null : Arrays.copyOf(points, points.length - 2);
                return true;
            }
            case 29 -> { // z
                if (!control) return false;
                step(shiftDown() ? redo : undo, shiftDown() ? undo : redo);
                return true;
            }
            case 28 -> { // y
                if (!control) return false;
                step(redo, undo);
                return true;
            }
            default -> {
                // 1 to 6 pick the tools.
                if (key >= 30 && key < 30 + Tool.values().length) {
                    cancel();
                    tool = Tool.values()[key - 30];
                    return true;
                }
                return false;
            }
        }
    }

    // Drawing.

    /** The stored drawings of the view's dimension, the one in progress and the ruler. */
    public void drawMap(GuiGraphicsExtractor graphics, Font font, MapViewport.View view, List<Drawing> drawings,
                        double mouseX, double mouseY, boolean hoverable) {
        Drawing preview = null;
        if (active && points != null) {
            double[] shown = points;
            // A line or area stretches to the cursor until the next point is placed.
            if (!stroking && hoverable && (tool == Tool.LINE || tool == Tool.AREA)) {
                double[] cursor = mapPoint(view, mouseX, mouseY);
                double[] end = tool == Tool.LINE && snap != null ? snap.snap(view, last(points), cursor, false) : cursor;
                shown = append(points, end == null ? cursor : end);
            }
            preview = new Drawing(tool == Tool.AREA && shown.length >= 6 ? Drawing.Kind.AREA : Drawing.Kind.STROKE,
                    drawingIn, colour, shown, "");
        }
        Drawing highlighted = active && tool == Tool.ERASE && hoverable
                ? DrawingOverlay.under(font, view, drawings, mouseX, mouseY, true) : null;
        overlay.draw(graphics, font, view, drawings, preview, highlighted, true);
        // The ruler and its reading go over everything, and only while drawing.
        Drawing ruler = measure.line();
        if (ruler != null && active) {
            overlay.draw(graphics, font, view, List.of(), ruler, null, false);
            measure.drawReading(graphics, font, view);
        }
        EditBox box = noteBox;
        if (notePoint != null && box != null) {
            box.setPosition(Math.round(view.screenX(notePoint[0])) - box.getWidth() / 2,
                    Math.round(view.screenY(notePoint[1])) - box.getHeight() / 2);
        }
    }

    /** The bar of tools and colours, while drawing. */
    public void drawControls(GuiGraphicsExtractor graphics) {
        if (!active) return;
        Tool[] tools = Tool.values();
        int bottom = BAR_Y + tools.length * BUTTON + 4 + (COLOURS.length + 1) / 2 * SWATCH;
        graphics.fill(BAR_X - 2, BAR_Y - 2, BAR_X + BUTTON + 2, bottom + 2, 0xC0101418);
        for (int i = 0; i < tools.length; i++) {
            int y = BAR_Y + i * BUTTON;
            icon(graphics, tools[i].icon, BAR_X, y, tools[i] == tool ? 0xFFFFFFFF : 0xFFA0A8B4);
            if (tools[i] == tool) outline(graphics, BAR_X, y, BUTTON, BUTTON, 0xFFFFFFFF);
        }
        for (int i = 0; i < COLOURS.length; i++) {
            int x = BAR_X + (i % 2) * SWATCH, y = BAR_Y + tools.length * BUTTON + 4 + (i / 2) * SWATCH;
            graphics.fill(x + 1, y + 1, x + SWATCH - 1, y + SWATCH - 1, COLOURS[i]);
            if (COLOURS[i] == colour) outline(graphics, x, y, SWATCH, SWATCH, 0xFFFFFFFF);
        }
    }

    /** A pixel pattern, '#' for a lit pixel, centred on a 20 by 20 button at x, y. */
    public static void icon(GuiGraphicsExtractor graphics, String[] pattern, int x, int y, int colour) {
        int width = pattern.length == 0 ? 0 : pattern[0].length();
        int left = x + (20 - width) / 2, top = y + (20 - pattern.length) / 2;
        for (int row = 0; row < pattern.length; row++) {
            for (int column = 0; column < pattern[row].length(); column++) {
                if (pattern[row].charAt(column) == '#') {
                    graphics.fill(left + column, top + row, left + column + 1, top + row + 1, colour);
                }
            }
        }
    }

    /** A one-pixel frame just inside the box. */
    public static void outline(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int colour) {
        graphics.fill(x, y, x + width, y + 1, colour);
        graphics.fill(x, y + height - 1, x + width, y + height, colour);
        graphics.fill(x, y + 1, x + 1, y + height - 1, colour);
        graphics.fill(x + width - 1, y + 1, x + width, y + height - 1, colour);
    }

    // Inner workings.

    /** The tool or colour (an Integer) at a screen point on the bar, or null. */
    private @Nullable Object barItem(double x, double y) {
        Tool[] tools = Tool.values();
        if (x >= BAR_X && x < BAR_X + BUTTON && y >= BAR_Y && y < BAR_Y + tools.length * BUTTON) {
            return tools[(int) ((y - BAR_Y) / BUTTON)];
        }
        double top = BAR_Y + tools.length * BUTTON + 4;
        if (x >= BAR_X && x < BAR_X + 2 * SWATCH && y >= top) {
            int i = (int) ((y - top) / SWATCH) * 2 + (int) ((x - BAR_X) / SWATCH);
            if (i < COLOURS.length) return COLOURS[i];
        }
        return null;
    }

    /** The map point under a screen point of the view. */
    private static double[] mapPoint(MapViewport.View view, double x, double y) {
        return new double[] {
                view.centerU() + (x - view.x() - view.width() / 2.0) / view.zoom(),
                view.centerV() + (y - view.y() - view.height() / 2.0) / view.zoom()};
    }

    private static double[] last(double[] points) {
        return new double[] {points[points.length - 2], points[points.length - 1]};
    }

    private static double[] append(double[] points, double[] point) {
        double[] out = Arrays.copyOf(points, points.length + 2);
        out[points.length] = point[0];
        out[points.length + 1] = point[1];
        return out;
    }

    private void addPoint(String dimension, double[] point) {
        if (points == null) {
            drawingIn = dimension;
            points = point.clone();
        } else {
            points = append(points, point);
        }
    }

    /** Keeps the shape in progress when it has enough points, and starts afresh. */
    private void finishShape(Drawing.Kind kind) {
        double[] done = points;
        points = null;
        if (done == null) return;
        var drawing = new Drawing(kind, drawingIn, colour, done, "");
        var store = DrawingStore.get();
        if (store != null && drawing.complete()) {
            store.add(drawing);
            remember(new Change(drawing, true, -1));
        }
    }

    private void startNote(MapViewport.View view, String dimension, double[] point) {
        drawingIn = dimension;
        notePoint = point;
        EditBox box = noteBox;
        if (box != null) {
            box.setValue("");
            box.visible = true;
            focus.accept(box);
        }
    }

    private void finishNote() {
        double[] point = notePoint;
        EditBox box = noteBox;
        String text = box == null ? "" : box.getValue().strip();
        cancelNote();
        var store = DrawingStore.get();
        if (point == null || store == null) return;
        var note = new Drawing(Drawing.Kind.NOTE, drawingIn, colour, point, text);
        if (note.complete()) {
            store.add(note);
            remember(new Change(note, true, -1));
        }
    }

    private void cancelNote() {
        notePoint = null;
        EditBox box = noteBox;
        if (box != null) {
            box.visible = false;
            box.setValue("");
            focus.accept(null);
        }
    }

    /** Drops the shape in progress and a note being typed. */
    private void cancel() {
        points = null;
        stroking = false;
        if (notePoint != null) cancelNote();
    }

    private void remove(DrawingStore store, Drawing drawing) {
        int index = store.remove(drawing);
        if (index >= 0) remember(new Change(drawing, false, index));
    }

    private void remember(Change change) {
        undo.push(change);
        if (undo.size() > UNDO_KEPT) undo.removeLast();
        redo.clear();
    }

    /** Undoes the newest change of {@code from} and files its reverse in {@code to}. */
    private void step(Deque<Change> from, Deque<Change> to) {
        var store = DrawingStore.get();
        Change change = from.poll();
        if (store == null || change == null) return;
        if (change.added()) {
            int index = store.remove(change.drawing());
            if (index >= 0) to.push(new Change(change.drawing(), false, index));
        } else {
            store.restore(change.drawing(), change.index());
            to.push(new Change(change.drawing(), true, -1));
        }
    }
}
