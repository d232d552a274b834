// Stand-in for the host class net.minecraft.client.gui.components.BossHealthOverlay.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.BossEvent;

/** The boss bars at the top of the HUD, one under another, in the order the bosses were added. */
public class BossHealthOverlay {
    private static final int BAR_WIDTH = 182;
    private static final int BAR_HEIGHT = 5;
    private static final int ROW = 19;
    private final List<BossEvent> events = new ArrayList<>();

    public void add(BossEvent event) {
        events.add(event);
    }

    public void remove(BossEvent event) {
        events.remove(event);
    }

    public void reset() {
        events.clear();
    }

    public List<BossEvent> events() {
        return List.copyOf(events);
    }

    public void extractRenderState(GuiGraphicsExtractor graphics) {
        int x = graphics.guiWidth() / 2 - BAR_WIDTH / 2;
        int y = 12;
        for (BossEvent event : List.copyOf(events)) {
            extractBar(graphics, x, y, event);
            y += ROW;
            if (y >= graphics.guiHeight() / 3) break;
        }
    }

    /** One bar, with its top at y. */
    private void extractBar(GuiGraphicsExtractor graphics, int x, int y, BossEvent event) {
        graphics.fill(x, y, x + BAR_WIDTH, y + BAR_HEIGHT, 0xFF400000);
    }
}
