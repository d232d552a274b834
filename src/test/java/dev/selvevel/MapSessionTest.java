/*
 * Checks that caveLayerFor maps a feet height to a multiple of four above it, with negative
 * heights banded the same way: 71 gives 76, and -6 gives -4 rather than 0.
 */
package dev.selvevel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MapSessionTest {
    @Test
    void caveLayersAreFourBlockBandsAboveTheFeetBelowZeroToo() {
        assertEquals(68, MapSession.caveLayerFor(64.3));
        assertEquals(76, MapSession.caveLayerFor(71));
        assertEquals(0, MapSession.caveLayerFor(-5));
        assertEquals(-4, MapSession.caveLayerFor(-6));
        assertEquals(-8, MapSession.caveLayerFor(-9.5));
    }
}
