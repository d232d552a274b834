// Stand-in for the host class net.minecraft.world.item.DyeColor.
package net.minecraft.world.item;

import java.util.Locale;

/** The sixteen dye colours, each with a colour for textures and one for text (RGB). */
public enum DyeColor {
    WHITE(0xF9FFFE, 0xFFFFFF), ORANGE(0xF9801D, 0xFF8000), MAGENTA(0xC74EBD, 0xFF00FF), LIGHT_BLUE(0x3AB3DA, 0x80C0FF),
    YELLOW(0xFED83D, 0xFFFF00), LIME(0x80C71F, 0x80FF00), PINK(0xF38BAA, 0xFF80C0), GRAY(0x474F52, 0x808080),
    LIGHT_GRAY(0x9D9D97, 0xC0C0C0), CYAN(0x169C9C, 0x00FFFF), PURPLE(0x8932B8, 0x8000FF), BLUE(0x3C44AA, 0x0000FF),
    BROWN(0x835432, 0x804000), GREEN(0x5E7C16, 0x00C000), RED(0xB02E26, 0xFF0000), BLACK(0x1D1D21, 0x000000);

    private final int textureDiffuseColor;
    private final int textColor;

    DyeColor(int textureDiffuseColor, int textColor) {
        this.textureDiffuseColor = 0xFF000000 | textureDiffuseColor;
        this.textColor = textColor;
    }

    public int getId() {
        return ordinal();
    }

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public int getTextureDiffuseColor() {
        return textureDiffuseColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public static DyeColor byId(int id) {
        return id >= 0 && id < values().length ? values()[id] : WHITE;
    }
}
