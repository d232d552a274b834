// Stand-in for the host class net.minecraft.client.gui.GuiGraphicsExtractor.
package net.minecraft.client.gui;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2ic;
import org.jspecify.annotations.Nullable;

/**
 * Collects what a frame of the GUI draws. Nothing is rasterized: every text, fill, blit and element is
 * recorded, in screen coordinates (the pose applied), in a list the host can read with drawn(), print
 * with print() and empty with clearDrawn(). Draws wholly outside the current scissor are left out.
 */
public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    public final ScissorStack scissorStack = new ScissorStack();
    public final Elements guiRenderState = new Elements();
    private final List<Drawn> drawn = new ArrayList<>();
    private int stratum;
    private @Nullable Drawn tooltip;

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /** Starts a new layer: what follows is drawn over everything before. */
    public void nextStratum() {
        stratum++;
    }

    public void enableScissor(int left, int top, int right, int bottom) {
        ScreenRectangle area = new ScreenRectangle(left, top, right - left, bottom - top).transformMaxBounds(pose);
        scissorStack.push(area);
    }

    public void disableScissor() {
        scissorStack.pop();
    }

    public boolean containsPointInScissor(int x, int y) {
        ScreenRectangle area = scissorStack.peek();
        return area == null || area.containsPoint(x, y);
    }

    // Filling

    public void fill(int x0, int y0, int x1, int y1, int color) {
        record("fill", Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0), color, "");
    }

    // Text

    public void text(Font font, @Nullable String text, int x, int y, int color, boolean shadow) {
        // The shadow flag is dropped, so shadowed and plain text give the same entry, while
        // Minecraft draws a darker offset copy under shadowed text.
        if (text != null) record("text", x, y, font.width(text), font.lineHeight, color, text);
    }

    public void text(Font font, @Nullable String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        text(font, Font.plain(text), x, y, color, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        centeredText(font, text.getString(), x, y, color);
    }

    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {
        centeredText(font, Font.plain(text), x, y, color);
    }

    // Textures

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, width, height, textureWidth, textureHeight, -1);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight, int color) {
        blit(pipeline, texture, x, y, u, v, width, height, width, height, textureWidth, textureHeight, color);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, regionWidth, regionHeight, textureWidth, textureHeight, -1);
    }

    /** Draws a region (u, v, regionWidth x regionHeight) of a texture of the given size stretched over a box. */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) {
        record("blit", x, y, width, height, color, texture + " region " + (int) u + "," + (int) v + " "
                + regionWidth + "x" + regionHeight + " of " + textureWidth + "x" + textureHeight);
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        blitSprite(pipeline, sprite, x, y, width, height, -1);
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height, int color) {
        // Recorded as one box, whereas Minecraft looks up the sprite's scaling and may draw a
        // nine-slice or tiled sprite as several pieces.
        record("sprite", x, y, width, height, color, sprite.toString());
    }

    /** An item's icon, 16 pixels square; an empty stack draws nothing. */
    public void item(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) record("item", x, y, 16, 16, -1, stack.toString());
    }

    // Tooltips: the last one set in a frame is drawn when the frame finishes.

    public void setTooltipForNextFrame(Font font, Component text, int mouseX, int mouseY) {
        setTooltipForNextFrame(font, font.split(text, Tooltip.MAX_WIDTH), mouseX, mouseY);
    }

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int mouseX, int mouseY) {
        setTooltipForNextFrame(font, lines, DefaultTooltipPositioner.INSTANCE, mouseX, mouseY, false);
    }

    public void setComponentTooltipForNextFrame(Font font, List<? extends Component> lines, int mouseX, int mouseY) {
        List<FormattedCharSequence> shown = new ArrayList<>();
        for (Component line : lines) shown.add(line.getVisualOrderText());
        setTooltipForNextFrame(font, shown, mouseX, mouseY);
    }

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, ClientTooltipPositioner positioner,
            int mouseX, int mouseY, boolean focused) {
        List<String> text = new ArrayList<>();
        int widest = 0;
        for (FormattedCharSequence line : lines) {
            String plain = Font.plain(line);
            text.add(plain);
            widest = Math.max(widest, font.width(plain));
        }
        int height = lines.size() * (font.lineHeight + 1);
        Vector2ic at = positioner.positionTooltip(guiWidth, guiHeight, mouseX, mouseY, widest, height);
        tooltip = new Drawn("tooltip", at.x(), at.y(), widest, height, -1, String.join(" | ", text), Integer.MAX_VALUE);
    }

    /** Ends the frame: a pending tooltip is drawn over everything. */
    public void finishFrame() {
        if (tooltip != null) drawn.add(tooltip);
        tooltip = null;
    }

    // The record

    /** One recorded draw: what, where on screen (after the pose), its colour and its text or texture. */
    public record Drawn(String kind, int x, int y, int width, int height, int color, String detail, int stratum) {
        @Override
        public String toString() {
            return kind + " " + x + "," + y + " " + width + "x" + height
                    + (kind.equals("element") || kind.equals("tooltip") ? "" : String.format(" #%08X", color)) + (detail.isEmpty() ? "" : " " + detail);
        }
    }

    public List<Drawn> drawn() {
        return List.copyOf(drawn);
    }

    public void clearDrawn() {
        drawn.clear();
    }

    /** The record as text, one draw a line. */
    public String print() {
        StringBuilder out = new StringBuilder();
        for (Drawn one : drawn) out.append(one).append('\n');
        return out.toString();
    }

    /** Records a draw whose box is given before the pose; the box on screen is its transformed bounds. */
    public void record(String kind, float x, float y, float width, float height, int color, String detail) {
        ScreenRectangle box = new ScreenRectangle((int) Math.floor(x), (int) Math.floor(y),
                (int) Math.ceil(width), (int) Math.ceil(height)).transformMaxBounds(pose);
        ScreenRectangle scissor = scissorStack.peek();
        if (scissor != null && !scissor.overlaps(box)) return;
        drawn.add(new Drawn(kind, box.left(), box.top(), box.width(), box.height(), color, detail, stratum));
    }

    /** The scissor areas in use, innermost on top; each new area is cut to the one around it. */
    public static final class ScissorStack {
        private final Deque<ScreenRectangle> stack = new ArrayDeque<>();

        public ScreenRectangle push(ScreenRectangle area) {
            ScreenRectangle outer = stack.peekLast();
            ScreenRectangle cut = outer == null ? area : outer.intersection(area);
            if (cut == null) cut = new ScreenRectangle(area.left(), area.top(), 0, 0);
            stack.addLast(cut);
            return cut;
        }

        public @Nullable ScreenRectangle pop() {
            if (stack.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
            stack.removeLast();
            return stack.peekLast();
        }

        public @Nullable ScreenRectangle peek() {
            return stack.peekLast();
        }

        public boolean isEmpty() {
            return stack.isEmpty();
        }
    }

    /** Takes ready-made GUI elements and records them. */
    public final class Elements {
        public void addGuiElement(net.minecraft.client.renderer.state.gui.GuiElementRenderState element) {
            ScreenRectangle bounds = element.bounds();
            ScreenRectangle at = bounds != null ? bounds : ScreenRectangle.empty();
            drawn.add(new Drawn("element", at.left(), at.top(), at.width(), at.height(), -1,
                    element.getClass().getSimpleName() + " " + element.textureSetup(), stratum));
        }
    }
}
