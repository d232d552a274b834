/*
 * Static argument checks that the API's builders call. Each one either returns the normalised
 * value or throws IllegalArgumentException with a message that names the limit. Names, initials,
 * folders and labels are stripped before their length is checked. Colours must fit in 24 bits, and
 * coordinates must lie inside the game's world bounds. allowed is a character test for identifier
 * parts and returns false instead of throwing.
 */
package dev.selvevel.api;

import java.util.Objects;

/** Shared argument checks for the API's values. */
final class Checks {
    /** The longest a name can be, in UTF-16 units. */
    static final int MAX_NAME = 32;
    /**
     * Counted in code points, so a surrogate pair counts as one letter.
     */
    static final int MAX_INITIALS = 4;
    /**
     * The colour a line gets when none is set; MapLine.Builder starts from it.
     */
    static final int DEFAULT_RGB = 0xE5484D;

    private Checks() {}

    static String name(String name) {
        Objects.requireNonNull(name, "name");
        String trimmed = name.strip();
        // The strip happens first, so a name made only of spaces is refused as blank, and the
        // length is measured without the outer spaces.
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("A waypoint's name can't be blank");
        }
        if (trimmed.length() > MAX_NAME) {
            throw new IllegalArgumentException("A waypoint's name can be " + MAX_NAME
                    + " UTF-16 units at most, as in Selvevel's editor; this is " + trimmed.length()
                    + ": \"" + trimmed + "\"");
        }
        return trimmed;
    }

    static String initials(String initials) {
        Objects.requireNonNull(initials, "initials");
        String trimmed = initials.strip();
        if (trimmed.codePointCount(0, trimmed.length()) > MAX_INITIALS) {
            throw new IllegalArgumentException("A waypoint's initials can be " + MAX_INITIALS
                    + " letters at most: \"" + trimmed + "\"");
        }
        return trimmed;
    }

    static int rgb(int rgb) {
        return rgb("A waypoint's colour", rgb);
    }

    static int rgb(String what, int rgb) {
        // The unsigned shift catches any bit in the top byte, negative values included: 0xFFE5484D
        // is refused and 0x00E5484D passes.
        if (rgb >>> 24 != 0) {
            throw new IllegalArgumentException(what + " is 0xRRGGBB, with nothing above it: "
                    + String.format("0x%08X", rgb) + " looks like ARGB; drop the alpha");
        }
        return rgb;
    }

    static String folder(String folder) {
        Objects.requireNonNull(folder, "folder");
        String trimmed = folder.strip();
        // Unlike name(), an empty or blank folder passes and comes back as the empty string.
        if (trimmed.length() > MAX_NAME) {
            throw new IllegalArgumentException("A folder's name can be " + MAX_NAME
                    + " UTF-16 units at most, as in Selvevel's folder screen; this is " + trimmed.length()
                    + ": \"" + trimmed + "\"");
        }
        return trimmed;
    }

    /** Refuses NaN as well as anything outside the range. */
    static double horizontal(String axis, double value) {
        // Written as a negated <= so that NaN fails, since every comparison with NaN is false;
        // infinities fail as well.
        if (!(Math.abs(value) <= 30_000_000)) {
            throw new IllegalArgumentException("A place on the map has x and z from -30000000 to 30000000,"
                    + " where the game stops a player; " + axis + " is " + value);
        }
        return value;
    }

    static double height(double value) {
        if (!(Math.abs(value) <= 20_000_000)) {
            throw new IllegalArgumentException("A place on the map has y from -20000000 to 20000000,"
                    + " where the game stops a player; y is " + value);
        }
        return value;
    }

    /** The label without § formatting codes, stripped, and 32 UTF-16 units at most. */
    static String label(String label) {
        Objects.requireNonNull(label, "label");
        // Each § is dropped along with the character after it.
        String plain = label;
        int code = label.indexOf('\u00a7');
        if (code >= 0) {
            StringBuilder kept = new StringBuilder(label.length());
            for (int i = 0; i < label.length(); i++) {
                char c = label.charAt(i);
                if (c == '\u00a7') {
                    // Skips the character after §, so "§aHome" becomes "Home"; a § at the very end
                    // just ends the loop.
                    i++;
                } else {
                    kept.append(c);
                }
            }
            plain = kept.toString();
        }
        String trimmed = plain.strip();
        // The limit applies to the text after codes are removed and it is stripped, so codes don't
        // count toward the 32.
        if (trimmed.length() > 32) {
            throw new IllegalArgumentException("A marker's label can be " + 32
                    + " UTF-16 units at most; this is " + trimmed.length() + ": \"" + trimmed + "\"");
        }
        return trimmed;
    }

    /** Refuses an icon path with an empty, "." or ".." part. */
    static ResourceId icon(ResourceId icon) {
        Objects.requireNonNull(icon, "icon");
        String path = icon.path();
        // The loop runs while start <= length, so a trailing slash gives an empty last part.
        // "a//b" fails on its middle part, "a/b/" fails on its end, and an empty path fails at
        // once.
        for (int start = 0; start <= path.length();) {
            int end = path.indexOf('/', start);
            if (end < 0) {
                end = path.length();
            }
            String part = path.substring(start, end);
            if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                throw new IllegalArgumentException("A marker's icon names a file under textures/waypoint_icons/,"
                        + " so its path can't have an empty part, \".\" or \"..\": " + icon);
            }
            start = end + 1;
        }
        return icon;
    }

    /** Whether part is non-empty and only has a-z, 0-9, '_', '-', '.' and, with slash, '/'. */
    static boolean allowed(String part, boolean slash) {
        if (part.isEmpty()) {
            return false;
        }
        for (int i = 0; i < part.length(); i++) {
            char c = part.charAt(i);
            // && binds tighter than ||, so slash only decides whether '/' is allowed.
            boolean ok = c >= 'a' && c <= 'z' || c >= '0' && c <= '9'
                    || c == '_' || c == '-' || c == '.' || slash && c == '/';
            if (!ok) {
                return false;
            }
        }
        return true;
    }
}
