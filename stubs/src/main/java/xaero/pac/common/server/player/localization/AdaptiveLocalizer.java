// Stand-in for Open Parties and Claims' xaero.pac.common.server.player.localization.AdaptiveLocalizer: puts text in
// a player's words; the server's own wording of a key is the game's language.
package xaero.pac.common.server.player.localization;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

import xaero.pac.common.server.player.localization.api.IAdaptiveLocalizerAPI;

public final class AdaptiveLocalizer implements IAdaptiveLocalizerAPI {
    @Override
    public Component getFor(@Nullable ServerPlayer player, Component text) {
        return text;
    }

    public String getDefaultTranslation(String key) {
        return Language.getInstance().getOrDefault(key);
    }
}
