package dev.selvevel.bake;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The faces of the game's own block model templates that mods' block models name as parents, as
 * {@link JarModels} reads them: the game's models aren't in the mods' jars. Texture names are the
 * template's variables, which the mod's model fills in.
 */
final class VanillaParents {

    /** Takes one face: its direction, the side that culls it or null, its texture and its tint index, -1 for none. */
    @FunctionalInterface
    interface Sink {
        void face(String direction, @Nullable String cull, String texture, int tintIndex);
    }

    private record Face(String direction, @Nullable String cull, String texture, int tint) { }

    private static final String[] SIDES = {"down", "up", "north", "south", "west", "east"};

    /** Templates by their path in the minecraft namespace. */
    private static final Map<String, List<Face>> TEMPLATES = Map.ofEntries(
            Map.entry("block/cube", cube(-1, "#down", "#up", "#north", "#south", "#west", "#east")),
            Map.entry("block/cube_all", cube(-1, "#all", "#all", "#all", "#all", "#all", "#all")),
            Map.entry("block/cube_mirrored_all", cube(-1, "#all", "#all", "#all", "#all", "#all", "#all")),
            Map.entry("block/leaves", cube(0, "#all", "#all", "#all", "#all", "#all", "#all")),
            Map.entry("block/cube_column", cube(-1, "#end", "#end", "#side", "#side", "#side", "#side")),
            Map.entry("block/cube_column_horizontal", cube(-1, "#side", "#side", "#end", "#end", "#side", "#side")),
            Map.entry("block/cube_bottom_top", cube(-1, "#bottom", "#top", "#side", "#side", "#side", "#side")),
            Map.entry("block/cube_top", cube(-1, "#side", "#top", "#side", "#side", "#side", "#side")),
            Map.entry("block/orientable", cube(-1, "#top", "#top", "#front", "#side", "#side", "#side")),
            Map.entry("block/orientable_with_bottom", cube(-1, "#bottom", "#top", "#front", "#side", "#side", "#side")),
            Map.entry("block/orientable_vertical", cube(-1, "#side", "#front", "#side", "#side", "#side", "#side")),
            // Half blocks: the face inside the block's space isn't culled.
            Map.entry("block/slab", uncull(cube(-1, "#bottom", "#top", "#side", "#side", "#side", "#side"), "up")),
            Map.entry("block/slab_top", uncull(cube(-1, "#bottom", "#top", "#side", "#side", "#side", "#side"), "down")),
            Map.entry("block/carpet", uncull(cube(-1, "#wool", "#wool", "#wool", "#wool", "#wool", "#wool"), "up")),
            Map.entry("block/stairs", stairs()),
            // Two crossed planes, culled by nothing.
            Map.entry("block/cross", cross(-1)),
            Map.entry("block/tinted_cross", cross(0)));

    private VanillaParents() {
    }

    /** Gives the faces of the template at {@code path}; false when it isn't a template known here or has no faces. */
    static boolean faces(String path, Sink sink) {
        List<Face> faces = TEMPLATES.get(path);
        if (faces == null) return false;
        for (Face face : faces) sink.face(face.direction(), face.cull(), face.texture(), face.tint());
        return true;
    }

    /** A full cube's faces, each culled by its own side, textured down, up, north, south, west, east. */
    private static List<Face> cube(int tint, String... textures) {
        List<Face> out = new ArrayList<>();
        for (int i = 0; i < SIDES.length; i++) out.add(new Face(SIDES[i], SIDES[i], textures[i], tint));
        return out;
    }

    /** The faces with the one facing {@code side} culled by nothing. */
    private static List<Face> uncull(List<Face> faces, String side) {
        List<Face> out = new ArrayList<>();
        for (Face face : faces) out.add(face.direction().equals(side) ? new Face(side, null, face.texture(), face.tint()) : face);
        return out;
    }

    /** A bottom slab, and the step on its east half with an inner west face. */
    private static List<Face> stairs() {
        List<Face> out = uncull(cube(-1, "#bottom", "#top", "#side", "#side", "#side", "#side"), "up");
        for (Face face : cube(-1, "#bottom", "#top", "#side", "#side", "#side", "#side")) {
            if (face.direction().equals("down")) continue;
            out.add(face.direction().equals("west") ? new Face("west", null, "#side", -1) : face);
        }
        return out;
    }

    private static List<Face> cross(int tint) {
        List<Face> out = new ArrayList<>();
        for (String side : List.of("north", "south", "west", "east")) out.add(new Face(side, null, "#cross", tint));
        return out;
    }
}
