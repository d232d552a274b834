// Stand-in for FTB Chunks' dev.ftb.mods.ftbchunks.api.ChunkTeamData: what FTB Chunks keeps of a team.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftbteams.api.Team;

public interface ChunkTeamData {
    boolean shouldHideClaims();

    Team getTeam();
}
