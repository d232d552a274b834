// Stand-in for Create's client side (the other mod): the client's copy of the railways.
package com.simibubi.create;

import com.simibubi.create.content.trains.GlobalRailwayManager;

public final class CreateClient {
    /** The trains as the server last sent them. */
    public static final GlobalRailwayManager RAILWAYS = new GlobalRailwayManager();

    private CreateClient() {
    }
}
