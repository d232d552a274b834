/*
 * Feeds TrackedPlayers with byte messages laid out as the server writes them, and checks the
 * tracked set after each one. Each good message replaces the whole set, a cut-off message leaves
 * the last set as it was, and clear empties it.
 */
package dev.selvevel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class TrackedPlayersTest {
    @Test
    void theServersListReplacesTheLastWholeAndABrokenOneChangesNothing() throws Exception {
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        TrackedPlayers.fromSelvevel(message(a, b));
        assertEquals(Set.of(a, b), TrackedPlayers.fromSelvevel());
        TrackedPlayers.fromSelvevel(message(b));
        assertEquals(Set.of(b), TrackedPlayers.fromSelvevel());
        byte[] whole = message(a);
        // Dropping the last three bytes cuts into the final int, so the message cannot be read
        // whole and the set stays {b}.
        TrackedPlayers.fromSelvevel(Arrays.copyOf(whole, whole.length - 3));
        assertEquals(Set.of(b), TrackedPlayers.fromSelvevel());
        TrackedPlayers.clear();
        assertEquals(Set.of(), TrackedPlayers.fromSelvevel());
    }

    /** The far-players message as the server writes it: type, a blank string, then each player. */
    private static byte[] message(UUID... players) throws Exception {
        var bytes = new ByteArrayOutputStream();
        try (var out = new DataOutputStream(bytes)) {
            // writeUTF puts a two-byte length before the text, so the blank string is two zero
            // bytes, and the player count that follows is a two-byte short.
            out.writeByte(6);
            out.writeUTF("");
            out.writeShort(players.length);
            // Each player is its id as two longs, a dimension id, then three ints.
            for (UUID id : players) {
                out.writeLong(id.getMostSignificantBits());
                out.writeLong(id.getLeastSignificantBits());
                out.writeUTF("minecraft:overworld");
                out.writeInt(100);
                out.writeInt(64);
                out.writeInt(-100);
            }
        }
        return bytes.toByteArray();
    }
}
