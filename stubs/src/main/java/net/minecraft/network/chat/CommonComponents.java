// Stand-in for the host class net.minecraft.network.chat.CommonComponents.
package net.minecraft.network.chat;

/** Shared wording; the game's own keys have plain English fallbacks, as the mod's lang file lacks them. */
public final class CommonComponents {
    public static final Component GUI_DONE = Component.translatableWithFallback("gui.done", "Done");
    public static final Component GUI_CANCEL = Component.translatableWithFallback("gui.cancel", "Cancel");
    public static final Component OPTION_ON = Component.translatableWithFallback("options.on", "ON");
    public static final Component OPTION_OFF = Component.translatableWithFallback("options.off", "OFF");
    public static final Component ELLIPSIS = Component.literal("...");

    private CommonComponents() {}

    public static Component optionStatus(boolean on) {
        return on ? OPTION_ON : OPTION_OFF;
    }

    public static MutableComponent optionStatus(Component caption, boolean on) {
        return Component.translatableWithFallback("options.generic_value", "%s: %s", caption, optionStatus(on));
    }
}
