// Stand-in for Open Parties and Claims' xaero.pac.common.server.player.localization.api.IAdaptiveLocalizerAPI: puts text in a player's words.
package xaero.pac.common.server.player.localization.api;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import org.jspecify.annotations.Nullable;

public interface IAdaptiveLocalizerAPI {
    Component getFor(@Nullable ServerPlayer player, Component text);
}
