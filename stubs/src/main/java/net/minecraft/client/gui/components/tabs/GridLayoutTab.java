// Stand-in for the host class net.minecraft.client.gui.components.tabs.GridLayoutTab.
package net.minecraft.client.gui.components.tabs;

import java.util.function.Consumer;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.network.chat.Component;

/** A tab with a title; subclasses name their widgets and place them. */
public class GridLayoutTab implements Tab {
    private final Component title;

    public GridLayoutTab(Component title) {
        this.title = title;
    }

    @Override
    public Component getTabTitle() {
        return title;
    }

    @Override
    public void visitChildren(Consumer<AbstractWidget> consumer) {
    }

    @Override
    public void doLayout(ScreenRectangle area) {
    }
}
