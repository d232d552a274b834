// Stand-in for the host class net.minecraft.client.gui.navigation.ScreenRectangle.
package net.minecraft.client.gui.navigation;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;
import org.jspecify.annotations.Nullable;

/** A rectangle in GUI pixels: its left-top corner and its size. */
public record ScreenRectangle(int x, int y, int width, int height) {
    public static ScreenRectangle empty() {
        return new ScreenRectangle(0, 0, 0, 0);
    }

    public int left() {
        return x;
    }

    public int top() {
        return y;
    }

    public int right() {
        return x + width;
    }

    public int bottom() {
        return y + height;
    }

    public boolean containsPoint(int px, int py) {
        return px >= x && px < right() && py >= y && py < bottom();
    }

    public boolean overlaps(ScreenRectangle other) {
        return left() < other.right() && right() > other.left() && top() < other.bottom() && bottom() > other.top();
    }

    /** The overlap of the two, or null when they don't overlap. */
    public @Nullable ScreenRectangle intersection(ScreenRectangle other) {
        int left = Math.max(left(), other.left());
        int top = Math.max(top(), other.top());
        int right = Math.min(right(), other.right());
        int bottom = Math.min(bottom(), other.bottom());
        return left < right && top < bottom ? new ScreenRectangle(left, top, right - left, bottom - top) : null;
    }

    /** The smallest rectangle holding this one's corners after the transform. */
    public ScreenRectangle transformMaxBounds(Matrix3x2f pose) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        Vector2f corner = new Vector2f();
        for (int i = 0; i < 4; i++) {
            pose.transformPosition(i % 2 == 0 ? left() : right(), i < 2 ? top() : bottom(), corner);
            minX = Math.min(minX, corner.x);
            minY = Math.min(minY, corner.y);
            maxX = Math.max(maxX, corner.x);
            maxY = Math.max(maxY, corner.y);
        }
        int left = (int) Math.floor(minX);
        int top = (int) Math.floor(minY);
        return new ScreenRectangle(left, top, (int) Math.ceil(maxX) - left, (int) Math.ceil(maxY) - top);
    }
}
