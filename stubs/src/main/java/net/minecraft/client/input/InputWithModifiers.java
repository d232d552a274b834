// Stand-in for the host class net.minecraft.client.input.InputWithModifiers.
package net.minecraft.client.input;

import com.mojang.blaze3d.platform.InputConstants;

/** An input event that carries the modifier keys held with it. */
public interface InputWithModifiers {
    int modifiers();

    default boolean hasShiftDown() {
        return (modifiers() & InputConstants.MOD_SHIFT) != 0;
    }

    default boolean hasControlDown() {
        return (modifiers() & InputConstants.MOD_CONTROL) != 0;
    }

    /** Control, or Command where a system uses that key in its place. */
    default boolean hasControlDownWithQuirk() {
        return hasControlDown() || System.getProperty("os.name", "").startsWith("Mac") && (modifiers() & InputConstants.MOD_SUPER) != 0;
    }

    default boolean hasAltDown() {
        return (modifiers() & InputConstants.MOD_ALT) != 0;
    }
}
