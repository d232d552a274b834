package dev.selvevel.bake;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.selvevel.Selvevel;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.jspecify.annotations.Nullable;

/**
 * Reads a block's colour from the assets mods ship:
 * {@code assets/<ns>/blockstates/<path>.json} picks a model, that model names its textures
 * and the faces that use them, and those textures are averaged.
 *
 * <p>Jars nested inside a mod's jar are not opened.
 */
public final class JarModels {

    /** How deep a model's {@code parent} chain may run before it is assumed circular. */
    private static final int MAX_PARENTS = 32;

    private final Map<String, ZipFile> assets = new HashMap<>();
    private final List<ZipFile> jars = new ArrayList<>();
    /** The vanilla table used for textures in the {@code minecraft} namespace. */
    private @Nullable VanillaTable vanilla;

    /**
     * Misses are cached as null too. containsKey tells a cached miss from an entry not yet read.
     * These caches are only touched under the instance lock.
     */
    private final Map<String, @Nullable JsonObject> json = new HashMap<>();
    /**
     * Texture averages by reference, nulls included. Entries in the minecraft namespace depend on
     * the vanilla table, hence the clear in useVanilla.
     */
    private final Map<String, float @Nullable []> textures = new HashMap<>();
    private boolean warned;

    private JarModels() {
    }

