// Stand-in for the host class net.minecraft.client.input.MouseButtonEvent.
package net.minecraft.client.input;

/** A mouse button pressed or released at a point in GUI coordinates. */
public record MouseButtonEvent(double x, double y, int button, int modifiers) implements InputWithModifiers {
    public MouseButtonEvent(double x, double y, int button) {
        this(x, y, button, 0);
    }
}
