package dev.selvevel;

import com.mojang.blaze3d.platform.InputConstants;

import dev.selvevel.data.ImageExport;
import dev.selvevel.data.TileStore;
import dev.selvevel.drawing.Drawing;
import dev.selvevel.drawing.DrawingOverlay;
import dev.selvevel.drawing.DrawingStore;
import dev.selvevel.render.MapViewport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

import org.jspecify.annotations.Nullable;

/**
 * The first step of exporting a picture: you choose what part of the map to include — an area
 * you frame on the live map (the default), or everything explored on that level — and the detail.
 * It lists the pixel size it would be, refuses a size too large, and on save hands off to
 * {@link MapExport}. Cave levels export the slice alone, and never at night.
 */
public final class ExportScreen extends Screen {
    private static final int SIDEBAR = 112;
    private static final int FOOTER = 28;
    private static final int PANEL = 0xC0000000;
    private static final int EDGE = 0xFF3A3A42;
    private static final int MUTED = 0xFFB4BCC8;
    private static final int DIM = 0x90000000;
    /** Screen pixels within which a box edge or a handle grabs. */
    private static final int GRAB = 4;
    /** The narrowest, in blocks, a dragged edge leaves the box. */
    private static final int MIN_BOX = 16;
    /** The farthest a typed corner may lie from the origin — the world's own limit. */
    private static final int FARTHEST = 30_000_000;
    /** Text colour of a corner field that doesn't read. */
    private static final int INVALID_TEXT = 0xFFFF0000;

    /** One number in pasted text. */
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(?:\\.\\d+)?");

    /** The detail buttons, finest first; the number is the pixels each block takes. */
    private static final String[] DETAIL_LABELS = {"4", "2", "1", "½"};

    // Which edges a grip drags — a handle drags two at once.
    private static final int LEFT = 1;
    private static final int RIGHT = 2;
    private static final int TOP = 4;
    private static final int BOTTOM = 8;
    /** The whole box, dragged from inside it. */
    private static final int MOVE = 16;
    /** No grip at all — the map itself is being carried. */
    private static final int PAN = 32;

    private final MapScreen parent;
    private final int layer;
    private final MapViewport viewport = new MapViewport();
    private final DrawingOverlay drawingOverlay = new DrawingOverlay();

    // The preview's own viewport, centred on the part of the screen right of the sidebar.
    private double centerU;
    private double centerV;
    private double zoom;
    /** Whole map or an area, as the tabs choose. */
    private boolean whole;
    /** The area's corners in map terms: x0/z0 the low ones, x1/z1 the high. */
    private int x0;

    private int z0;

    private int x1;
    private int z1;

    // The same four corners as world X/Z pairs, as typed; dragging the box rewrites them.
    private final EditBox[] corners = new EditBox[4];

    /** Whether the fields hold four numbers a box can be cut from. */
    private boolean cornersRead = true;

    /** Set while the fields are written from code, so their responders ignore it. */
    private boolean writing;
    /** The last text out, so an echo of it never reads as typing. */
    private final String[] cornerText = {"", "", "", ""};
    /** How far down the fields sit — they shift with the checkboxes above them. */
    private int cornersY;

    /** The four corners grabbed, the drag's to move from — whole blocks, that being what the fields hold. */
    private final int[] held = new int[4];

    // How far the drag has carried, unrounded, so small moves add up.
    private double draggedX;

    private double draggedZ;

    /** The whole-map extent: {U0, V0, U1, V1}, or null when nothing is explored. */
    private double @Nullable [] explored;

    /** What's being found for whole-map, waiting to be framed — drawn empty meanwhile. */
    private @Nullable CompletableFuture<double @Nullable []> finding;

    private @Nullable TileStore boundsStore;
    /** Which detail was chosen, or -1 to pick one by size. */
    private int chosenLod = -1;

    private final Button[] detail = new Button[4];
    private @Nullable Button save;

    private boolean withDrawings = true;
    /** Whether to bake in nightfall instead of the time of day. */
    private boolean atNight;

    /** What the drag holds: edge bits, MOVE or PAN; 0 while nothing is held. */
    private int grip;

    private int pressButton = -1;

    // Whether each detail button last got the too-big tooltip, so it's only set on a change.
    private final boolean[] tooBig = new boolean[4];