    /** Opens every {@code .jar} in {@code folder}, ignoring the ones with nothing we can read. */
    public static JarModels of(final Path folder) {
        final JarModels models = new JarModels();
        if (Files.isDirectory(folder)) {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*.jar")) {
                for (final Path file : files) {
                    models.add(file);
                }
            } catch (final IOException e) {
                Selvevel.LOGGER.warn("Couldn't list the mods in {} for their block models", folder, e);
            }
        }
        return models;
    }

    private void add(final Path file) {
        try {
            final ZipFile zip = new ZipFile(file.toFile());
            boolean any = false;
            final Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                final String name = entry.getName();
                // Block states, models and textures of mod namespaces only; the first jar to hold an entry keeps it.
                if (name.startsWith("assets/")
                        && (name.contains("/blockstates/") || name.contains("/models/")
                        || name.contains("/textures/"))
                        && !name.startsWith("assets/minecraft/")) {
                    // putIfAbsent keeps the entry of the first jar the directory listing yields.
                    // Later jars holding the same name are shadowed.
                    this.assets.putIfAbsent(name, zip);
                    any = true;
                }
            }
            if (any) {
                this.jars.add(zip);
            } else {
                // A jar with no indexed entry is closed at once and never counted by jarCount.
                zip.close();
            }
        } catch (final IOException e) {
            Selvevel.LOGGER.warn("Couldn't read {} for its block models", file, e);
        }
    }

    /**
     * Sets the vanilla table that {@code minecraft} textures are read from; {@code lookOf} maps a
     * block state id to its index in the table's looks. Cached textures are dropped.
     */
    synchronized void useVanilla(final VanillaTable table, final int[] lookOf) {
        this.vanilla = table;
        this.vanillaLookOf = lookOf;
        // Averages of minecraft textures cached under the old table, or under none, would
        // otherwise be kept.
        this.textures.clear();
    }

    /** How many jars had block assets. */
    public int jarCount() {
        return this.jars.size();
    }

    public synchronized void close() {
        for (final ZipFile jar : this.jars) {
            try {
                jar.close();
            } catch (final IOException ignored) {
            }
        }
        this.jars.clear();
        this.assets.clear();
    }

    /**
     * The top and side colours the mod's assets give {@code state}, or {@code null} when the
     * assets say nothing or can't be read.
     */
    synchronized FaceColor @Nullable [] faces(final BlockState state) {
        final String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        final int colon = id.indexOf(':');
        final String ns = id.substring(0, colon);
        final String path = id.substring(colon + 1);
        try {
            final JsonObject def = this.json("assets/" + ns + "/blockstates/" + path + ".json");
            if (def == null) {
                return null;
            }
            final Map<String, String> values = values(state);
            final List<@Nullable JsonObject> chosen = new ArrayList<>();
            if (def.has("variants")) {
                // Only the first variant whose key matches the state is used.
                for (final Map.Entry<String, JsonElement> variant : def.getAsJsonObject("variants").entrySet()) {
                    if (matchesVariant(variant.getKey(), values)) {
                        // Of a list of models only the first is taken, with no regard to weights.
                        chosen.add(first(variant.getValue()));
                        break;
                    }
                }
            } else if (def.has("multipart")) {
                // Unlike variants, every matching multipart part is added.
                for (final JsonElement part : def.getAsJsonArray("multipart")) {
                    final JsonObject object = part.getAsJsonObject();
                    if (object.has("when") && !matchesWhen(object.get("when"), values)) {
                        continue;
                    }
                    chosen.add(first(object.get("apply")));
                }
            }
            final FaceColor top = new FaceColor();
            final FaceColor side = new FaceColor();
            @Nullable String particle = null;
            for (final JsonObject variant : chosen) {
                if (variant != null && variant.has("model")) {
                    // floorMod brings negative or large rotations into 0..359, so x=-90 is treated
                    // as 270 and still counts as on its side.
                    final int x = variant.has("x") ? Math.floorMod(variant.get("x").getAsInt(), 360) : 0;
                    final int y = variant.has("y") ? Math.floorMod(variant.get("y").getAsInt(), 360) : 0;
                    // A part flipped onto its side swaps its top and side colours.
                    final boolean onSide = x == 90 || x == 270;
                    final Model model = this.model(variant.get("model").getAsString());
                    if (model == null) {
                        continue;
                    }
                    // The particle texture of the first chosen model that has one is kept.
                    particle = particle != null ? particle : model.texture("#particle");
                    // A y that is not a multiple of 90 rounds down to whole quarter turns: 45
                    // gives 0 and 270 gives 3.
                    add(model, top, side, onSide, y / 90);
                }
            }
            if (top.isEmpty() && side.isEmpty() && particle != null) {
                // No face gave a colour: fall back to the particle texture.
                final float[] avg = texture(particle);
                if (avg != null) {
                    // The particle fallback has no tint index, so it is added with -1.
                    top.add(avg, -1);
                    side.add(avg, -1);
                }
            }
            // When only one of the two was filled, it is used for both faces.
            return top.isEmpty() && side.isEmpty() ? null
                    : new FaceColor[]{top.isEmpty() ? side : top, side.isEmpty() ? top : side};
        } catch (final RuntimeException e) {
            // Only the first failure is logged for the life of this instance; later ones fail
            // silently to null.
            if (!this.warned) {
                this.warned = true;
                Selvevel.LOGGER.warn("Couldn't read the block model of {} ({}); such blocks take "
                        + "their map colour", state, e.toString());
            }
            return null; // One mod's typo costs its blocks a colour, not the cut.
        }
    }

    static byte tintOf(final BlockState state) {
        // Blocks tagged as leaves give 2, every other block gives 1.
        return state.is(BlockTags.LEAVES) ? (byte) 2 : (byte) 1;
    }

    /** Adds the model's face colours to {@code top} and {@code side}, turned by {@code quarterTurns} about the y axis. */
    private void add(final Model model, final FaceColor top, final FaceColor side, final boolean onSide,
            final int quarterTurns) {
        final FaceColor up = onSide ? side : top;
        final FaceColor front = onSide ? top : side;
        // This first pass must finish before the second, because whether a north face counts
        // depends on whether any face, once turned, culls south.
        boolean cullsSouth = false;
        for (final Face face : model.faces) {
            cullsSouth |= "south".equals(turn(face.cull, quarterTurns));
        }
        for (final Face face : model.faces) {
            // Culling sides are turned with the block state's y rotation, so a face culling north
            // on a part turned by y=180 counts as south.
            final String cull = turn(face.cull, quarterTurns);
            final float[] avg = texture(model.texture(face.texture));
            if (avg == null) {
                continue;
            }
            if (cull == null) {
                // An inner face: a vertical one counts for both, a horizontal one for the top.
                if (!face.direction.equals("up") && !face.direction.equals("down")) {
                    top.add(avg, face.tint);
                    side.add(avg, face.tint);
                    continue;
                }
                // Both up and down inner faces land here and count for the top, or for the side
                // when the part lies on its side.
                up.add(avg, face.tint);
                continue;
            }
            if (cull.equals("up")) {
                up.add(avg, face.tint);
                continue;
            }
            // The south face is the front; a north face stands in only when nothing culls south.
            if (!cull.equals("south") && (!cull.equals("north") || cullsSouth)) {
                // Faces culling down, east or west never give a colour.
                continue;
            }
            front.add(avg, face.tint);
        }
    }

    /** The first entry of a variant's model list, or the variant itself. */
    private static @Nullable JsonObject first(final JsonElement element) {
        if (element.isJsonArray()) {
            final JsonArray array = element.getAsJsonArray();
            return array.isEmpty() ? null : array.get(0).getAsJsonObject();
        }
        return element.getAsJsonObject();
    }

    private static Map<String, String> values(final BlockState state) {
        final Map<String, String> out = new HashMap<>();
        for (final Property<?> property : state.getProperties()) {
            out.put(property.getName(), valueName(state, property));
        }
        return out;
    }

    private static <T extends Comparable<T>> String valueName(final BlockState state,
            final Property<T> property) {
        return property.getName(state.getValue(property));
    }

    private static boolean matchesVariant(final String key, final Map<String, String> values) {
        // An empty key or normal matches any state.
        if (key.isEmpty() || key.equals("normal")) {
            return true; // Matches by default
        }
        for (final String pair : key.split(",")) {
            final int eq = pair.indexOf('=');
            // A pair without = fails. So does a property the state lacks, since the lookup gives
            // null and no string equals null.
            if (eq < 0 || !pair.substring(eq + 1).equals(values.get(pair.substring(0, eq)))) {
                return false;
            }
        }
        return true;
    }

    private static boolean matchesWhen(final JsonElement when, final Map<String, String> values) {
        final JsonObject object = when.getAsJsonObject();
        // With OR or AND present, any other keys in the same object are ignored.
        if (object.has("OR")) {
            for (final JsonElement any : object.getAsJsonArray("OR")) {
                if (matchesWhen(any, values)) {
                    return true;
                }
            }
            return false;
        }
        if (object.has("AND")) {
            for (final JsonElement all : object.getAsJsonArray("AND")) {
                if (!matchesWhen(all, values)) {
                    return false;
                }
            }
            return true;
        }
        // In a plain object every property must match one of its | separated values.
        for (final Map.Entry<String, JsonElement> entry : object.entrySet()) {
            final String have = values.get(entry.getKey());
            boolean any = false;
            for (final String want : entry.getValue().getAsString().split("\\|")) { // any of these
                any |= want.equals(have);
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    private static @Nullable String turn(final @Nullable String side, final int quarterTurns) {
        if (side == null || quarterTurns == 0) {
            return side;
        }
        final String[] around = {"north", "east", "south", "west"};
        for (int i = 0; i < 4; i++) {
            if (around[i].equals(side)) {
                // The & 3 wraps the index past west: west (3) plus one turn gives 4 & 3 = 0,
                // north. Up, down and unknown names fall through unchanged.
                return around[(i + quarterTurns) & 3];
            }
        }
        return side;
    }

    /** A model's texture variables and faces, gathered along its {@code parent} chain. */
    private static final class Model {
        /** Texture variables, with {@code parent} values taking second place to the child's. */
        final Map<String, String> textures = new HashMap<>();
        final List<Face> faces = new ArrayList<>();

        /** Resolves {@code ref}; {@code #name} variables may point at other variables. */
        @Nullable String texture(final String ref) {
            @Nullable String key = ref;
            // At most 16 hops, so variables naming each other in a loop end unresolved instead of
            // looping forever.
            for (int hop = 0; hop < 16 && key != null && key.startsWith("#"); hop++) {
                key = this.textures.get(key.substring(1));
            }
            if (key == null && !ref.startsWith("#")) {
                key = this.textures.get(ref);
                for (int hop = 0; hop < 16 && key != null && key.startsWith("#"); hop++) {
                    key = this.textures.get(key.substring(1));
                }
            }
            return key;
        }
    }

    /**
     * Direction is the key under faces, cull is the cullface side or null, and tint is -1 without
     * a tintindex.
     */
    private record Face(String direction, @Nullable String cull, String texture, int tint) { }

    /** Walks the {@code parent} chain: the first model to name a face wins, textures fill per key. */
    private @Nullable Model model(final String ref) {
        final Model model = new Model();
        boolean haveFaces = false;
        @Nullable String at = ref;
        for (int depth = 0; at != null && depth < MAX_PARENTS; depth++) {
            final ResourceName r = ResourceName.of(at);
            final JsonObject json;
            // Entries under assets/minecraft/ were never indexed, so such a model could not be
            // found in the jars anyway.
            if (r.namespace.equals("minecraft")) {
                // vanilla's models aren't read from the jars
                json = null;
            } else {
                json = this.json("assets/" + r.namespace + "/models/" + r.path + ".json");
            }
            if (json != null) {
                if (json.has("textures")) {
                    for (final Map.Entry<String, JsonElement> entry : json.getAsJsonObject("textures").entrySet()) {
                        if (entry.getValue().isJsonPrimitive()) { // #references are resolved in Model.texture
                            // The child is read before its parents, so putIfAbsent lets the
                            // child's value for a key win over every ancestor's.
                            model.textures.putIfAbsent(entry.getKey(), entry.getValue().getAsString());
                        }
                    }
                }
                // Only the first model along the chain to have elements supplies faces; later
                // parents can still add texture variables.
                if (!haveFaces && json.has("elements")) {
                    // The most derived model that has elements owns the shape.
                    haveFaces = true;
                    for (final JsonElement element : json.getAsJsonArray("elements")) {
                        final JsonObject faces = element.getAsJsonObject().getAsJsonObject("faces");
                        if (faces == null) {
                            continue;
                        }
                        for (final Map.Entry<String, JsonElement> face : faces.entrySet()) {
                            final JsonObject f = face.getValue().getAsJsonObject();
                            if (!f.has("texture")) {
                                continue;
                            }
                            final String cull = f.has("cullface") ? f.get("cullface").getAsString() : null;
                            model.faces.add(new Face(face.getKey(), cull,
                                    f.get("texture").getAsString(),
                                    f.has("tintindex") ? f.get("tintindex").getAsInt() : -1));
                        }
                    }
                }
                at = json.has("parent") ? json.get("parent").getAsString() : null;
            } else if (!haveFaces) {
                // Vanilla's own templates, answered by its code instead of by a jar.
                haveFaces = VanillaParents.faces(r.path, (direction, cull, texture, tintIndex) ->
                        model.faces.add(new Face(direction, cull, texture, tintIndex)));
                break; // the end of the chain
            } else {
                // Once faces are known, a minecraft parent ends the walk, so its texture variables
                // are never merged.
                break;
            }
        }
        return model;
    }

    private record ResourceName(String namespace, String path) {
        static ResourceName of(final String ref) {
            final int colon = ref.indexOf(':');
            // A name without a colon belongs to minecraft: stone becomes minecraft and stone.
            return colon < 0 ? new ResourceName("minecraft", ref)
                    : new ResourceName(ref.substring(0, colon), ref.substring(colon + 1));
        }
    }

    /** The JSON object at {@code entry} in the jars, cached; {@code null} when missing or unreadable. */
    private @Nullable JsonObject json(final String entry) {
        // A cached null returns here as well, so a missing file is looked up only once.
        if (this.json.containsKey(entry)) {
            return this.json.get(entry);
        }
        JsonObject json = null;
        final ZipFile jar = this.assets.get(entry);
        if (jar != null) {
            // The entry is known to be in this jar, because assets only maps names to the jar that
            // listed them.
            try (Reader reader = new InputStreamReader(jar.getInputStream(jar.getEntry(entry)),
                    StandardCharsets.UTF_8)) {
                final JsonElement element = JsonParser.parseReader(reader);
                // A file whose top level is not an object counts as missing.
                json = element.isJsonObject() ? element.getAsJsonObject() : null;
            } catch (final IOException | RuntimeException e) {
                json = null; // one bad model file is one block's worth
            }
        }
        this.json.put(entry, json);
        return json;
    }

    /** RGB 0..1 and the fraction of pixels drawn; {@code null} when the texture can't be found or read. */
    private float @Nullable [] texture(final @Nullable String ref) {
        if (ref == null) {
            return null;
        }
        if (this.textures.containsKey(ref)) {
            return this.textures.get(ref);
        }
        final ResourceName r = ResourceName.of(ref);
        // A ref like mymod:block/ore reads assets/mymod/textures/block/ore.png. One without a
        // colon falls in the minecraft namespace.
        final String entry = "assets/" + r.namespace + "/textures/" + r.path + ".png";
        float[] average = null;
        final ZipFile jar = this.assets.get(entry);
        if (jar != null) {
            try (InputStream in = jar.getInputStream(jar.getEntry(entry))) {
                final BufferedImage image = ImageIO.read(in);
                average = image == null ? null : average(image);
            } catch (final IOException | RuntimeException e) {
                average = null;
            }
        } else if (r.namespace.equals("minecraft")) {
            // Vanilla's block textures come from the vanilla table.
            average = vanillaTexture(r.path);
        }
        this.textures.put(ref, average);
        return average;
    }

    /** Texture name endings stripped to find the block a vanilla texture belongs to. */
    private static final String[] TOP_ENDINGS = { "_top", "_end", "_bottom" };
    private static final String[] SIDE_ENDINGS = { "_side", "_front" };

    /** The alpha given to see-through looks. */
    private static final float SEE_THROUGH = 0.25F;
    private int @Nullable [] vanillaLookOf;

    /**
     * The colour the vanilla table gives the block texture at {@code path}, or {@code null}
     * when no block is found for it.
     */
    private float @Nullable [] vanillaTexture(final String path) {
        if (this.vanilla == null || !path.startsWith("block/")) {
            return null;
        }
        // Worked case: block/grass_block_side_overlay loses _overlay, finds no block
        // grass_block_side, then loses _side and finds grass_block with side set.
        String name = path.substring("block/".length());
        final boolean overlay = name.endsWith("_overlay");
        if (overlay) {
            name = name.substring(0, name.length() - "_overlay".length());
        }
        boolean side = false;
        VanillaTable.Look look = vanillaLook(name);
        // Endings are tried in array order, top endings before side ones, and the loop stops at
        // the first stripped name that has a look.
        for (int i = 0; look == null && i < TOP_ENDINGS.length + SIDE_ENDINGS.length; i++) {
            boolean sideEnding = i >= TOP_ENDINGS.length;
            final String ending = sideEnding ? SIDE_ENDINGS[i - TOP_ENDINGS.length] : TOP_ENDINGS[i];
            if (name.endsWith(ending)) {
                look = vanillaLook(name.substring(0, name.length() - ending.length()));
                side = sideEnding;
            }
        }
        // A look of kind 0 yields no colour.
        if (look == null || look.kind() == 0) {
            return null;
        }
        final int untinted = side ? look.side() : look.top();
        final int tinted = side ? look.sideTinted() : look.topTinted();
        final float weight = side ? look.sideTintWeight() : look.topTintWeight();
        if (overlay) {
            // The mask by which the biome colour joins the block's own.
            return weight <= 0.0F ? null
                    : rgba(tinted, Math.min(1.0F, weight / Math.max(0.001F, 1.0F - weight)));
        }
        // The tinted colour is used once the tint weight reaches half. Kind 4 looks get
        // SEE_THROUGH as alpha.
        return rgba(weight >= 0.5F ? tinted : untinted, look.kind() == 4 ? SEE_THROUGH : 1.0F);
    }

    /** The look of {@code name}'s default state, or {@code null} for a block there is no such name for. */
    private VanillaTable.@Nullable Look vanillaLook(final String name) {
        try {
            final Block block = BuiltInRegistries.BLOCK
                    .getOptional(Identifier.fromNamespaceAndPath("minecraft", name))
                    .orElse(null);
            if (block == null || this.vanillaLookOf == null) {
                return null;
            }
            final int id = Block.getId(block.defaultBlockState());
            // Ids past the end of the table and negative entries both mean no look.
            final int index = id < vanillaLookOf.length ? vanillaLookOf[id] : -1;
            return index < 0 ? null : this.vanilla.looks.get(index);
        } catch (final RuntimeException e) {
            return null;
        }
    }

    private static float[] rgba(final int rgb, final float a) {
        // Unpacks 0xRRGGBB into 0..1: 0xFF8000 gives 1.0, about 0.502 and 0.0.
        return new float[]{((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, a};
    }

    static float[] average(final BufferedImage image) {
        // An animated texture is frames above frames: read only the first.
        final int w = image.getWidth();
        // A height that is a whole multiple of the width is taken as stacked frames: 16x64 reads
        // only the top 16x16. Any other height is read whole.
        final int h = image.getHeight() > w && image.getHeight() % w == 0 ? w : image.getHeight();
        double r = 0;
        double g = 0;
        double b = 0;
        double weight = 0;
        int visible = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                final int argb = image.getRGB(x, y);
                final int a = argb >>> 24;
                // Alpha below 26 (about a tenth) is skipped and not counted as visible.
                if (a < 26) {
                    continue; // Nearly transparent: not drawn, not in the colour
                }
                final double wa = a / 255.0;
                r += ((argb >> 16) & 0xFF) * wa;
                g += ((argb >> 8) & 0xFF) * wa; // Alpha-weighted: the part cut out isn't paint
                b += (argb & 0xFF) * wa;
                weight += wa;
                visible++;
            }
        }
        if (weight == 0) {
            // A fully transparent image gives zeros, not null, so it is cached and later averaged
            // in like any other texture.
            return new float[]{0, 0, 0, 0};
        }
        return new float[]{(float) (r / weight / 255.0), (float) (g / weight / 255.0),
                (float) (b / weight / 255.0), (float) visible / (w * h)};
    }
}
