// Stand-in for the host class net.minecraft.client.Options.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

/** The client's options that the mod reads, with their usual starting values. */
public class Options {
    public final KeyMapping keyPlayerList =
        new KeyMapping("key.playerlist", InputConstants.KEY_TAB, KeyMapping.Category.MULTIPLAYER);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("options.renderDistance", 12);
    private final OptionInstance<Integer> biomeBlendRadius = new OptionInstance<>("options.biomeBlendRadius", 2);
    private final OptionInstance<Boolean> forceUnicodeFont = new OptionInstance<>("options.forceUnicodeFont", false);
    /**
     * This always starts false here, whereas Minecraft picks the starting value from the system
     * language and starts it true under Japanese.
     */
    private final OptionInstance<Boolean> japaneseGlyphVariants =
        new OptionInstance<>("options.japaneseGlyphVariants", false);

    public OptionInstance<Integer> renderDistance() { return renderDistance; }
    public OptionInstance<Integer> biomeBlendRadius() { return biomeBlendRadius; }
    public OptionInstance<Boolean> forceUnicodeFont() { return forceUnicodeFont; }
    public OptionInstance<Boolean> japaneseGlyphVariants() { return japaneseGlyphVariants; }
}
