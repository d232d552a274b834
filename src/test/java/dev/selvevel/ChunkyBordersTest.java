package dev.selvevel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class ChunkyBordersTest {
    /** A border message: version, dimension, kind, then the kind's numbers (a corner count first for kind 1). */
    private static byte[] message(int version, String dimension, int kind, int count, double... numbers) throws IOException {
        var bytes = new ByteArrayOutputStream();
        var out = new DataOutputStream(bytes);
        out.writeInt(version);
        out.writeUTF(dimension);
        out.writeByte(kind);
        if (kind == 1) out.writeInt(count);
        for (double n : numbers) out.writeDouble(n);
        return bytes.toByteArray();
    }

    @Test
    void heardBordersAreKeptPerDimensionAndBadMessagesChangeNothing() throws IOException {
        ChunkyBorders.clear();
        ChunkyBorders.receive(message(0, "minecraft:overworld", 1, 4, -100, -100, 100, -100, 100, 100, -100, 100));
        ChunkyBorders.receive(message(0, "minecraft:the_nether", 2, 0, 0, 0, 500, 250));
        var heard = ChunkyBorders.heardForTests();
        assertArrayEquals(new double[] {-100, 100, 100, -100}, heard.get("minecraft:overworld").xs());
        var ellipse = heard.get("minecraft:the_nether");
        assertTrue(ellipse.corners() >= 16 && ellipse.xs()[0] == 500 && ellipse.zs()[0] == 0);
        // Another version, a count past the bytes sent, and cut-off bytes are not read at all.
        ChunkyBorders.receive(message(1, "minecraft:overworld", 0, 0));
        ChunkyBorders.receive(message(0, "minecraft:overworld", 1, 1000, 1, 2, 3, 4, 5, 6));
        byte[] whole = message(0, "minecraft:overworld", 1, 3, 0, 0, 1, 0, 0, 1);
        ChunkyBorders.receive(java.util.Arrays.copyOf(whole, whole.length - 1));
        assertEquals(2, ChunkyBorders.heardForTests().size());
        // A message without a shape forgets that dimension's border.
        ChunkyBorders.receive(message(0, "minecraft:overworld", 0, 0));
        assertEquals(java.util.Set.of("minecraft:the_nether"), ChunkyBorders.heardForTests().keySet());
    }
}
