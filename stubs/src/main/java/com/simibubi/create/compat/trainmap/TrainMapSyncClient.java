// Stand-in for Create's train map feed, client half (the other mod): asks for the feed and keeps the latest packet.
package com.simibubi.create.compat.trainmap;

import java.util.Map;
import java.util.UUID;

/**
 * While a map asks every tick, the server answers every {@link TrainMapSync#PERIOD} ticks (in process, the answer
 * comes back at once). {@code lastPacket} is the tick of the client's asking that the latest packet came on.
 */
public final class TrainMapSyncClient {
    public static volatile Map<UUID, TrainMapSync.TrainMapSyncEntry> currentData = Map.of();
    public static volatile double lastPacket;
    private static int asked;

    private TrainMapSyncClient() {
    }

    public static void requestData() {
        if (asked++ % TrainMapSync.PERIOD != 0) return;
        currentData = TrainMapSync.packet(currentData);
        lastPacket = asked;
    }

    public static void stopRequesting() {
        asked = 0;
    }
}
