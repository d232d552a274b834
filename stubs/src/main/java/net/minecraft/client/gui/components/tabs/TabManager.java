// Stand-in for the host class net.minecraft.client.gui.components.tabs.TabManager.
package net.minecraft.client.gui.components.tabs;

import java.util.function.Consumer;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import org.jspecify.annotations.Nullable;

/** Switches tabs: the old tab's widgets go to the remover, the new tab's to the adder, and the new tab is laid out. */
public class TabManager {
    private final Consumer<AbstractWidget> addWidget;
    private final Consumer<AbstractWidget> removeWidget;
    private @Nullable Tab currentTab;
    private @Nullable ScreenRectangle tabArea;

    public TabManager(Consumer<AbstractWidget> addWidget, Consumer<AbstractWidget> removeWidget) {
        this.addWidget = addWidget;
        this.removeWidget = removeWidget;
    }

    public void setTabArea(ScreenRectangle area) {
        this.tabArea = area;
        if (currentTab != null) currentTab.doLayout(area);
    }

    public @Nullable Tab getCurrentTab() {
        return currentTab;
    }

    public void setCurrentTab(Tab tab, boolean playSound) {
        if (currentTab != null) currentTab.visitChildren(removeWidget);
        currentTab = tab;
        tab.visitChildren(addWidget);
        if (tabArea != null) tab.doLayout(tabArea);
    }
}
