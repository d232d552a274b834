// Stand-in for the host class net.minecraft.client.gui.screens.Screen.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.tabs.TabNavigationBar;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

/**
 * A screen: it keeps its widgets (children take input, renderables are drawn), lays them out in init()
 * whenever it is opened, resized or rebuilt, and hands mouse and key input to them. Escape closes it.
 */
public abstract class Screen implements GuiEventListener, Renderable {
    public static final Identifier INWORLD_HEADER_SEPARATOR = Identifier.withDefaultNamespace("textures/gui/inworld_header_separator.png");
    public static final Identifier INWORLD_FOOTER_SEPARATOR = Identifier.withDefaultNamespace("textures/gui/inworld_footer_separator.png");
    public static final Identifier MENU_BACKGROUND = Identifier.withDefaultNamespace("textures/gui/menu_background.png");

    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private @Nullable GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Opens the screen at a size: the widgets are built afresh by init(). */
    public void init(int width, int height) {
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        clearWidgets();
        setFocused(null);
        init();
    }

    protected void clearWidgets() {
        children.clear();
        renderables.clear();
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends Renderable> T addRenderableOnly(T renderable) {
        renderables.add(renderable);
        return renderable;
    }

    protected <T extends GuiEventListener> T addWidget(T listener) {
        children.add(listener);
        return listener;
    }

    protected void removeWidget(GuiEventListener listener) {
        if (listener instanceof Renderable renderable) renderables.remove(renderable);
        children.remove(listener);
        if (focused == listener) setFocused(null);
    }

    public List<? extends GuiEventListener> children() {
        return children;
    }

    public List<Renderable> renderables() {
        return renderables;
    }

    protected void setInitialFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    public @Nullable GuiEventListener getFocused() {
        return focused;
    }

    /** Moves the focus; the widget that had it loses it. */
    public void setFocused(@Nullable GuiEventListener listener) {
        if (focused == listener) return;
        if (focused != null) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    @Override
    public void setFocused(boolean focused) {
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    public boolean isDragging() {
        return dragging;
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    public void added() {
    }

    public void removed() {
    }

    public void tick() {
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public boolean isPauseScreen() {
        return true;
    }

    /** One whole frame of the screen: its background, then its widgets and whatever the screen draws over them. */
    public void extractFullFrame(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBackground(graphics, mouseX, mouseY, partialTick);
        extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /** Darkens what is behind the screen. */
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0x80101010);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : List.copyOf(renderables)) {
            renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public void mouseMoved(double x, double y) {
        for (GuiEventListener child : List.copyOf(children)) child.mouseMoved(x, y);
    }

    /** The first child that takes the click gets the focus. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.mouseClicked(event, doubleClick)) {
                setFocused(child);
                if (event.button() == InputConstants.MOUSE_BUTTON_LEFT) setDragging(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        boolean wasDragging = dragging;
        setDragging(false);
        return wasDragging && focused != null && focused.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return dragging && focused != null && focused.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.isMouseOver(x, y) && child.mouseScrolled(x, y, scrollX, scrollY)) return true;
        }
        return false;
    }

    /** Escape closes the screen, Tab moves the focus; other keys go to the focused widget. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.isEscape() && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        if (focused != null && focused.keyPressed(event)) return true;
        if (event.key() == InputConstants.KEY_TAB) {
            moveFocus(event.hasShiftDown() ? -1 : 1);
            return true;
        }
        return false;
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        return focused != null && focused.keyReleased(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return focused != null && focused.charTyped(event);
    }

    private void moveFocus(int step) {
        List<AbstractWidget> focusable = widgets().stream().filter(AbstractWidget::isActive).toList();
        if (focusable.isEmpty()) return;
        int at = focusable.indexOf(focused);
        int next = at < 0 ? (step > 0 ? 0 : focusable.size() - 1) : Math.floorMod(at + step, focusable.size());
        setFocused(focusable.get(next));
    }

    // What the host uses to show and drive a screen.

    /** Every widget of the screen, the tabs of a tab bar included, in input order. */
    public List<AbstractWidget> widgets() {
        List<AbstractWidget> all = new ArrayList<>();
        for (GuiEventListener child : children) {
            if (child instanceof AbstractWidget widget) all.add(widget);
            else if (child instanceof TabNavigationBar bar) all.addAll(bar.tabButtons());
        }
        return all;
    }

    /** The title and one line per widget (kind, text, place, state). */
    public List<String> describeWidgets() {
        List<String> lines = new ArrayList<>();
        lines.add("screen " + getClass().getSimpleName() + " \"" + title.getString() + "\" " + width + "x" + height);
        for (AbstractWidget widget : widgets()) lines.add("  " + widget.hostDescription());
        return lines;
    }

    /**
     * Clicks (presses and releases the left button at the middle of) the first visible widget whose label
     * is the given text, else the first whose label is it in other case, else the first whose label holds
     * it in any case. Answers whether one was found.
     */
    public boolean clickWidget(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        AbstractWidget found = null;
        int rank = 3;
        for (AbstractWidget widget : widgets()) {
            if (!widget.visible) continue;
            String shown = widget.hostLabel();
            int match = shown.equals(text) ? 0 : shown.equalsIgnoreCase(text) ? 1
                    : shown.toLowerCase(Locale.ROOT).contains(lower) ? 2 : 3;
            if (match < rank) {
                found = widget;
                rank = match;
            }
        }
        if (found == null) return false;
        clickAt(found.getX() + found.getWidth() / 2.0, found.getY() + found.getHeight() / 2.0, InputConstants.MOUSE_BUTTON_LEFT);
        return true;
    }

    /** Types the text, one character at a time, into the focused widget. */
    public void typeText(String text) {
        text.codePoints().forEach(c -> charTyped(new CharacterEvent(c, 0)));
    }

    /** Presses and releases a key: its code as in InputConstants (Escape is InputConstants.KEY_ESCAPE). */
    public void pressKey(int key, int modifiers) {
        KeyEvent event = new KeyEvent(key, key, modifiers);
        keyPressed(event);
        keyReleased(event);
    }

    /** Presses and releases a mouse button at a point; the left button is InputConstants.MOUSE_BUTTON_LEFT. */
    public void clickAt(double x, double y, int button) {
        clickAt(x, y, button, 0);
    }

    /** The same with modifier keys held (InputConstants.MOD_SHIFT and the like). */
    public void clickAt(double x, double y, int button, int modifiers) {
        mouseMoved(x, y);
        mouseClicked(new MouseButtonEvent(x, y, button, modifiers), false);
        mouseReleased(new MouseButtonEvent(x, y, button, modifiers));
    }

    /** Presses at one point, drags in the given number of steps to another and releases there. */
    public void dragMouse(double fromX, double fromY, double toX, double toY, int button, int steps) {
        mouseMoved(fromX, fromY);
        mouseClicked(new MouseButtonEvent(fromX, fromY, button), false);
        double x = fromX;
        double y = fromY;
        for (int i = 1; i <= Math.max(1, steps); i++) {
            double nx = fromX + (toX - fromX) * i / Math.max(1, steps);
            double ny = fromY + (toY - fromY) * i / Math.max(1, steps);
            mouseMoved(nx, ny);
            mouseDragged(new MouseButtonEvent(nx, ny, button), nx - x, ny - y);
            x = nx;
            y = ny;
        }
        mouseReleased(new MouseButtonEvent(toX, toY, button));
    }

    public void scrollAt(double x, double y, double amount) {
        mouseMoved(x, y);
        mouseScrolled(x, y, 0, amount);
    }
}
