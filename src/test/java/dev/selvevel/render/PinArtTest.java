package dev.selvevel.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PinArtTest {
    @Test
    void aLabelOnePixelTooWideWidensTheHeadByTwo() {
        // A head of 14 stands 15 pixels wide and holds 11 pixels of label as it is.
        assertEquals(0, PinArt.stretchFor(14, 11));
        assertEquals(2, PinArt.stretchFor(14, 12));
        assertEquals(4, PinArt.stretchFor(14, 14));
    }
}
