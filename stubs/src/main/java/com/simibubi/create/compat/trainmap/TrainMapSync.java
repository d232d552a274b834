// Stand-in for Create's train map feed, server half (the other mod): where every train's carriages are.
package com.simibubi.create.compat.trainmap;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.Train;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class TrainMapSync {
    /** The packet's period, in ticks. */
    public static final int PERIOD = 5;

    private TrainMapSync() {
    }

    /** The feed packet: one entry a train, keyed by its id; each entry moves on from the last packet's. */
    public static Map<UUID, TrainMapSyncEntry> packet(Map<UUID, TrainMapSyncEntry> last) {
        Map<UUID, TrainMapSyncEntry> packet = new HashMap<>();
        for (Train train : Create.RAILWAYS.trains.values()) packet.put(train.id, new TrainMapSyncEntry(train, last.get(train.id)));
        return packet;
    }

    /** One train in the feed: each carriage's dimension, and its two ends now and at the last packet. */
    public static final class TrainMapSyncEntry {
        public final List<ResourceKey<Level>> dimensions = new ArrayList<>();
        private final List<Vec3[]> ends = new ArrayList<>();
        private final List<Vec3[]> before;

        TrainMapSyncEntry(Train train, @Nullable TrainMapSyncEntry last) {
            for (Carriage carriage : train.carriages) {
                dimensions.add(carriage.dimension());
                ends.add(new Vec3[] {carriage.leading(), carriage.trailing()});
            }
            before = last == null ? ends : last.ends;
        }

        /** A carriage's leading (first) or trailing end, the given part of the way from the last packet to this one. */
        public Vec3 getPosition(int carriage, boolean first, double partial) {
            Vec3 now = ends.get(carriage)[first ? 0 : 1];
            Vec3 then = carriage < before.size() ? before.get(carriage)[first ? 0 : 1] : now;
            return then.lerp(now, partial);
        }
    }
}
