/*
 * Turns typed text into a block position, with an optional height and dimension. The trimmed,
 * lower-cased text is tried against the plain pattern first, then the teleport command, then the
 * labelled token walk. If all three fail, the untouched input goes to the waypoint share parser.
 * Every regex result passes through place, which checks the range, adds the default namespace and
 * floors to whole blocks.
 */
package dev.selvevel;

import dev.selvevel.waypoint.WaypointShare;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Parses typed coordinates: plain {@code x z} or {@code x y z}, vanilla or execute teleports,
 * labelled {@code x=, y=, z=, dim=} forms, or a waypoint share.
 */
public final class MapCoordinates {

    /** A parsed place: horizontal coordinates, the vertical one when given, and the dimension if named. */
    public record Place(int x, @Nullable Integer y, int z, @Nullable String dimension) {}

    /**
     * Horizontal limit, checked on the absolute value: -30000000 is accepted, 30000001 is
     * rejected.
     */
    private static final int MAX_HORIZONTAL = 30_000_000;
    private static final int MAX_VERTICAL = 4_096;
    private static final int MAX_TEXT = 512;

    /**
     * Up to nine integer digits can exceed the limits above, so place still range-checks every
     * value.
     */
    private static final String NUMBER = "(-?\\d{1,9}(?:\\.\\d{1,9})?)";
    /**
     * Lower-case only, which works because the input is lower-cased before matching; an optional
     * namespace and colon come before the path.
     */
    private static final String DIMENSION = "((?:[a-z0-9_.-]+:)?[a-z0-9_./-]+)";
    /**
     * A comma or semicolon with optional spaces around it, or a bare run of whitespace.
     */
    private static final String BETWEEN = "(?:\\s*[,;]\\s*|\\s+)";

    /**
     * Brackets are optional and need not pair, so "[10, 64, -20)" matches. With only two numbers,
     * group 2 holds z.
     */
    private static final Pattern PLAIN =
            Pattern.compile("[\\[(]?\\s*" + NUMBER + BETWEEN + NUMBER + "(?:" + BETWEEN + NUMBER + ")?\\s*[\\])]?");

    /**
     * Group 1 is the dimension from execute in, groups 2 to 4 are x y z, and the two optional
     * trailing numbers are matched but never read. Relative ~ forms do not match.
     */
    private static final Pattern TELEPORT = Pattern.compile(
            "/?(?:execute\\s+in\\s+" + DIMENSION + "\\s+run\\s+)?" +
            "(?:minecraft:)?(?:tp|teleport)(?:\\s+@s)?\\s+" +
            NUMBER + "\\s+" + NUMBER + "\\s+" + NUMBER +
            "(?:\\s+" + NUMBER + "\\s+" + NUMBER + ")?");

    /**
     * Matches one token at a time: an axis letter with an optional separator (groups 1 and 2), a
     * dimension with a required separator (group 3), or a quoted name with escapes. The lookahead
     * rejects "x=1.5.2" because neither "1" nor "1.5" may be followed by a dot.
     */
    private static final Pattern LABELLED =
            Pattern.compile("(?:([xyz])\\s*[:=]?\\s*" + NUMBER + "|dim(?:ension)?\\s*[:=]\\s*" + DIMENSION +
                    "|name\\s*[:=]\\s*\"(?:[^\"\\\\]|\\\\.)*\")(?![\\w.:])");

    private static final Pattern GAP = Pattern.compile(BETWEEN);

    private MapCoordinates() {}

    /** The {@code place}, or {@code null} when it isn't coordinates Selvevel knows how to give. */
    public static @Nullable Place parse(@Nullable String place) {
        if (place == null || place.isBlank() || place.length() > MAX_TEXT) {
            return null;
        }
        // Lower-casing lets "X=" or "DIM=" match the lower-case labels.
        String text = place.trim().toLowerCase(Locale.ROOT);
        Matcher plain = PLAIN.matcher(text);
        if (plain.matches()) {
            return plain.group(3) == null
                    ? place(plain.group(1), null, plain.group(2), null)
                    : place(plain.group(1), plain.group(2), plain.group(3), null);
        }
        Matcher teleport = TELEPORT.matcher(text);
        if (teleport.matches()) {
            return place(teleport.group(2), teleport.group(3), teleport.group(4), teleport.group(1));
        }
        Place labelled = labelled(text);
        if (labelled != null) {
            return labelled;
        }
        // Receives the original text, not the trimmed and lower-cased copy.
        Optional<WaypointShare.Shared> shared = WaypointShare.parse(place);
        return shared.map(value -> new Place(value.x(), value.y(), value.z(), value.dimension())).orElse(null);
    }

    /**
     * For example, "(x: 10, z=-5 dim=nether)" gives x 10, no y, z -5 and "minecraft:nether". Any
     * stray text, a missing separator, or a repeated axis or dimension returns null.
     */
    private static @Nullable Place labelled(String text) {
        // One bracket is stripped from each end, independently of the other.
        int start = text.startsWith("[") || text.startsWith("(") ? 1 : 0;
        int end = text.endsWith("]") || text.endsWith(")") ? text.length() - 1 : text.length();
        String[] axes = new String[3];
        String dimension = null;
        Matcher value = LABELLED.matcher(text);
        Matcher gap = GAP.matcher(text);
        int at = start;
        while (at < end && Character.isWhitespace(text.charAt(at))) {
            at++;
        }
        while (at < end) {
            value.region(at, end);
            if (!value.lookingAt()) {
                return null;
            }
            if (value.group(1) != null) {
                // Maps 'x', 'y' and 'z' to indexes 0, 1 and 2.
                int axis = value.group(1).charAt(0) - 'x';
                if (axes[axis] != null) {
                    return null;
                }
                axes[axis] = value.group(2);
            } else if (value.group(3) != null) {
                if (dimension != null) {
                    return null;
                }
                dimension = value.group(3);
            }
            // A name is accepted but ignored.
            at = value.end();
            // A separator is only needed between tokens; the last token may end the region.
            if (at < end) {
                gap.region(at, end);
                if (!gap.lookingAt()) {
                    return null;
                }
                at = gap.end();
            }
        }
        // x and z are required; y is optional. Unknown or repeated parts were rejected above.
        return axes[0] != null && axes[2] != null ? place(axes[0], axes[1], axes[2], dimension) : null;
    }

    /**
     * For example, "-0.5" floors to -1 and "12.9" floors to 12; "the_nether" becomes
     * "minecraft:the_nether".
     */
    private static @Nullable Place place(String x, @Nullable String y, String z, @Nullable String dimension) {
        double px = Double.parseDouble(x);
        double pz = Double.parseDouble(z);
        Double py = y == null ? null : Double.valueOf(y);
        if (Math.abs(px) > MAX_HORIZONTAL || Math.abs(pz) > MAX_HORIZONTAL
                || py != null && Math.abs(py) > MAX_VERTICAL) {
            return null;
        }
        String named = dimension != null && dimension.indexOf(':') < 0 ? "minecraft:" + dimension : dimension;
        // Fractional coordinates round down to the block they fall in.
        return new Place((int) Math.floor(px), py == null ? null : (int) Math.floor(py), (int) Math.floor(pz), named);
    }
}
