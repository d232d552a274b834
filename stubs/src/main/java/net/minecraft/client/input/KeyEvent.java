// Stand-in for the host class net.minecraft.client.input.KeyEvent.
package net.minecraft.client.input;

import com.mojang.blaze3d.platform.InputConstants;

/** A key pressed or released; key is the key's code (see InputConstants), modifiers the held modifier bits. */
public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    public KeyEvent(int key) {
        this(key, key, 0);
    }

    public boolean isEscape() {
        return key == InputConstants.KEY_ESCAPE;
    }

    public boolean isConfirmation() {
        return key == InputConstants.KEY_RETURN || key == InputConstants.KEY_SPACE || key == InputConstants.KEY_NUMPADENTER;
    }

    public boolean isSelectAll() {
        return key == InputConstants.KEY_A && hasControlDown() && !hasShiftDown() && !hasAltDown();
    }
}
