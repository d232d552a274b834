/*
 * An immutable set of a layer's markers and lines, assembled through Builder. Builder enforces the
 * per-layer caps as each item is added: 1024 markers, 1024 lines and 4096 line points in all.
 * build copies the lists into unmodifiable ones. When nothing was added, it returns the shared
 * EMPTY instance instead.
 */
package dev.selvevel.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** The markers and lines a layer shows. */
public final class LayerContent {
    public static final int MAX_MARKERS = 1024;

    public static final int MAX_LINES = 1024;

    /** The most points a layer's lines can have together. */
    public static final int MAX_LINE_POINTS = 4096;

    public static final LayerContent EMPTY = new LayerContent(List.of(), List.of());

    private final List<Marker> markers;
    private final List<MapLine> lines;

    private LayerContent(List<Marker> markers, List<MapLine> lines) {
        this.markers = markers;
        this.lines = lines;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<Marker> markers() {
        return markers;
    }

    public List<MapLine> lines() {
        return lines;
    }

    @Override
    public String toString() {
        return "LayerContent[" + markers.size() + " markers, " + lines.size() + " lines]";
    }

    public static final class Builder {
        private final List<Marker> markers = new ArrayList<>();
        private final List<MapLine> lines = new ArrayList<>();
        private int linePoints;

        private Builder() {
        }

        public Builder add(Marker marker) {
            Objects.requireNonNull(marker, "marker");
            // The check comes before the add, so the 1025th marker throws and the list stays at
            // 1024.
            if (markers.size() == MAX_MARKERS) {
                throw new IllegalArgumentException("A layer can show " + MAX_MARKERS
                        + " markers at most; open another layer for more");
            }
            markers.add(marker);
            return this;
        }

        public Builder add(MapLine line) {
            Objects.requireNonNull(line, "line");
            if (lines.size() == MAX_LINES) {
                throw new IllegalArgumentException("A layer can show " + MAX_LINES
                        + " lines at most; open another layer for more");
            }
            // The points cap counts all lines together. After four lines of 1024 points each,
            // linePoints is 4096, so any further line is refused even though 1020 line slots are
            // left.
            if (linePoints + line.pointCount() > MAX_LINE_POINTS) {
                throw new IllegalArgumentException("A layer's lines can have " + MAX_LINE_POINTS
                        + " points in all; this line's " + line.pointCount() + " would take them to "
                        + (linePoints + line.pointCount()));
            }
            lines.add(line);
            linePoints += line.pointCount();
            return this;
        }

        public LayerContent build() {
            // The copies are unmodifiable, so adding to the builder after build leaves content
            // already built unchanged.
            return markers.isEmpty() && lines.isEmpty() ? EMPTY
                    : new LayerContent(List.copyOf(markers), List.copyOf(lines));
        }
    }
}
