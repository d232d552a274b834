// Stand-in for Open Parties and Claims' xaero.pac.client.api.OpenPACClientAPI: the client's way in.
package xaero.pac.client.api;

import xaero.pac.OpenPartiesAndClaims;
import xaero.pac.client.claims.api.IClientClaimsManagerAPI;

public final class OpenPACClientAPI {
    private static final OpenPACClientAPI INSTANCE = new OpenPACClientAPI();

    private OpenPACClientAPI() {
    }

    public static OpenPACClientAPI get() {
        return INSTANCE;
    }

    public IClientClaimsManagerAPI getClaimsManager() {
        return OpenPartiesAndClaims.CLIENT_CLAIMS;
    }
}
