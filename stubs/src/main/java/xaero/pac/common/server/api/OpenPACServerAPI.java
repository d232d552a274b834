// Stand-in for Open Parties and Claims' xaero.pac.common.server.api.OpenPACServerAPI: the server's way in.
package xaero.pac.common.server.api;

import net.minecraft.server.MinecraftServer;

import xaero.pac.OpenPartiesAndClaims;
import xaero.pac.common.server.claims.api.IServerClaimsManagerAPI;
import xaero.pac.common.server.parties.party.api.IPartyManagerAPI;
import xaero.pac.common.server.player.config.api.IPlayerConfigManagerAPI;
import xaero.pac.common.server.player.localization.AdaptiveLocalizer;
import xaero.pac.common.server.player.localization.api.IAdaptiveLocalizerAPI;

public final class OpenPACServerAPI {
    private static final OpenPACServerAPI INSTANCE = new OpenPACServerAPI();
    private static final AdaptiveLocalizer LOCALIZER = new AdaptiveLocalizer();

    private OpenPACServerAPI() {
    }

    public static OpenPACServerAPI get(MinecraftServer server) {
        // The server argument is ignored in this stub and one shared instance is returned, unlike
        // Open Parties and Claims, which gives the API of the given server.
        return INSTANCE;
    }

    public IServerClaimsManagerAPI getServerClaimsManager() {
        return OpenPartiesAndClaims.SERVER_CLAIMS;
    }

    public IAdaptiveLocalizerAPI getAdaptiveTextLocalizer() {
        return LOCALIZER;
    }

    public IPartyManagerAPI getPartyManager() {
        return OpenPartiesAndClaims::partyOf;
    }

    public IPlayerConfigManagerAPI getPlayerConfigs() {
        return OpenPartiesAndClaims::configOf;
    }
}
