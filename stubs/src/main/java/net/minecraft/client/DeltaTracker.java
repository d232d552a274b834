// Stand-in for the host class net.minecraft.client.DeltaTracker.
package net.minecraft.client;

/** How far the current frame lies between two game ticks. */
public interface DeltaTracker {
    /** The fraction of a tick since the last one. */
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** A tracker the host moves on: it sets what part of a tick each frame lies at. */
    final class Timer implements DeltaTracker {
        private float partialTick;

        public void setPartialTick(float value) { partialTick = value; }

        @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) { return partialTick; }
    }
}
