// Stand-in for the host class net.minecraft.network.chat.TextColor.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import org.jspecify.annotations.Nullable;

/** An RGB text colour, named when it came from a chat colour code. */
public record TextColor(int value, @Nullable String name) {
    public TextColor {
        value &= 0xFFFFFF;
    }

    public int getValue() { return value; }

    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb, null);
    }

    public static @Nullable TextColor fromLegacyFormat(ChatFormatting format) {
        Integer color = format.getColor();
        return color == null ? null : new TextColor(color, format.getName());
    }
}
