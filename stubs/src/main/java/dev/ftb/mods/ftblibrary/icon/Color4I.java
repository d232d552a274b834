// Stand-in for FTB Library's dev.ftb.mods.ftblibrary.icon.Color4I: a colour.
package dev.ftb.mods.ftblibrary.icon;

public final class Color4I {
    private final int rgb;

    private Color4I(int rgb) {
        this.rgb = rgb & 0xFFFFFF;
    }

    public static Color4I rgb(int rgb) {
        return new Color4I(rgb);
    }

    public int rgb() {
        return rgb;
    }
}
