// Stand-in for FTB Teams' dev.ftb.mods.ftbteams.api.TeamManager: the server's teams.
package dev.ftb.mods.ftbteams.api;

import java.util.Optional;
import java.util.UUID;

public interface TeamManager {
    Optional<Team> getTeamForPlayerID(UUID player);
}
