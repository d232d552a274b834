// Stand-in for the host class net.minecraft.client.gui.components.EditBox.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

/**
 * A one-line text field. It keeps its text, a cursor and a selection (from the highlight position to
 * the cursor), caps the length, refuses text its filter rejects and tells its responder of every change.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int highlightPos;
    private boolean bordered = true;
    private boolean editable = true;
    private int textColor = 0xFFE0E0E0;
    private Predicate<String> filter = Objects::nonNull;
    private @Nullable Consumer<String> responder;
    private @Nullable Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public EditBox(Font font, int width, int height, Component message) {
        this(font, 0, 0, width, height, message);
    }

    public String getValue() {
        return value;
    }

    /** Replaces the text when the filter takes it, cut to the maximum length; the cursor goes to the end. */
    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            onValueChange(value);
        }
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setResponder(@Nullable Consumer<String> responder) {
        this.responder = responder;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public boolean isBordered() {
        return bordered;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void setCursorPosition(int pos) {
        cursorPos = Math.clamp(pos, 0, value.length());
    }

    public void setHighlightPos(int pos) {
        highlightPos = Math.clamp(pos, 0, value.length());
    }

    public void moveCursorTo(int pos, boolean extendSelection) {
        setCursorPosition(pos);
        if (!extendSelection) setHighlightPos(cursorPos);
    }

    public void moveCursorToStart(boolean extendSelection) {
        moveCursorTo(0, extendSelection);
    }

    public void moveCursorToEnd(boolean extendSelection) {
        moveCursorTo(value.length(), extendSelection);
    }

    public String getHighlighted() {
        return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos));
    }

    /** Puts the text in place of the selection, leaving out characters that can't be typed and what would pass the maximum length. */
    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        StringBuilder clean = new StringBuilder();
        text.codePoints().filter(c -> c >= ' ' && c != 0x7F && c != '\u00a7').forEach(clean::appendCodePoint);
        int room = maxLength - value.length() + (end - start);
        String added = clean.length() > room ? clean.substring(0, Math.max(0, room)) : clean.toString();
        String next = value.substring(0, start) + added + value.substring(end);
        if (!filter.test(next)) return;
        value = next;
        moveCursorTo(start + added.length(), false);
        onValueChange(value);
    }

    /** Deletes the selection, or the given number of characters from the cursor (negative: before it). */
    public void deleteChars(int count) {
        if (!getHighlighted().isEmpty()) {
            insertText("");
            return;
        }
        int from = Math.clamp(cursorPos + Math.min(count, 0), 0, value.length());
        int to = Math.clamp(cursorPos + Math.max(count, 0), 0, value.length());
        if (from == to) return;
        String next = value.substring(0, from) + value.substring(to);
        if (!filter.test(next)) return;
        value = next;
        moveCursorTo(from, false);
        onValueChange(value);
    }

    private void onValueChange(String text) {
        if (responder != null) responder.accept(text);
    }

    public boolean canConsumeInput() {
        return isVisibleAndFocused() && editable;
    }

    private boolean isVisibleAndFocused() {
        return visible && isFocused();
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!canConsumeInput()) return false;
        insertText(event.codepointAsString());
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Unlike Minecraft's EditBox, this stub has no copy, cut or paste shortcuts and no Ctrl
        // word jumps for the arrow keys or Backspace.
        if (!isVisibleAndFocused()) return false;
        boolean shift = event.hasShiftDown();
        if (event.isSelectAll()) {
            moveCursorToEnd(false);
            setHighlightPos(0);
            return true;
        }
        switch (event.key()) {
            case InputConstants.KEY_BACKSPACE -> {
                if (editable) deleteChars(-1);
            }
            case InputConstants.KEY_DELETE -> {
                if (editable) deleteChars(1);
            }
            case InputConstants.KEY_LEFT -> moveCursorTo(cursorPos - 1, shift);
            case InputConstants.KEY_RIGHT -> moveCursorTo(cursorPos + 1, shift);
            case InputConstants.KEY_HOME -> moveCursorToStart(shift);
            case InputConstants.KEY_END -> moveCursorToEnd(shift);
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // No scroll offset is kept here, so the click is measured from the first character, unlike
        // Minecraft's EditBox, which scrolls long text to keep the cursor in view.
        int textX = bordered ? getX() + 4 : getX();
        String shown = font.plainSubstrByWidth(value, (int) Math.max(0, event.x() - textX + Font.CHAR_WIDTH / 2.0));
        moveCursorTo(shown.length(), event.hasShiftDown());
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Unlike Minecraft's EditBox, this stub draws no cursor and no selection highlight, and
        // the text always shows from its first character, cut at the inner width.
        if (bordered) {
            graphics.fill(getX() - 1, getY() - 1, getRight() + 1, getBottom() + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.fill(getX(), getY(), getRight(), getBottom(), 0xFF000000);
        }
        int textX = bordered ? getX() + 4 : getX();
        int textY = bordered ? getY() + (height - 8) / 2 : getY();
        int inner = bordered ? width - 8 : width;
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.text(font, hint, textX, textY, 0xFF808080, true);
        } else {
            graphics.text(font, font.plainSubstrByWidth(value, inner), textX, textY, editable ? textColor : 0xFF707070, true);
        }
    }

    @Override
    public String hostState() {
        return "value=\"" + value + "\"" + (value.isEmpty() && hint != null ? " hint=\"" + hint.getString() + "\"" : "")
                + (isFocused() ? " cursor=" + cursorPos : "");
    }
}
