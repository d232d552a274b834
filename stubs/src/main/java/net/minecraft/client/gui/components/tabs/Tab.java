// Stand-in for the host class net.minecraft.client.gui.components.tabs.Tab.
package net.minecraft.client.gui.components.tabs;

import java.util.function.Consumer;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.network.chat.Component;

/** One tab of a tabbed screen: a title, its widgets, and how it lays them out in the tab area. */
public interface Tab {
    Component getTabTitle();

    void visitChildren(Consumer<AbstractWidget> consumer);

    void doLayout(ScreenRectangle area);
}
