// Stand-in for Open Parties and Claims' xaero.pac.client.claims.api.IClientDimensionClaimsManagerAPI: the client's claims of a dimension.
package xaero.pac.client.claims.api;

import java.util.stream.Stream;
import net.minecraft.resources.Identifier;

public interface IClientDimensionClaimsManagerAPI {
    Identifier getDimension();

    IClientRegionClaimsAPI getRegion(int x, int z);

    Stream<IClientRegionClaimsAPI> getRegionStream();
}
