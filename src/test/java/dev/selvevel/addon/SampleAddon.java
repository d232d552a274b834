/*
 * An addon that does one thing of each kind when the API is ready: it hides the minimap, adds a
 * waypoint at 5, 70, 5 in the current world, and opens a layer with one labelled marker at 30, 70,
 * 30. AddonJobTest looks for each of these.
 */
package dev.selvevel.addon;

import dev.selvevel.api.BlockCoord;
import dev.selvevel.api.Hud;
import dev.selvevel.api.LayerContent;
import dev.selvevel.api.Marker;
import dev.selvevel.api.NewWaypoint;
import dev.selvevel.api.SelvevelAddon;
import dev.selvevel.api.SelvevelApi;
import dev.selvevel.api.SelvevelEntrypoint;
import dev.selvevel.api.WaypointBatch;
import dev.selvevel.api.World;

import java.util.Set;

/**
 * The example addon mod that src/test/resources/fabric.mod.json and META-INF/neoforge.mods.toml declare: it
 * uses the API as an addon would.
 */
@SelvevelEntrypoint
public final class SampleAddon implements SelvevelAddon {
    @Override
    public void onReady(SelvevelApi api) {
        api.hud().hide(Set.of(Hud.Part.MINIMAP));
        World world = api.world().orElseThrow();
        // The edit is made against the current revision; orElseThrow above makes onReady fail when
        // there is no world.
        api.waypoints().edit(world, api.waypoints().revision(), WaypointBatch.builder()
                .add(NewWaypoint.builder("Addon Spot", world.dimension(), BlockCoord.of(5, 70, 5)).build()).build());
        api.openLayer("spots").replace(LayerContent.builder()
                .add(Marker.builder(world.dimension(), 30, 70, 30).label("Addon Marker").build()).build());
    }
}
