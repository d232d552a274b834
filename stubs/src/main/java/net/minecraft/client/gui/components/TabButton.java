// Stand-in for the host class net.minecraft.client.gui.components.TabButton.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.tabs.Tab;
import net.minecraft.client.gui.components.tabs.TabManager;
import net.minecraft.client.input.MouseButtonEvent;

/** The button of one tab in a tab bar; clicking it selects the tab. */
public class TabButton extends AbstractWidget {
    private final TabManager tabManager;
    private final Tab tab;

    public TabButton(TabManager tabManager, Tab tab, int width, int height) {
        super(0, 0, width, height, tab.getTabTitle());
        this.tabManager = tabManager;
        this.tab = tab;
    }

    public Tab tab() {
        return tab;
    }

    public boolean isSelected() {
        return tabManager.getCurrentTab() == tab;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        tabManager.setCurrentTab(tab, true);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Unlike Minecraft's TabButton, which draws tab sprites, this stub fills flat colours.
        graphics.fill(getX(), getY(), getRight(), getBottom(), isSelected() ? 0xFF606060 : 0xFF303030);
        graphics.centeredText(Minecraft.getInstance().font, getMessage(), getX() + width / 2, getY() + (height - 8) / 2,
                isSelected() ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    @Override
    public String hostState() {
        return isSelected() ? "selected" : "";
    }
}
