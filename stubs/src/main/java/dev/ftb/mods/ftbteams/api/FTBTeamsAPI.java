// Stand-in for FTB Teams' dev.ftb.mods.ftbteams.api.FTBTeamsAPI: the way in to its teams.
package dev.ftb.mods.ftbteams.api;

import dev.ftb.mods.ftbteams.FTBTeams;
import dev.ftb.mods.ftbteams.api.client.ClientTeamManager;

public final class FTBTeamsAPI {
    private FTBTeamsAPI() {
    }

    public static API api() {
        return FTBTeams.API;
    }

    public interface API {
        TeamManager getManager();

        boolean isClientManagerLoaded();

        ClientTeamManager getClientManager();
    }
}
