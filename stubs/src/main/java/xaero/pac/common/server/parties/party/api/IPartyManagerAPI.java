// Stand-in for Open Parties and Claims' xaero.pac.common.server.parties.party.api.IPartyManagerAPI: the server's parties.
package xaero.pac.common.server.parties.party.api;

import java.util.UUID;
import org.jspecify.annotations.Nullable;

public interface IPartyManagerAPI {
    @Nullable IServerPartyAPI getPartyByMember(UUID player);
}
