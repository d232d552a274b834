/*
 * Lets the player type a name for a saved map in one dimension, either creating a new map or
 * renaming an existing one. init builds the name box and the save and cancel buttons, and every
 * edit re-runs validate, which flags a taken name and enables or disables saving. save asks Maps
 * to create or rename, then tells the parent screen which map to show and returns to it. While
 * Maps.get() returns null, save stays disabled.
 */
package dev.selvevel;

import dev.selvevel.waypoint.Waypoints;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Asks for a saved map's name, for a new map or a rename.
 */
public final class MapNameScreen extends Screen {
    /**
     * Shared width of the name box and the button row, centred on the screen.
     */
    private static final int WIDTH = 200;
    private static final int LABEL = 0xFFA0A0A0;

    private static final int RED = 0xFFFF5555;

    /**
     * Returned to on close, and told which map to show after a successful save.
     */
    private final MapsScreen parent;
    private final String dimension;

    /** The map being renamed, or {@code null} for a new one. */
    private final @Nullable String existing;

    /**
     * Null until the first init; after that it carries the typed text through re-initialisation.
     */
    private @Nullable EditBox name;
    private @Nullable Button save;
    /**
     * Shown in red in place of the new-map hint; null when there is nothing to report.
     */
    private @Nullable Component problem;

    public MapNameScreen(MapsScreen parent, String dimension, @Nullable String existing) {
        super(Component.translatable(existing == null ? "selvevel.maps.new" : "selvevel.maps.rename_title"));
        this.parent = parent;
        this.dimension = dimension;
        this.existing = existing;
    }

    private int left() {
        return width / 2 - WIDTH / 2;
    }

    private int top() {
        // The title and dimension lines are drawn 24 and 12 pixels above this point.
        return height / 2 - 40;
    }

    @Override
    protected void init() {
        int left = left();
        int top = top();

        Maps maps = Maps.get();
        // Keeps what was typed across re-initialisation; otherwise the current name or a suggestion.
        String value = name != null
                ? name.getValue()
                : maps == null ? "" : existing != null ? maps.name(dimension, existing) : maps.suggestedName(dimension);
        EditBox box = new EditBox(font, left, top + 16, WIDTH, 20, Component.translatable("selvevel.maps.name"));
        box.setMaxLength(32);
        box.setValue(value);
        // Attached after setValue, so the initial value does not trigger it.
        box.setResponder(text -> validate());
        name = addRenderableWidget(box);

        // Two buttons 98 wide with a 4-pixel gap; cancel starts at left + 102.
        int halfWidth = (WIDTH - 4) / 2;
        save = addRenderableWidget(Button.builder(
                        Component.translatable("selvevel.waypoint.save"), button -> save())
                .bounds(left, top + 64, halfWidth, 20)
                .build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose())
                .bounds(left + WIDTH - halfWidth, top + 64, halfWidth, 20)
                .build());

        // Needed once here because the responder has not fired yet and the save button now exists,
        // so this sets its starting state.
        validate();
        setInitialFocus(box);
    }

    /** Blank here also stops the save, since there is nothing to name it. */
    private void validate() {
        Maps maps = Maps.get();
        String value = name == null ? "" : name.getValue().trim();
        // An empty name gets no message; it only disables save.
        problem = value.isEmpty() || maps == null || !maps.taken(dimension, value, existing)
                ? null
                : Component.translatable("selvevel.maps.taken");
        if (save != null) {
            save.active = maps != null && !value.isEmpty() && problem == null;
        }
    }

    private void save() {
        Maps maps = Maps.get();
        if (maps == null || name == null) {
            return;
        }
        String value = name.getValue().trim();
        if (existing == null) {
            // Null means the map was not created, which falls through to the error message below.
            String saved = maps.create(dimension, value);
            if (saved != null) {
                // Shows the saved map in the screen underneath.
                parent.show(dimension, saved);
                onClose();
                return;
            }
        } else if (maps.rename(dimension, existing, value)) {
            parent.show(dimension, existing);
            onClose();
            return;
        }
        // Creating or renaming failed.
        problem = Component.translatable("selvevel.maps.not_saved");
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        super.extractRenderState(graphics, mouseX, mouseY, a);
        int left = left();
        int top = top();
        graphics.centeredText(font, title, width / 2, top - 24, 0xFFFFFFFF);
        graphics.centeredText(font, Waypoints.dimensionName(dimension), width / 2, top - 12, LABEL);
        graphics.text(font, Component.translatable("selvevel.maps.name"), left, top + 5, LABEL, true);
        if (problem != null) {
            graphics.text(font, problem, left, top + 42, RED, true);
        } else if (existing == null) {
            graphics.text(font, Component.translatable("selvevel.maps.new_hint"), left, top + 42, LABEL, true);
        }
    }

    @Override
    public void onClose() {
        // Save and cancel both come back here, returning to the parent instead of leaving the
        // menus.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
