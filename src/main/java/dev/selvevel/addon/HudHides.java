package dev.selvevel.addon;

import dev.selvevel.api.Handle;
import dev.selvevel.api.Hud;

/** Counts of the open addon hides per HUD part, for the HUD to read. */
public final class HudHides {
    /**
     * These are counts rather than flags, so holds stack: a part stays hidden while any counted
     * hold is open.
     */
    private static int minimap;
    private static int worldWaypoints;

    private static int changes;

    private HudHides() {}

    public static boolean minimapHidden() {
        return minimap > 0;
    }

    public static boolean worldWaypointsHidden() {
        return worldWaypoints > 0;
    }

    /** Goes up on every change to the hides, so a reader can tell whether to look again. */
    public static int changes() {
        return changes;
    }

    static void changed() {
        changes++;
    }

    /** The bit a part has in a parts mask. */
    static int bit(Hud.Part part) {
        // The bit comes from the ordinal: MINIMAP is 1 and WORLD_WAYPOINTS is 2. Reordering
        // Hud.Part changes the masks.
        return 1 << part.ordinal();
    }

    /** Adds by to the count of every part in parts. */
    static void count(int parts, int by) {
        changes++;
        if ((parts & bit(Hud.Part.MINIMAP)) != 0) {
            minimap += by;
        }
        if ((parts & bit(Hud.Part.WORLD_WAYPOINTS)) != 0) {
            worldWaypoints += by;
        }
    }

    static final class Hold implements Handle {
        private final Addon owner;
        private final int parts;
        private boolean open;

        Hold(Addon owner, int parts) {
            this.owner = owner;
            this.parts = parts;
            open = true;
            // A hold of an addon that isn't allowed to hide is kept but not counted.
            if (owner.allowed()) {
                count(parts, 1);
            } else {
                // The hides don't change, but the counter is still bumped so readers look again.
                changed();
            }
        }

        /** A hold that starts closed and hides nothing. */
        Hold(Addon owner) {
            this.owner = owner;
            parts = 0;
            open = false;
        }

        @Override
        public void close() {
            Addon.checkThread();
            // The owner forgets the hold only on the first close, so closing again does nothing.
            if (release()) {
                owner.forget(this);
            }
        }

        @Override
        public boolean isOpen() {
            Addon.checkThread();
            return open;
        }

        int parts() {
            return parts;
        }

        /** Whether this was open; a closed hold isn't uncounted a second time. */
        boolean release() {
            if (!open) {
                return false;
            }
            open = false;
            // The count goes down only when the hold was counted at its start, which is read again
            // from allowed().
            if (owner.allowed()) {
                count(parts, -1);
            } else {
                changed();
            }
            return true;
        }
    }
}
