// Stand-in for FTB Teams' dev.ftb.mods.ftbteams.api.client.ClientTeamManager: the teams the client was sent.
package dev.ftb.mods.ftbteams.api.client;

import dev.ftb.mods.ftbteams.api.Team;

import java.util.Optional;
import java.util.UUID;

public interface ClientTeamManager {
    Optional<Team> getTeamByID(UUID id);
}
