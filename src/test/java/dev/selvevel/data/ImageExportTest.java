package dev.selvevel.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.selvevel.data.ImageExport.Area;

import java.util.List;

import org.junit.jupiter.api.Test;

class ImageExportTest {
    @Test
    void exportAreasCoverTheirUnitsAtEachDetailLevel() {
        // Four pixels a unit at the finest level; the corners may come in either order.
        assertEquals(new Area(0, 0, 20, 40, 60), Area.ofUnits(0, 10, 20, 0, 5));
        // Coarser keeps covering the source; finer scales up exactly.
        assertEquals(new Area(2, 5, 2, 2, 1), new Area(1, 10, 4, 3, 1).at(2));
        assertEquals(new Area(0, 20, 8, 8, 4), new Area(2, 5, 2, 2, 1).at(0));
        // Only pixels whose centres lie inside count, and at least the middle one.
        assertEquals(new Area(0, 1, 1, 3, 1), Area.within(0, 0.3, 0.3, 0.975, 0.35));
        // 5000 units are too wide for the finest level and past the usual edge at the next.
        assertEquals(List.of(1, 2, 3), ImageExport.levels(0, 0, 5000, 100));
        assertEquals(2, ImageExport.defaultLevel(0, 0, 5000, 100));
    }

    @Test
    void seeThroughPixelsAreBlendedOverTheBackground() {
        assertEquals(0xFF123456, ImageExport.over(0xFF123456, 0xFFFFFFFF));
        assertEquals(0xFF000080, ImageExport.over(0x800000FF, 0xFF000000));
        assertEquals(0xFF7F7F7F, ImageExport.over(0x00000000, 0xFF7F7F7F));
    }
}
