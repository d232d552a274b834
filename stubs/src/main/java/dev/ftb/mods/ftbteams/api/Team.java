// Stand-in for FTB Teams' dev.ftb.mods.ftbteams.api.Team: a player's own team or a party.
package dev.ftb.mods.ftbteams.api;

import dev.ftb.mods.ftbteams.api.property.TeamProperty;

import java.util.UUID;

public interface Team {
    UUID getId();

    <T> T getProperty(TeamProperty<T> property);

    boolean isPartyTeam();
}
