package dev.selvevel.share;

import dev.selvevel.Selvevel;
import dev.selvevel.ServerRules;
import dev.selvevel.TrackedPlayers;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.jspecify.annotations.Nullable;

/**
 * The client side of the share channel: takes the server's settings, its map
 * settings locks, far players and shared map messages. Put {@link #init()} in the
 * client initializer.
 */
public final class ShareClient {
    @Nullable
    private static ShareSettings settings;

    private ShareClient() {}

    public static void init() {
        ShareProtocol.onClient(ShareClient::receive);
    }

    private static void receive(byte[] data) {
        // An empty message has no type byte to read.
        if (data.length == 0) return;
        // data[0] is a signed byte; it compares equal to the type ids only while they stay below
        // 128.
        if (data[0] == ShareProtocol.LOCKS) {
            // Map settings the server decides for its players.
            var locks = ServerLocks.decode(data);
            if (locks != null) ServerRules.onLocks(locks);
        } else if (data[0] == ShareProtocol.FAR_PLAYERS) {
            TrackedPlayers.fromSelvevel(data);
        } else if (data[0] == ShareProtocol.SETTINGS) {
            // A broken SETTINGS message leaves settings null, as if the server had sent none.
            settings = ShareSettings.decode(data);
            if (settings != null) Selvevel.LOGGER.info("This server has Selvevel: {}",
                    settings.share() ? "it shares its map (" + settings.land().key() + " land)" : "it doesn't share its map");
        } else
            // Any other message type belongs to the shared map.
            try (var in = new DataInputStream(new ByteArrayInputStream(data))) {
                // The type byte is read again so SharedChunks gets it along with the rest of the
                // stream.
                SharedChunks.receive(in.readUnsignedByte(), in);
            } catch (IOException | RuntimeException e) {
                Selvevel.LOGGER.warn("Couldn't read a message about the shared map", e);
            }
    }

    /** The server's settings, or null while it hasn't sent them (or has no Selvevel). */
    @Nullable
    public static ShareSettings settings() {
        return settings;
    }

    /** Whether this server shares its map with the player right now. */
    public static boolean sharing() {
        // Read once so the null check and the call see the same value.
        var current = settings;
        return current != null && current.share();
    }

    /** Clears this connection's answer: this server may be a different one than the last one this player was on. */
    public static void onJoinOrLeave() {
        settings = null;
        SharedChunks.closeCurrent();
    }
}
