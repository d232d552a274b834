// Stand-in for the host class net.minecraft.client.gui.components.tabs.TabNavigationBar.
package net.minecraft.client.gui.components.tabs;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.TabButton;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * A row of tab buttons over a TabManager. Clicking a button selects its tab; Ctrl+Tab and Ctrl+Shift+Tab
 * step through the tabs and Ctrl with a digit picks one.
 */
public class TabNavigationBar implements GuiEventListener, Renderable {
    public static final int HEIGHT = 24;
    private static final int MAX_TAB_WIDTH = 130;
    private final TabManager tabManager;
    private final List<Tab> tabs;
    private final List<TabButton> buttons = new ArrayList<>();
    private int width;
    private boolean focused;

    protected TabNavigationBar(int width, TabManager tabManager, List<Tab> tabs) {
        this.width = width;
        this.tabManager = tabManager;
        this.tabs = List.copyOf(tabs);
        for (Tab tab : this.tabs) buttons.add(new TabButton(tabManager, tab, 0, HEIGHT));
        arrangeElements(width);
    }

    /** Shares the width among the tab buttons, centred. */
    public void arrangeElements(int width) {
        this.width = width;
        if (buttons.isEmpty()) return;
        int each = Math.min(MAX_TAB_WIDTH, width / buttons.size());
        int left = (width - each * buttons.size()) / 2;
        for (int i = 0; i < buttons.size(); i++) {
            TabButton button = buttons.get(i);
            button.setPosition(left + i * each, 0);
            button.setWidth(each);
        }
    }

    public void selectTab(int index, boolean playSound) {
        if (index < 0 || index >= tabs.size()) return;
        tabManager.setCurrentTab(tabs.get(index), playSound);
    }

    public List<Tab> tabs() {
        return tabs;
    }

    public List<TabButton> tabButtons() {
        return buttons;
    }

    private int currentIndex() {
        return tabs.indexOf(tabManager.getCurrentTab());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (TabButton button : buttons) {
            if (button.mouseClicked(event, doubleClick)) return true;
        }
        return false;
    }

    @Override
    public boolean isMouseOver(double x, double y) {
        return x >= 0 && x < width && y >= 0 && y < HEIGHT;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!event.hasControlDown() || tabs.isEmpty()) return false;
        if (event.key() == InputConstants.KEY_TAB) {
            int step = event.hasShiftDown() ? -1 : 1;
            selectTab(Math.floorMod(Math.max(0, currentIndex()) + step, tabs.size()), true);
            return true;
        }
        // The digit keys 1 to 9 pick a tab.
        int digit = event.key() - 30;
        if (digit >= 0 && digit < 9 && digit < tabs.size()) {
            selectTab(digit, true);
            return true;
        }
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Minecraft's TabNavigationBar also draws the header separator texture under the bar; this
        // stub only fills it black.
        graphics.fill(0, 0, width, HEIGHT, 0xFF000000);
        for (AbstractWidget button : buttons) button.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }
}
