/*
 * Lets the player edit the teleport command used from the map. init builds an edit box filled with
 * the saved command behind a slash, plus save, reset and cancel buttons. save passes the text
 * through Settings.cleanCommand, which strips leading slashes and collapses whitespace, then
 * writes and applies the settings and returns to the parent screen.
 */
package dev.selvevel;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Editor for the teleport command setting. A leading slash is allowed but optional; saving
 * cleans the value with {@link Settings#cleanCommand} and writes the settings file.
 */
public final class TeleportCommandScreen extends Screen {
    private static final int WIDTH = 260;
    private static final int LABEL = 0xFFA0A0A0;

    private final Screen parent;
    /**
     * Null until the first init; later inits read it so typed text survives a rebuild.
     */
    private @Nullable EditBox command;

    public TeleportCommandScreen(Screen parent) {
        super(Component.translatable("selvevel.settings.teleport_command"));
        this.parent = parent;
    }

    private int left() {
        return width / 2 - WIDTH / 2;
    }

    private int top() {
        return height / 2 - 40;
    }

    @Override
    protected void init() {
        int left = left(), top = top();

        // a re-init (e.g. a resize) keeps what was typed, not what is saved
        String typed = command != null ? command.getValue()
                : "/" + Settings.get().teleportCommand;
        EditBox box = new EditBox(font, left, top + 16, WIDTH, 20,
                Component.translatable("selvevel.settings.teleport_command"));
        box.setMaxLength(257);    // "/" plus a 256-character command
        box.setValue(typed);
        box.setHint(Component.literal("/tp @s {x} {y} {z}"));
        command = addRenderableWidget(box);

        // The three buttons share the width with two 4-pixel gaps: (260 - 8) / 3 = 84 each, placed
        // at left, left + 88 and left + 176.
        int third = (WIDTH - 8) / 3;
        addRenderableWidget(Button.builder(Component.translatable("selvevel.waypoint.save"),
                b -> save()).bounds(left, top + 64, third, 20).build());
        // Reset only refills the box; nothing is stored until Save is pressed.
        addRenderableWidget(Button.builder(Component.translatable("selvevel.teleport_command.reset"),
                b -> box.setValue("/" + Settings.DEFAULT_TELEPORT_COMMAND))
                .bounds(left + third + 4, top + 64, third, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL,
                b -> onClose()).bounds(left + WIDTH - third, top + 64, third, 20).build());

        setInitialFocus(box);
    }

    /**
     * An empty or slash-only entry is saved as the default command, since cleanCommand falls back
     * to it when the cleaned text is blank.
     */
    private void save() {
        if (command != null) {
            Settings settings = Settings.get();
            settings.teleportCommand = Settings.cleanCommand(command.getValue());
            settings.save();
        }
        onClose();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int left = left(), top = top();
        graphics.centeredText(font, title, width / 2, top - 12, 0xFFFFFFFF);
        graphics.text(font, Component.translatable("selvevel.teleport_command.label"),
                left, top + 5, LABEL, true);
        // hint line under the box
        graphics.text(font, Component.translatable("selvevel.teleport_command.hint"),
                left, top + 42, LABEL, true);
    }

    @Override
    public void onClose() {
        // Cancel and Escape come here directly, so the typed text is dropped; save calls this only
        // after writing.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind this screen.
        return false;
    }
}