    public ExportScreen(MapScreen parent, double centerU, double centerV, double zoom, int layer, int width, int height) {
        super(Component.translatable("selvevel.export.title"));
        this.parent = parent;
        this.layer = layer;
        this.zoom = zoom;
        // 56 and 14 are half of SIDEBAR and FOOTER. The preview's centre sits that far right of
        // and above the window's centre. Shifting by them in map units keeps the map under the
        // same pixels it had on the map screen.
        this.centerU = centerU + 56.0 / zoom;
        this.centerV = centerV - 14.0 / zoom;
        // The framed area is the part visible here, less a margin kept to drag the handles from.
        double halfW = (width - SIDEBAR) / 2.0 / zoom;
        double halfH = (height - FOOTER) / 2.0 / zoom;
        x0 = (int) Math.round(this.centerU - 0.75 * halfW);
        // The area spans three quarters of the visible half-extent each way from the centre. It is
        // always at least one block across and deep, even in a tiny window.
        x1 = Math.max(x0 + 1, (int) Math.round(this.centerU + 0.75 * halfW));
        z0 = (int) Math.round(Projection.zAt(this.centerV - 0.75 * halfH, groundY()));
        z1 = Math.max(z0 + 1, (int) Math.round(Projection.zAt(this.centerV + 0.75 * halfH, groundY())));
    }

    /** The height the corners are taken at: the cave layer, or 64 on the surface. */
    private int groundY() {
        // Integer.MIN_VALUE marks the surface; any other layer is a cave level at that height.
        return layer == Integer.MIN_VALUE ? 64 : layer;
    }

    /** The area's corners in map units, ordered — the placement the renderer takes. */
    private double[] areaBox() {
        int y = groundY();
        return new double[]{x0, Projection.v(y, z0), x1, Projection.v(y, z1)};
    }

    /** The area's four corners in world blocks, ordered. */
    private int[] worldCorners() {
        Facing facing = Projection.facing();
        int ax = (int) Math.round(facing.worldX(x0, z0));
        int az = (int) Math.round(facing.worldZ(x0, z0));
        int bx = (int) Math.round(facing.worldX(x1, z1));
        int bz = (int) Math.round(facing.worldZ(x1, z1));
        // The corners are rounded and then ordered, since the facing may turn the low map corner
        // into a high world one.
        return new int[]{Math.min(ax, bx), Math.min(az, bz), Math.max(ax, bx), Math.max(az, bz)};
    }

    /** Writes the area's corners into the fields. */
    private void writeCorners() {
        // The fields exist only once init has run, so before that there is nothing to write.
        if (corners[0] == null) return;
        int[] world = worldCorners();
        writing = true;
        for (int i = 0; i < 4; i++) {
            cornerText[i] = Integer.toString(world[i]);
            corners[i].setValue(cornerText[i]);
            corners[i].setTextColor(0xFFE0E0E0);
        }
        writing = false;
        cornersRead = true;
    }

    /** Reacts to a field being edited by hand. */
    private void typed(int field, String text) {
        // Writing the same text back from code fires the responder too. Both checks keep that from
        // being taken for typing and read again.
        if (writing || text.equals(cornerText[field])) return;
        cornerText[field] = text;
        readCorners();
    }

    /** Spreads pasted numbers over the fields: four fill all, two or three fill the pasted field's row. */
    private boolean pasted(int field, String text) {
        List<String> numbers = new ArrayList<>();
        // Each number found is floored to a whole block: "-3.5" becomes -4, and "7.9" becomes 7.
        Matcher matcher = NUMBER.matcher(text);
        while (matcher.find()) numbers.add(Long.toString((long) Math.floor(Double.parseDouble(matcher.group()))));
        // Fewer than two or more than four numbers aren't spread, and the text is inserted as
        // ordinary typing.
        if (numbers.size() < 2 || numbers.size() > 4) return false;
        // This is the row's X field: fields 0 and 1 give 0, and fields 2 and 3 give 2.
        int row = field / 2 * 2;
        writing = true;
        if (numbers.size() == 4) {
            for (int i = 0; i < 4; i++) corners[i].setValue(numbers.get(i));
        } else {
            // With two or three numbers the first is the X and the last the Z. A pasted "100 64
            // -200" gives X 100 and Z -200, and the middle number is dropped.
            corners[row].setValue(numbers.get(0));
            corners[row + 1].setValue(numbers.get(numbers.size() - 1));
        }
        writing = false;
        // The responders ignored the writes above, so the new texts are recorded here before the
        // read.
        for (int i = 0; i < 4; i++) cornerText[i] = corners[i].getValue();
        readCorners();
        return true;
    }

