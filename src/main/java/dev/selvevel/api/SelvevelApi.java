/*
 * What an addon is given: its mod id, the API version, the HUD, the open world if any, waypoints,
 * and ways to open layers and views.
 */
package dev.selvevel.api;

import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.ApiStatus;

/** What an addon is given in [SelvevelAddon.onReady]. */
public interface SelvevelApi {
    String apiVersion();

    String modId();

    Hud hud();

    Optional<World> world();

    Waypoints waypoints();

    MapLayer openLayer(String name);

    @ApiStatus.Experimental
    MapView openView(Set<MapView.Part> parts);
}
