// Stand-in for the host class net.minecraft.world.level.border.BorderStatus.
package net.minecraft.world.level.border;

/** Whether a border grows, shrinks or holds still, and the colour it shows for that. */
public enum BorderStatus {
    GROWING(0x40FF80), SHRINKING(0xFF3030), STATIONARY(0x20A0FF);

    private final int color;

    BorderStatus(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
