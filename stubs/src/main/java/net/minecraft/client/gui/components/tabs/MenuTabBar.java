// Stand-in for the host class net.minecraft.client.gui.components.tabs.MenuTabBar.
package net.minecraft.client.gui.components.tabs;

import java.util.ArrayList;
import java.util.List;

/** The tab bar of a menu screen, built from its tabs. */
public class MenuTabBar extends TabNavigationBar {
    private MenuTabBar(int width, TabManager tabManager, List<Tab> tabs) {
        super(width, tabManager, tabs);
    }

    public static Builder builder(TabManager tabManager, int width) {
        return new Builder(tabManager, width);
    }

    public static final class Builder {
        private final TabManager tabManager;
        private final int width;
        private final List<Tab> tabs = new ArrayList<>();

        private Builder(TabManager tabManager, int width) {
            this.tabManager = tabManager;
            this.width = width;
        }

        public Builder addTabs(Tab... tabs) {
            this.tabs.addAll(List.of(tabs));
            return this;
        }

        public MenuTabBar build() {
            return new MenuTabBar(width, tabManager, tabs);
        }
    }
}
