package dev.selvevel.api;

import java.util.Set;

public interface Hud {
    /** Hides the given parts until the returned handle is closed. */
    Handle hide(Set<Part> parts);

    /**
     * The ordinal of each part is its bit in the HudHides masks, so the order matters.
     */
    enum Part {
        MINIMAP,
        WORLD_WAYPOINTS
    }
}
