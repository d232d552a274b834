/*
 * Lists the dimensions the map can be switched off in as paged, two-column checkboxes, and writes
 * each tick or untick straight into the settings' map-off set. Dimensions the server switches off
 * come from ServerRules and are shown ticked and locked. Paging works by changing the page index
 * and rebuilding the widgets, so init redraws only the slice for that page, and Done returns to
 * the parent screen.
 */
package dev.selvevel;

import dev.selvevel.waypoint.Waypoints;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** Which dimensions the map is switched off in. */
public final class DimensionsScreen extends Screen {
    private static final int WIDTH = 280;
    private static final int COLUMN_GAP = 8, ROW = 22, TOP = 62;

    private final Screen parent;
    private int page;

    public DimensionsScreen(Screen parent) {
        super(Component.translatable("selvevel.settings.map_off"));
        this.parent = parent;
    }

    /**
     * The dimensions worth offering: the standard three first (only those the
     * connection knows, when connected), then every other level the connection
     * knows, every dimension switched off in the settings and every one the
     * server switches off, sorted.
     */
    public static List<String> dimensions() {
        // The standard three start the list in a fixed order, and retainAll keeps that order, so
        // they always lead.
        List<String> dims = new ArrayList<>(List.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end"));
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // A TreeSet sorts the extra ids and drops duplicates, so an id that is both in the
        // settings and switched off by the server appears once.
        Set<String> seen = new TreeSet<>();
        if (connection != null) {
            connection.levels().forEach(level -> seen.add(level.identifier().toString()));
            // Keep only the standard dimensions this connection has.
            dims.retainAll(seen);
        }
        // A standard dimension the connection lacks but the settings name was dropped from dims
        // above, so it comes back here among the sorted extras.
        seen.addAll(Settings.get().mapOffDimensions);
        seen.addAll(serverSet());
        // Without this, a standard dimension would appear twice. Example: levels overworld, nether
        // and mymod:moon give dims [overworld, nether] and seen {mymod:moon, nether, overworld},
        // which leaves [overworld, nether, mymod:moon].
        seen.removeAll(dims);
        dims.addAll(seen);
        return dims;
    }

    /**
     * Only levels of the current connection are checked, so this is empty when not connected.
     */
    private static Set<String> serverSet() {
        Set<String> applied = new TreeSet<>();
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection != null) {
            connection.levels().forEach(level -> {
                String id = level.identifier().toString();
                if (ServerRules.mapOffByServer(id)) {
                    applied.add(id);
                }
            });
        }
        return applied;
    }

    /** What the Settings button should say about the set. */
    public static Component summary() {
        Set<String> mine = Settings.get().mapOffDimensions;
        Set<String> applied = new TreeSet<>(mine);
        // The union counts a dimension once even when both the player and the server switch it
        // off. Zero gives the "none" text, one gives that dimension's name, and more give the bare
        // count, such as "3".
        applied.addAll(serverSet());
        return switch (applied.size()) {
            case 0 -> Component.translatable("selvevel.settings.map_off.none");
            case 1 -> Waypoints.dimensionName(applied.iterator().next());
            default -> Component.literal(Integer.toString(applied.size()));
        };
    }

    private int rowsPerPage() {
        // The space below the rows' top, less 36 for the bottom buttons, is split into 22-pixel
        // rows. For height 240 that is 142 / 22, which is 6. The floor of 1 keeps paging working
        // on tiny screens.
        return Math.max(1, (height - TOP - 36) / ROW);
    }

    @Override
    protected void init() {
        int left = width / 2 - WIDTH / 2;
        int column = (WIDTH - COLUMN_GAP) / 2;
        MultiLineTextWidget about = new MultiLineTextWidget(
                Component.translatable("selvevel.map_off.about").withStyle(ChatFormatting.GRAY), font);
        about.setMaxWidth(WIDTH);
        about.setCentered(true);
        about.setPosition(width / 2 - about.getWidth() / 2, 30);
        addRenderableWidget(about);

        List<String> dims = dimensions();
        Set<String> mine = Settings.get().mapOffDimensions;
        // Two columns, so a page holds twice the rows. With 13 dimensions and 12 per page there
        // are 2 pages. The page is clamped because a resize can shrink the page count.
        int perPage = rowsPerPage() * 2;
        int pages = Math.max(1, (dims.size() + perPage - 1) / perPage);
        page = Math.min(page, pages - 1);
        for (int i = page * perPage; i < Math.min(dims.size(), (page + 1) * perPage); i++) {
            String id = dims.get(i);
            boolean applied = ServerRules.mapOffByServer(id);
            // The callback edits the set taken from Settings.get() in place.
            Checkbox box = SettingsScreen.checkbox(Waypoints.dimensionName(id), font,
                    applied || mine.contains(id), column, off -> {
                        if (off) mine.add(id); else mine.remove(id);
                    });
            int slot = i - page * perPage;
            // Even slots go left and odd slots go right, one row per pair. Slot 3 lands in the
            // right column at TOP + 22.
            box.setPosition(left + (slot % 2) * (column + COLUMN_GAP), TOP + (slot / 2) * ROW);
            // The dimension's raw id.
            Component rawId = Component.literal(id);
            if (applied) {
                // Switched off by the server: shown ticked and locked.
                box.active = false;
                box.setAlpha(0.5f);
                box.setTooltip(Tooltip.create(Component.empty()
                        .append(SettingsScreen.serverSetLine(false))
                        .append("\n\n").append(rawId)));
            } else {
                box.setTooltip(Tooltip.create(rawId));
            }
            addRenderableWidget(box);
        }

        int bottom = height - 26;
        if (pages > 1) {
            // The arrows appear only when there is more than one page, and each is disabled at its
            // end of the range.
            Button back = Button.builder(Component.literal("<"), b -> turn(-1))
                    .bounds(left, bottom, 20, 20).build();
            back.active = page > 0;
            addRenderableWidget(back);
            Button on = Button.builder(Component.literal(">"), b -> turn(1))
                    .bounds(left + WIDTH - 20, bottom, 20, 20).build();
            on.active = page < pages - 1;
            addRenderableWidget(on);
        }
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(width / 2 - 100, bottom, 200, 20).build());
    }

    private void turn(int pages) {
        page += pages;
        // rebuildWidgets runs init again, which clamps the page and lays out that page's
        // checkboxes.
        rebuildWidgets();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 14, 0xFFFFFFFF);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
