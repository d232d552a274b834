package dev.selvevel.data;

import dev.selvevel.Facing;

import org.jspecify.annotations.Nullable;

/// The names a stored tile folder carries, and the one place that builds
/// and reads them:
///
/// - `surface` → the surface at the first pitch facing north (`surface-75`
///   another pitch, `surface-60-e` another facing).
/// - `under-roof-60` → an under-roof layer; `under-roof-60-fog` the same
///   layer darkened by fog.
/// - `on-roof-60` → a roof layer.
///
/// North is implied: only other facings carry an id suffix.
public record TileLabel(boolean underRoof, long pitch, boolean fog, Facing facing) {
    private static final long FIRST_PITCH = 60;
    private static final String SURFACE = "surface";
    private static final String UNDER_ROOF = "under-roof";
    private static final String FOG = "fog";

    /// The folder for a roof layer: `on-roof-75`, `on-roof-75-fog`,
    /// `on-roof-75-e`, or `on-roof-75-e-fog`.
    public static String onRoof(long pitch, Facing facing, boolean fog) {
        // parse() knows only surface and under-roof names, so these folders parse to null.
        return UNDER_ROOF.replace("under", "on") + "-" + pitch
        + (facing == Facing.NORTH ? "" : "-" + facing.id())
        + (fog ? "-" + FOG : "");
    }

    /// The folder this label is stored in.
    public String folder() {
        String turned = this.facing == Facing.NORTH ? "" : "-" + this.facing.id();
        if (this.underRoof) {
            return UNDER_ROOF + "-" + this.pitch + turned + (this.fog ? "-" + FOG : "");
        }
        // Pitch 60 facing north is plain `surface`; pitch 75 facing north is `surface-75`. fog
        // adds no suffix outside under-roof names.
        return this.pitch == FIRST_PITCH && turned.isEmpty() ? SURFACE : SURFACE + "-" + this.pitch + turned;
    }

    /// The label behind a folder name, or null for folders that aren't
    /// tile labels.
    public static @Nullable TileLabel parse(String folder) {
        boolean under = folder.startsWith(UNDER_ROOF + "-");
        if (!under && !folder.startsWith(SURFACE)) return null;
        String rest = folder.substring((under ? UNDER_ROOF : SURFACE).length());

        // Only a bare `surface` reaches this: an under-roof name always leaves at least `-` here.
        if (rest.isEmpty()) return under
        ? null
        : new TileLabel(false, FIRST_PITCH, false, Facing.NORTH);
        if (rest.charAt(0) != '-') return null;
        String[] words = rest.substring(1).split("-");
        // A trailing `fog` word counts only under a roof; `under-roof-fog` leaves count 0 and is
        // rejected.
        boolean fog = under && words[words.length - 1].equals(FOG);
        int count = fog ? words.length - 1 : words.length;
        if (count < 1 || count > 2) return null;
        // A facing word must name its facing exactly.
        Facing facing = count == 2 ? Facing.of(words[1]) : Facing.NORTH;
        if (count == 2 && !facing.id().equals(words[1])) return null;
        try {
            // An empty pitch, as in `under-roof-`, fails parseLong and yields null.
            return new TileLabel(under, Long.parseLong(words[0]), fog, facing);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /// Whether data under this label may be shown for `want`: the same
    /// layer and the same fog.
    public boolean canShow(TileLabel want) {
        // Pitch and facing are not compared.
        return this.underRoof == want.underRoof
        && this.fog == want.fog;
    }
}
