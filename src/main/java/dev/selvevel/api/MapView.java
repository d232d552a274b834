package dev.selvevel.api;

import java.util.Set;

import org.jetbrains.annotations.ApiStatus;

/** A map an addon draws itself, showing the parts it was opened with. */
@ApiStatus.Experimental
public interface MapView extends Handle {
    /**
     * MAX_OPEN and MAX_DRAWS_PER_FRAME are both 2.
     */
    int MAX_OPEN = 2;

    int MAX_DRAWS_PER_FRAME = 2;

    /** What is shown, as [SelvevelApi.openView] was given it. */
    Set<Part> parts();

    /**
     * graphics is typed Object, so the API's signatures name no game class.
     */
    boolean render(Object graphics, ViewPlace place, float partialTick);

    double zoom(ViewPlace place);

    ScreenPos project(ViewPlace place, double x, double y, double z);

    WorldPos worldAt(ViewPlace place, double screenX, double screenY, double screenZ);

    /**
     * This is separate from Hud.Part: these are what a view draws, not what the HUD hides.
     */
    enum Part {
        PLAYER, WAYPOINTS, RADAR
    }
}
