// Stand-in for the host class net.minecraft.network.PacketProcessor.
package net.minecraft.network;

import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.network.protocol.Packet;

/**
 * Hands packets that arrive off the owning thread to that thread: they wait in a queue until the
 * owner runs {@link #processQueuedPackets} (the client does on each tick).
 */
public class PacketProcessor {
    private final Thread owner;
    private final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();

    public PacketProcessor(Thread owner) {
        this.owner = owner;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == owner;
    }

    public <T extends PacketListener> void scheduleIfPossible(T listener, Packet<T> packet) {
        queue.add(() -> packet.handle(listener));
    }

    public int processQueuedPackets() {
        int handled = 0;
        for (Runnable task; (task = queue.poll()) != null; handled++) task.run();
        return handled;
    }
}
