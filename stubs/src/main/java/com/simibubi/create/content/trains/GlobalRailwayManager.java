// Stand-in for Create's railway manager (the other mod): the trains by id, one on the server and one on the client.
package com.simibubi.create.content.trains;

import com.simibubi.create.content.trains.entity.Train;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GlobalRailwayManager {
    public final Map<UUID, Train> trains = new ConcurrentHashMap<>();
}