    /** Read the fields into the chunk corners once the four of them give a box at all. */
    private void readCorners() {
        Integer[] typed = new Integer[4];
        for (int i = 0; i < 4; i++) typed[i] = parse(corners[i].getValue());
        boolean reads = true;
        for (int i = 0; i < 4; i++) {
            // typed[i ^ 2] is the same axis at the opposite corner (0 with 2, 1 with 3). A corner
            // equal to its opposite would frame nothing, so it reads as invalid.
            boolean good = typed[i] != null && !typed[i].equals(typed[i ^ 2]);
            corners[i].setTextColor(good ? 0xFFE0E0E0 : INVALID_TEXT);
            reads &= good;
        }
        cornersRead = reads;
        if (!reads) return;
        Facing facing = Projection.facing();
        int ax = (int) Math.round(facing.x(typed[0], typed[1]));
        int az = (int) Math.round(facing.z(typed[0], typed[1]));
        int bx = (int) Math.round(facing.x(typed[2], typed[3]));
        int bz = (int) Math.round(facing.z(typed[2], typed[3]));
        x0 = Math.min(ax, bx);
        x1 = Math.max(ax, bx);
        z0 = Math.min(az, bz);
        z1 = Math.max(az, bz);
        // Bring the rectangle they frame into sight if they now keep it out of it.
        double[] box = areaBox();
        // The test is against the preview's edges, so a box lying even partly in view isn't
        // refitted.
        if (screenX(box[2]) < SIDEBAR || screenX(box[0]) > width || screenY(box[3]) < 0 || screenY(box[1]) > previewHeight()) fit(box);
    }

