// Stand-in for Create's client config (the other mod): the train map overlay option.
package com.simibubi.create.infrastructure.config;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CClient {
    /** Whether trains show on map mods' maps; on by default. */
    public final AtomicBoolean showTrainMapOverlay = new AtomicBoolean(true);
}
