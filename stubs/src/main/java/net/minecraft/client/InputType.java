// Stand-in for the host class net.minecraft.client.InputType.
package net.minecraft.client;

/** How the player last gave input. */
public enum InputType {
    NONE, MOUSE, KEYBOARD_ARROW, KEYBOARD_TAB;

    public boolean isMouse() { return this == MOUSE; }
    public boolean isKeyboard() { return this == KEYBOARD_ARROW || this == KEYBOARD_TAB; }
}