    /** A corner number, or null when it isn't one the world reaches. */
    private static @Nullable Integer parse(String text) {
        try {
            int value = Integer.parseInt(text.trim());
            return value < -FARTHEST || value > FARTHEST ? null : value;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void init() {
        pressButton = -1;
        grip = 0;
        Arrays.fill(tooBig, false);

        for (int i = 0; i < detail.length; i++) {
            final int lod = i;
            detail[i] = addRenderableWidget(Button.builder(Component.literal(DETAIL_LABELS[i]),
                    button -> chosenLod = lod).bounds(6 + i * 25, 46, 24, 20).build());
        }

        if (!drawings().isEmpty()) {
            addRenderableWidget(Checkbox.builder(Component.translatable("selvevel.export.drawings"), font)
                    .pos(6, 104)
                    .selected(withDrawings)
                    .onValueChange((checkbox, checked) -> withDrawings = checked)
                    .build());
        }

        if (hasNight()) {
            // Night takes the drawings checkbox's place when that one isn't shown.
            int y = drawings().isEmpty() ? 104 : 128;
            addRenderableWidget(Checkbox.builder(Component.translatable("selvevel.export.night"), font)
                    .pos(6, y)
                    .selected(atNight)
                    .onValueChange((checkbox, checked) -> atNight = checked)
                    .build());
        }

        // The corners go under whichever checkboxes are shown.
        cornersY = 108 + (drawings().isEmpty() ? 0 : 24) + (hasNight() ? 24 : 0);
        // A re-init, as on a resize, rebuilds the fields from the box. Text still being typed is
        // kept here, written back after writeCorners and read again, so a field that doesn't read
        // stays red.
        String[] kept = corners[0] == null ? null : cornerText.clone();
        for (int i = 0; i < 4; i++) {
            final int field = i;
            EditBox box = new EditBox(font, 14 + i % 2 * 52, cornersY + 11 + i / 2 * 18, 40, 16,
                    Component.translatable(i % 2 == 0 ? "selvevel.waypoint.x" : "selvevel.waypoint.z")) {
                @Override
                public void insertText(String text) {
                    // A paste arrives through insertText, so this is where several numbers can be
                    // spread over the fields.
                    if (!pasted(field, text)) super.insertText(text);
                }
            };
            // Nine characters fit the farthest corner with its sign, "-30000000".
            box.setMaxLength(9);
            box.setResponder(text -> typed(field, text));
            box.visible = !whole;
            corners[i] = addRenderableWidget(box);
        }
        writeCorners();
        if (kept != null) {
            writing = true;
            for (int i = 0; i < 4; i++) {
                corners[i].setValue(kept[i]);
                cornerText[i] = kept[i];
            }
            writing = false;
            readCorners();
        }

        save = addRenderableWidget(Button.builder(Component.translatable("selvevel.export.save"), button -> save())
                .bounds(6, height - FOOTER + 4, 80, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose())
                .bounds(90, height - FOOTER + 4, 60, 20).build());
    }

    private int previewWidth() {
        return width - SIDEBAR;
    }

    private int previewHeight() {
        return height - FOOTER;
    }

    /** The area the export covers, as unit coordinates — the framed chunks, or what's explored. */
    private double @Nullable [] box() {
        return whole ? explored : areaBox();
    }

    /** Every detail whose image stays within 16384 pixels a side — what the buttons choose among. */
    private List<Integer> levels(double[] box) {
        List<Integer> levels = new ArrayList<>();
        // lod 0 to 3 are the buttons 4, 2, 1 and ½ pixels per block.
        for (int lod = 0; lod <= 3; lod++) {
            ImageExport.Area area = area(box, lod);
            if (Math.max(area.width(), area.height()) <= 16384) levels.add(lod);
        }
        return levels;
    }

    /** The detail the export takes, keeping the choice when the area can still hold it. */
    private int lod(double[] box) {
        List<Integer> levels = levels(box);
        // A choice that still fits is kept. One that no longer fits moves to the next coarser
        // detail that does, not to the size-based pick.
        if (chosenLod >= 0 && levels.contains(chosenLod)) return chosenLod;
        // The choice is too fine for what's framed now, so take the next coarser detail that fits.
        if (chosenLod >= 0) {
            for (int lod : levels) if (lod > chosenLod) return lod;
        }
        // Otherwise the finest detail no more than 8192 pixels a side.
        for (int lod : levels) {
            ImageExport.Area area = area(box, lod);
            if (Math.max(area.width(), area.height()) <= 8192) return lod;
        }
        // This is reached only when every fitting detail is over 8192 pixels, or none fits. In the
        // latter case the pixel count isn't shown and save stays disabled.
        return levels.isEmpty() ? 3 : levels.get(levels.size() - 1);
    }

    /** The rectangle exported, at the detail in use. */
    private ImageExport.Area area(double[] box) {
        return area(box, lod(box));
    }

    /** The same rectangle, cut against that detail's own grid. */
    private ImageExport.Area area(double[] box, int lod) {
        return whole
                ? ImageExport.Area.ofUnits(lod, box[0], box[1], box[2], box[3])
                : ImageExport.Area.within(lod, box[0], box[1], box[2], box[3]);
    }

    /** A map unit's position on screen, in the preview. */
    private double screenX(double u) {
        return SIDEBAR + previewWidth() / 2.0 + (u - centerU) * zoom;
    }

    private double screenY(double v) {
        return previewHeight() / 2.0 + (v - centerV) * zoom;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        // Nothing: the map covers the whole screen.
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        MapSession session = MapSession.get();
        // The screen closes when the session ends, when the server forbids the map or cave maps,
        // or when a surface map has no saved store to export from.
        if (session == null || !ServerRules.minimapAllowed()
                || (caves() ? !ServerRules.caveMapsAllowed() : session.map().savedMap() == null)) {
            onClose();
            return;
        }
        // The saved map can change while the whole-map tab is open; its extent is then found again.
        if (whole && !caves() && session.map().savedMap() != boundsStore) {
            whole = false;
            showWhole(true);
        }
        if (whole && caves()) {
            // A cave slice grows as it's explored, so its frame is checked every frame.
            double[] held = sliceBox(session);
            if (!Arrays.equals(held, explored)) {
                explored = held;
                if (held != null) fit(held);
            }
        }
        // The search's result is set by its callback. The first frame that sees it frames it once
        // and clears finding, so later pans and zooms aren't undone.
        if (whole && explored != null && finding != null) {
            finding = null;
            fit(explored);
        }

        // The map fills the whole window, placed so the preview's centre falls where it should.
        double fullU = centerU - 56.0 / zoom;
        double fullV = centerV + 14.0 / zoom;
        MapViewport.View view = new MapViewport.View(0, 0, width, height, fullU, fullV, zoom, layer);
        // Night is applied only where there is one, even if the box was ticked earlier.
        viewport.night(atNight && hasNight() ? 1 : 0);
        viewport.draw(graphics, session.map(), view);
        if (withDrawings) drawingOverlay.draw(graphics, font, view, drawings(), null, null, true);

        double[] box = box();
        int pw = previewWidth();
        int ph = previewHeight();
        if (box != null) {
            // Clamped to the preview, so the four dimming bands stay inside it: above, below, then
            // left and right between y0 and y1.
            int x0 = (int) Math.round(Math.max(SIDEBAR, Math.min(width, screenX(box[0]))));
            int x1 = (int) Math.round(Math.max(SIDEBAR, Math.min(width, screenX(box[2]))));
            int y0 = (int) Math.round(Math.max(0, Math.min(ph, screenY(box[1]))));
            int y1 = (int) Math.round(Math.max(0, Math.min(ph, screenY(box[3]))));
            graphics.fill(SIDEBAR, 0, width, y0, DIM);
            graphics.fill(SIDEBAR, y1, width, ph, DIM);
            graphics.fill(SIDEBAR, y0, x0, y1, DIM);
            graphics.fill(x1, y0, width, y1, DIM);
            outline(graphics, box);
        } else if (whole) {
            graphics.fill(SIDEBAR, 0, width, ph, DIM);
            Component what = Component.translatable(finding != null ? "selvevel.export.finding" : "selvevel.export.nothing");
            graphics.centeredText(font, what, SIDEBAR + pw / 2, ph / 2 - 4, 0xFFFFFFFF);
        }

        graphics.fill(0, 0, SIDEBAR, ph, PANEL);
        graphics.fill(SIDEBAR - 1, 0, SIDEBAR, ph, EDGE);
        // The footer is its own band across the whole window, under the map.
        graphics.fill(0, ph, width, height, PANEL);
        graphics.fill(0, ph, width, ph + 1, EDGE);
        drawTabs(graphics, mouseX, mouseY);

        graphics.text(font, Component.translatable("selvevel.export.detail"), 6, 34, MUTED, false);
        int lod = box != null ? lod(box) : -1;
        List<Integer> levels = box != null ? levels(box) : List.of();
        for (int i = 0; i < detail.length; i++) {
            // The detail in use is disabled too; it is drawn over after the widgets so it still
            // reads as chosen.
            detail[i].active = box != null && levels.contains(i) && i != lod;
            // A detail too large for the area says why it can't be chosen.
            boolean tooBig = box != null && !levels.contains(i);
            // The tooltip is replaced only when its state flips, not built anew every frame.
            if (tooBig != this.tooBig[i]) {
                this.tooBig[i] = tooBig;
                detail[i].setTooltip(tooBig
                        ? Tooltip.create(Component.translatable("selvevel.export.too_big", number(16384L)))
                        : null);
            }
        }
        if (save != null) {
            // Nothing to save without a box that fits, while another export runs, or while the corners don't read.
            save.active = box != null && !levels.isEmpty()
                    && MapExport.running() == null && (whole || cornersRead);
        }
        if (box != null && !levels.isEmpty()) {
            ImageExport.Area area = area(box);
            graphics.text(font,
                    Component.translatable("selvevel.export.pixels", number(area.width()), number(area.height())),
                    6, 76, 0xFFFFFFFF, false);
            graphics.text(font, size(ImageExport.estimateBytes(area)), 6, 88, MUTED, false);
            // The area in blocks; V is foreshortened by the projection, so its depth divides by the sine.
            Component blocks = Component.translatable("selvevel.export.blocks",
                    number(Math.round(box[2] - box[0])), number(Math.round((box[3] - box[1]) / Projection.sin())));
            // Backed so it reads over any map.
            graphics.fill(SIDEBAR + 4, 4, SIDEBAR + 10 + font.width(blocks), 16, DIM);
            graphics.text(font, blocks, SIDEBAR + 7, 6, 0xFFFFFFFF, false);
        }
        // The whole map has no corners to give, so what would be asked for shows none.
        if (!whole) {
            int y = cornersY;
            graphics.text(font, Component.translatable("selvevel.export.corners", groundY()), 6, y, MUTED, false);
            for (int row = 0; row < 2; row++) {
                graphics.text(font, "X", 6, y + 15 + row * 18, MUTED, false);
                graphics.text(font, "Z", 58, y + 15 + row * 18, MUTED, false);
            }
            // The corners heading explains itself in a tooltip.
            if (mouseX >= 6 && mouseX < 106 && mouseY >= y - 1 && mouseY < y + 10) {
                graphics.setTooltipForNextFrame(font,
                        font.split(Component.translatable("selvevel.export.corners_tip", groundY()), 190), mouseX, mouseY);
            }
            // The help sits in the footer beside the buttons, clipped to the width left.
            String help = font.plainSubstrByWidth(Component.translatable("selvevel.export.help").getString(),
                    Math.max(0, width - 164));
            graphics.text(font, help, 158, ph + 10, MUTED, false);
        }
        super.extractRenderState(graphics, mouseX, mouseY, a);

        // The chosen detail is drawn over its button: white-ringed, dark, and underlined.
        if (lod >= 0) {
            Button chosen = detail[lod];
            int x = chosen.getX();
            int y = chosen.getY();
            graphics.fill(x, y, x + chosen.getWidth(), y + chosen.getHeight(), 0xFFFFFFFF);
            graphics.fill(x + 1, y + 1, x + chosen.getWidth() - 1, y + chosen.getHeight() - 1, 0xFF101014);
            String label = DETAIL_LABELS[lod];
            int lx = x + (chosen.getWidth() - font.width(label)) / 2;
            graphics.text(font, label, lx, y + 6, 0xFFFFFFFF, true);
            graphics.fill(lx - 1, y + 15, lx + font.width(label), y + 16, 0xFFFFFFFF);
        }
    }

    /** The area's edges, and its handles when it's an area. */
    private void outline(GuiGraphicsExtractor graphics, double[] box) {
        int x0 = (int) Math.round(screenX(box[0]));
        int x1 = (int) Math.round(screenX(box[2]));
        int y0 = (int) Math.round(screenY(box[1]));
        int y1 = (int) Math.round(screenY(box[3]));
        // Clipped to the preview, so nothing spills over the sidebar or the footer.
        graphics.enableScissor(SIDEBAR, 0, width, previewHeight());
        // The outline lies one pixel outside the box, so it never covers the framed map.
        graphics.fill(x0 - 1, y0 - 1, x1 + 1, y0, 0xFFFFFFFF);
        graphics.fill(x0 - 1, y1, x1 + 1, y1 + 1, 0xFFFFFFFF);
        graphics.fill(x0 - 1, y0, x0, y1, 0xFFFFFFFF);
        graphics.fill(x1, y0, x1 + 1, y1, 0xFFFFFFFF);

        if (!whole) {
            int mx = (x0 + x1) / 2;
            int my = (y0 + y1) / 2;
            // The handles are the four corners and the four edge midpoints. Each is a 6-pixel
            // black square with a 4-pixel white one inside.
            for (int[] p : new int[][]{{x0, y0}, {mx, y0}, {x1, y0}, {x0, my}, {x1, my}, {x0, y1}, {mx, y1}, {x1, y1}}) {
                graphics.fill(p[0] - 3, p[1] - 3, p[0] + 3, p[1] + 3, 0xFF000000);
                graphics.fill(p[0] - 2, p[1] - 2, p[0] + 2, p[1] + 2, 0xFFFFFFFF);
            }
        }
        graphics.disableScissor();
    }

    // The tabs pick what's photographed: an area or the whole map. They're drawn as the map screen's own.
    private void drawTabs(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int x = 6;
        for (int i = 0; i < 2; i++) {
            boolean selected = (i == 1) == whole;
            Component name = Component.translatable(i == 0 ? "selvevel.export.area" : "selvevel.export.whole");
            int nameWidth = font.width(name);
            int w = tabWidth(i);
            int h = selected ? 20 : 18;
            int y = 6;
            boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + 18;
            MapScreen.tab(graphics, selected, hovered, x, y, w, h);
            if (selected) {
                graphics.fill(x + 2, y + 2, x + w - 2, y + h, 0x40000000);
                int underline = nameWidth - 1;
                graphics.fill(x + (w - underline) / 2, y + h - 3, x + (w - underline) / 2 + underline, y + h - 2, 0xFFFFFFFF);
            }
            graphics.text(font, name, x + w / 2 - nameWidth / 2, y + (selected ? 5 : 6), selected ? 0xFFFFFFFF : 0xFFE0E0E0, true);
            x += w;
        }
    }

    private int tabWidth(int i) {
        // The whole tab is its label plus 12, held between 50 and 70. The area tab takes the rest
        // of 100, so the pair always spans x 6 to 106.
        int whole = Math.max(font.width(Component.translatable("selvevel.export.whole")) + 12, 50);
        return i == 1 ? Math.min(whole, 70) : 100 - Math.min(whole, 70);
    }

    private int tabAt(double x, double y) {
        // This is the same 18-pixel band from y 6 that hover is tested on, not the selected tab's
        // full 20.
        if (y < 6 || y >= 24) return -1;
        if (x >= 6 && x < 6 + tabWidth(0)) return 0;
        if (x >= 6 + tabWidth(0) && x < 6 + tabWidth(0) + tabWidth(1)) return 1;
        return -1;
    }

    /** Choose between the picked area and everything seen, framing the view to suit. */
    private void showWhole(boolean whole) {
        if (whole == this.whole) return;
        this.whole = whole;
        for (EditBox corner : corners) if (corner != null) corner.visible = !whole;
        if (!whole) {
            fit(areaBox());
            return;
        }
        // The fields are hidden now, so focus is taken from them.
        setFocused(null);
        MapSession session = MapSession.get();
        explored = null;
        finding = null;

        // A cave level's extent comes straight from its slice.
        if (session != null && caves()) {
            explored = sliceBox(session);
            if (explored != null) fit(explored);
            return;
        }

        TileStore store = session == null ? null : session.map().savedMap();
        if (store == null) return;
        boundsStore = store;
        // The walk over what's seen isn't something the screen waits on, and what comes back is
        // shown only if this is still the search being waited for.
        CompletableFuture<double @Nullable []> found = CompletableFuture.supplyAsync(() -> {
            try {
                store.catchUp();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The extent is found at detail 0, and the 32-unit margin is added in map units after.
            ImageExport.Area area = ImageExport.explored(store, 0);
            if (area == null) return null;
            // Framed with a margin, so it's a border that's missing and not the edge.
            double[] units = area.units();
            double m = 32;
            return new double[]{units[0] - m, units[1] - m, units[2] + m, units[3] + m};
        });
        finding = found;
        // Completed through minecraft as the executor, so explored and finding are written only on
        // the client thread that reads them.
        found.whenCompleteAsync((units, failure) -> {
            if (failure != null) Selvevel.LOGGER.warn("Couldn't find what's explored for an export", failure);
            // Only the latest search may write its result. One overtaken by a tab change or a new
            // store is dropped.
            if (finding == found) {
                explored = failure != null ? null : units;
                // With nothing found, finding is cleared, so the screen says nothing is explored
                // rather than still searching.
                if (explored == null) finding = null;
            }
        }, minecraft);
    }

    private double fitZoom(double[] box) {
        // The factor 0.9 leaves a tenth of the preview as a border round the box.
        double zoom = Math.min(previewWidth() / (box[2] - box[0]), previewHeight() / (box[3] - box[1])) * 0.9;
        return Math.max(0.04, Math.min(16.0, zoom));
    }

    private void fit(double[] box) {
        centerU = (box[0] + box[2]) / 2.0;
        centerV = (box[1] + box[3]) / 2.0;
        zoom = fitZoom(box);
    }

    /** What a cave level has explored of itself, with a margin, or null while it's empty. */
    private double @Nullable [] sliceBox(MapSession session) {
        double[] held = session.map().sliceBounds(layer);
        double m = 32;
        // 32 map units on each side, the same margin as the surface's whole map.
        return held == null ? null : new double[]{held[0] - m, held[1] - m, held[2] + m, held[3] + m};
    }

    /** Whether the level being exported is a cave slice rather than the open world. */
    private boolean caves() {
        return layer != Integer.MIN_VALUE;
    }

    /** Whether there is a night to photograph — a surface map with a roof, in a dimension with a day. */
    private boolean hasNight() {
        MapSession session = MapSession.get();
        return session != null && !caves() && !session.map().roofless()
                && minecraft.level != null && !minecraft.level.dimensionType().hasFixedTime();
    }

    /** What's drawn in the level being exported, for folding in or for not. */
    private List<Drawing> drawings() {
        DrawingStore store = DrawingStore.get();
        return store == null || minecraft == null || minecraft.level == null
                ? List.of()
                : store.in(minecraft.level.dimension().identifier().toString());
    }

    /** Starts the export with the current choices, closing the screen once it has begun. */
    private void save() {
        double[] box = box();
        MapSession session = MapSession.get();
        TileStore store = session == null ? null : session.map().savedMap();
        // A cave export works from the map's slice and needs no saved store; the surface needs
        // one.
        if (box == null || session == null || (!caves() && store == null) || levels(box).isEmpty() || (!whole && !cornersRead)) return;
        ImageExport.Area area = area(box);
        List<Drawing> drawings = withDrawings ? drawings() : List.of();
        float night = atNight && hasNight() ? 1 : 0;
        boolean started = caves()
                ? MapExport.startCave(session.map(), layer, area, drawings)
                : MapExport.start(store, area, session.map().roofless(), night, drawings);
        // The screen stays open when the export doesn't start.
        if (started) onClose();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets take the click first, so pressing a button or a field never also starts a drag.
        return super.mouseClicked(event, doubleClick) || pressed(event.x(), event.y(), event.button());
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        released(event.button());
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return dragged(event.button(), dx, dy) || super.mouseDragged(event, dx, dy);
    }

    private boolean pressed(double x, double y, int button) {
        if (button != InputConstants.MOUSE_BUTTON_LEFT) return false;
        int tab = tabAt(x, y);
        if (tab >= 0) {
            showWhole(tab == 1);
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
            return true;
        }
        // Presses over the sidebar or the footer start no drag.
        if (x < SIDEBAR || y >= previewHeight()) return false;
        setFocused(null);
        pressButton = button;

        // The whole map has no handles, so a drag of it pans the view.
        grip = whole ? PAN : gripAt(x, y);
        // The corners as pressed; every drag step measures from these, not from the last step.
        held[0] = x0;
        held[1] = z0;
        held[2] = x1;
        held[3] = z1;
        draggedX = 0;
        draggedZ = 0;
        return true;
    }

    /** What's under the cursor of an area being made — a handle drags two edges at once. */
    private int gripAt(double x, double y) {
        double[] box = areaBox();
        double x0 = screenX(box[0]);
        double x1 = screenX(box[2]);
        double y0 = screenY(box[1]);
        double y1 = screenY(box[3]);
        // The band extends GRAB past the box, so a corner handle still grabs from just outside it.
        boolean inX = x > x0 - GRAB && x < x1 + GRAB;
        boolean inY = y > y0 - GRAB && y < y1 + GRAB;
        int grip = 0;
        // Left is tested before right and top before bottom, so on a box too thin to tell them
        // apart the low edge wins. A corner handle sets one bit from each pair.
        if (inY && Math.abs(x - x0) <= GRAB) grip |= LEFT;
        else if (inY && Math.abs(x - x1) <= GRAB) grip |= RIGHT;

        if (inX && Math.abs(y - y0) <= GRAB) grip |= TOP;
        else if (inX && Math.abs(y - y1) <= GRAB) grip |= BOTTOM;

        if (grip != 0) return grip;
        // Inside moves the box; outside pans the map.
        return x > x0 && x < x1 && y > y0 && y < y1 ? MOVE : PAN;
    }

    private void released(int button) {
        if (button == pressButton) {
            pressButton = -1;
            grip = 0;
        }
    }

    private boolean dragged(int button, double dx, double dy) {
        if (button != pressButton || grip == 0) return false;
        double du = dx / zoom;
        double dv = dy / zoom;
        if (grip == PAN) {
            // Subtracted, so the map follows the cursor.
            centerU -= du;
            centerV -= dv;
            return true;
        }

        // The corners before this step, used to tell whether the fields need rewriting.
        int[] was = {x0, z0, x1, z1};
        // V is foreshortened by the projection, so the Z drag divides by its sine.
        draggedX += du;
        draggedZ += dv / Projection.sin();
        int blocksX = (int) Math.round(draggedX);
        int blocksZ = (int) Math.round(draggedZ);
        // A dragged edge stops short of its opposite, keeping up to MIN_BOX blocks between them.
        int across = Math.min(MIN_BOX, held[2] - held[0]);
        int deep = Math.min(MIN_BOX, held[3] - held[1]);
        if (grip == MOVE) {
            x0 = held[0] + blocksX;
            x1 = held[2] + blocksX;
            z0 = held[1] + blocksZ;
            z1 = held[3] + blocksZ;
        } else {
            if ((grip & LEFT) != 0) x0 = Math.min(held[0] + blocksX, held[2] - across);
            if ((grip & RIGHT) != 0) x1 = Math.max(held[2] + blocksX, held[0] + across);
            if ((grip & TOP) != 0) z0 = Math.min(held[1] + blocksZ, held[3] - deep);
            if ((grip & BOTTOM) != 0) z1 = Math.max(held[3] + blocksZ, held[1] + deep);
        }

        // The fields are rewritten only when the drag changed a corner.
        if (x0 != was[0] || z0 != was[1] || x1 != was[2] || z1 != was[3]) writeCorners();
        return true;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        if (x < SIDEBAR || y >= previewHeight()) return false;
        double before = zoom;
        // Each notch scales by 1.25 (1.0 to 1.25 to 1.5625), held to the same 0.04–16 range
        // fitZoom uses.
        double after = Math.max(0.04, Math.min(16.0, before * Math.pow(1.25, scrollY)));
        // The map point under the cursor is found at the old zoom, and the centre is moved so it
        // stays under the cursor at the new one.
        double px = x - SIDEBAR - previewWidth() / 2.0;
        double py = y - previewHeight() / 2.0;
        double mapU = centerU + px / before;
        double mapV = centerV + py / before;
        centerU = mapU - px / after;
        centerV = mapV - py / after;
        zoom = after;
        return true;
    }

    /** Grouped in thousands — the size and its blocks alike. */
    private static String number(long n) {
        // Locale.ROOT groups with commas whatever the player's language, so 16384 shows as
        // "16,384".
        return String.format(Locale.ROOT, "%,d", n);
    }

    private static Component size(long bytes) {
        // Sizes are in decimal units. Under a megabyte they round to kilobytes and never show 0:
        // 400 bytes shows as 1 kB, and 1,500 as 2.
        if (bytes < 1_000_000) {
            return Component.translatable("selvevel.export.size_kb", number(Math.max(1, Math.round(bytes / 1_000.0))));
        }
        return Component.translatable("selvevel.export.size_mb", number(Math.round(bytes / 1_000_000.0)));
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void removed() {
        viewport.close();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // Accessors for the screen's state and widgets.

    public ImageExport.@Nullable Area plannedArea() {
        // Null when nothing is framed or no detail fits, the same cases in which save is disabled.
        double[] box = box();
        return box == null || levels(box).isEmpty() ? null : area(box);
    }

    public double @Nullable [] boxOnScreen() {
        double[] box = box();
        // Unlike the dimming, these are not clamped to the preview.
        return box == null ? null : new double[]{screenX(box[0]), screenY(box[1]), screenX(box[2]), screenY(box[3])};
    }

    public int[] tabCenter(int tab) {
        int x = 6 + (tab == 1 ? tabWidth(0) : 0);
        // 14 is near the middle of the tabs' band from 6 to 24.
        return new int[]{x + tabWidth(tab) / 2, 14};
    }

    public EditBox cornerField(int field) {
        return corners[field];
    }

    public Button detailButton(int lod) {
        return detail[lod];
    }

    public @Nullable Button saveButton() {
        return save;
    }
}
