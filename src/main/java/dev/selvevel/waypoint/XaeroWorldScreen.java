/*
 * Shows a scrollable list of Xaero's Minimap waypoint sets, one button per visible row, each
 * labelled with the set's label, its dimension and how many of its waypoints the store still
 * lacks. Clicking a row passes the set to the parent list screen's importFrom and rebuilds the
 * widgets so every count is refreshed. Scrolling moves the first shown index and also rebuilds.
 * Rendering adds up to four waypoint names under each button and the parent's last import outcome,
 * and closing returns to the parent.
 */
package dev.selvevel.waypoint;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** Lets the player pick which of the server's waypoint sets to import. */
final class XaeroWorldScreen extends Screen {
    /**
     * Each row is 36 pixels tall: a 20-pixel button, plus the line of names drawn 23 pixels below
     * the row's top.
     */
    private static final int ROW = 36;
    private static final int WIDTH = 300;

    private final WaypointListScreen parent;
    private final List<XaeroImport.World> worlds;

    private int scroll;
    private int listTop;
    private int visibleRows;

    XaeroWorldScreen(WaypointListScreen parent, List<XaeroImport.World> worlds) {
        super(Component.translatable("selvevel.xaero.pick_title"));
        this.parent = parent;
        this.worlds = worlds;
    }

    @Override
    protected void init() {
        listTop = 50;
        // Rows fit between listTop and 60 pixels above the bottom, which leaves room for the
        // outcome line and the Done button. For example, a height of 240 gives (240 - 50 - 60) /
        // 36 = 3 rows, and at least one row is always shown.
        visibleRows = Math.max(1, (height - listTop - 60) / ROW);
        // Re-clamps scroll after a resize so the last page stays full. With 5 sets and 3 rows,
        // scroll stays within 0..2. With fewer sets than rows, the upper bound is negative and the
        // max makes it 0.
        scroll = Math.max(0, Math.min(scroll, worlds.size() - visibleRows));

        WaypointStore store = WaypointStore.get();
        for (int i = 0; i < visibleRows && scroll + i < worlds.size(); i++) {
            XaeroImport.World world = worlds.get(scroll + i);
            // Counted after every import, so a set the player already took reads as taken instead of silently importing nothing.
            int fresh = store == null ? 0 : XaeroImport.missing(world, store).size();

            Component label = fresh == 0
                ? Component.translatable("selvevel.xaero.world_done", world.label(), dimensionName(world.dimension()))
                : Component.translatable("selvevel.xaero.world", world.label(), dimensionName(world.dimension()), fresh);
            if (world.likely()) label = Component.translatable("selvevel.xaero.likely", label);

            Button button = Button.builder(label, b -> {
                parent.importFrom(world);
                // Rebuilding recounts the missing waypoints, so the set just imported turns
                // inactive and reads as done.
                rebuildWidgets();
            }).bounds((width - WIDTH) / 2, listTop + i * ROW, WIDTH, 20).build();
            // A set with nothing new cannot be clicked. This includes every row when there is no
            // store, because fresh is then 0.
            button.active = fresh > 0;
            addRenderableWidget(button);
        }

        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
            .bounds(width / 2 - 50, height - 30, 100, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 16, 0xFFFFFFFF);
        graphics.centeredText(font, Component.translatable("selvevel.xaero.pick_detail"), width / 2, 30, 0xFFA0A0A0);

        for (int i = 0; i < visibleRows && scroll + i < worlds.size(); i++) {
            XaeroImport.World world = worlds.get(scroll + i);
            // Shows a preview of up to four names, with an ellipsis added when the set holds more.
            String names = world.entries().stream().limit(4).map(entry -> entry.waypoint().name).collect(Collectors.joining(", "));
            if (world.entries().size() > 4) names += ", ...";
            graphics.centeredText(font, Component.literal(names), width / 2, listTop + i * ROW + 23, 0xFF909090);
        }

        // Shows the outcome of the last import.
        if (parent.imported() != null) {
            graphics.centeredText(font, parent.imported(), width / 2, height - 46, 0xFFA0E0A0);
        }
    }

    private static Component dimensionName(@Nullable String id) {
        if (id == null) return Component.translatable("selvevel.xaero.all_dimensions");
        return switch (id) {
            case "minecraft:overworld" -> Component.translatable("selvevel.xaero.overworld");
            case "minecraft:the_nether" -> Component.translatable("selvevel.xaero.nether");
            case "minecraft:the_end" -> Component.translatable("selvevel.xaero.end");
            default -> Component.literal(id);
        };
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // signum moves one row per wheel step, whatever the scroll amount. A positive scrollY
        // (wheel up) moves toward the first set, and the same clamp as init applies.
        int next = Math.max(0, Math.min(scroll - (int) Math.signum(scrollY), worlds.size() - visibleRows));
        if (next != scroll) {
            scroll = next;
            rebuildWidgets();
        }
        return true;
    }

    @Override
    public void onClose() {
        // Returns to the waypoint list rather than closing every screen.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
