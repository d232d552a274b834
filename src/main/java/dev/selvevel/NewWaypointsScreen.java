/*
 * Shows a gray explanation and three checkboxes that set whether a new waypoint appears in the
 * world, on the minimap and on the map. Each checkbox writes its setting straight into the
 * Settings object fetched in init. The block is laid out top to bottom and centered vertically,
 * but it never starts above y=28, which keeps it clear of the title drawn at y=12. Done and Escape
 * both return to the parent screen.
 */
package dev.selvevel;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Where a new waypoint is shown by default: in the world, on the minimap, on the map.
 */
public final class NewWaypointsScreen extends Screen {

    private static final int WIDTH = 260;
    private static final int ROW = 22;

    private final Screen parent;

    public NewWaypointsScreen(Screen parent) {
        super(Component.translatable("selvevel.new_waypoints.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        Settings s = Settings.get();
        int left = this.width / 2 - WIDTH / 2;

        // An explanation above the three checkboxes, the whole block centred vertically.
        MultiLineTextWidget about = new MultiLineTextWidget(
                Component.translatable("selvevel.new_waypoints.about").withStyle(ChatFormatting.GRAY), this.font);
        about.setMaxWidth(WIDTH);
        // The total block height is the text, an 8 gap, three 22-pixel rows, a 10 gap and the
        // 20-pixel button. With text 27 tall this is 131, so on a screen 240 high y = max(28,
        // 120-65) = 55.
        int height = about.getHeight() + 8 + 3 * ROW + 10 + 20;
        int y = Math.max(28, this.height / 2 - height / 2);

        about.setPosition(left, y);
        addRenderableWidget(about);
        y += about.getHeight() + 8;

        // Each call returns the y of the next row, so the order of these calls sets the order on
        // screen.
        y = place(left, y, "in_world", s.newWaypointInWorld, v -> s.newWaypointInWorld = v);
        y = place(left, y, "on_minimap", s.newWaypointOnMinimap, v -> s.newWaypointOnMinimap = v);
        y = place(left, y, "on_map", s.newWaypointOnMap, v -> s.newWaypointOnMap = v);

        // The Done button sits 10 below the last checkbox row.
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(this.width / 2 - 100, y + 10, 200, 20)
                .build());
    }

    private int place(int left, int y, String key, boolean selected, Consumer<Boolean> set) {
        // The setter passed in writes into the Settings object captured in init.
        Checkbox box = SettingsScreen.checkbox(Component.translatable("selvevel.waypoint." + key), this.font, selected, WIDTH, set);
        box.setPosition(left, y);
        box.setTooltip(Tooltip.create(Component.translatable("selvevel.waypoint." + key + ".tooltip")));
        addRenderableWidget(box);
        return y + ROW;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        // The title is drawn after the widgets, in the space the layout keeps above y=28.
        super.extractRenderState(graphics, mouseX, mouseY, a);
        graphics.centeredText(this.font, this.title, this.width / 2, 12, -1);
    }

    @Override
    public void onClose() {
        this.minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
