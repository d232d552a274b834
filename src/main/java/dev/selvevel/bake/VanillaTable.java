/*
 * Builds, stores and loads a table of measured looks for every vanilla block state, plus shrunk
 * grass and foliage colour maps. of walks the block registry, interns each state's Look into a
 * shared list and records per block the look indices in state order, keyed by a property
 * signature; write serialises this gzipped and read parses it back with range checks. shipped
 * loads the bundled resource at most once, lookByStateId maps the running game's state ids onto
 * the table when signatures match, colourMap expands a stored grid to 256 by 256, and differences
 * compares two tables.
 */
package dev.selvevel.bake;

import dev.selvevel.Selvevel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.FoliageColor;
import net.minecraft.world.level.GrassColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.jspecify.annotations.Nullable;

/**
 * The looks of every vanilla block state and the biome colour maps, measured once and shipped with the mod as a resource.
 *
 * <p>The colour maps are stored as 64 by 64 grids and interpolated back up to 256 by 256 when asked for.
 */
public final class VanillaTable {
    /**
     * Looked up on the class path by shipped, so it must be packed into the mod jar at this path.
     */
    public static final String RESOURCE = "/selvevel/vanilla_looks.dat";

    /**
     * Written first by write and checked first by read; a change to the layout below needs a new
     * FORMAT so old files are rejected.
     */
    private static final int MAGIC = 0x44564C54;
    private static final int FORMAT = 1;

    /**
     * MAP_STEP times MAP_SIZE is 256, so each stored texel stands for a 4 by 4 patch of the full
     * map.
     */
    static final int MAP_STEP = 4;
    static final int MAP_SIZE = 64;

    /**
     * Indices into colourMaps; of fills only GRASS and FOLIAGE, leaving DRY_FOLIAGE null.
     */
    public static final int GRASS = 0, FOLIAGE = 1, DRY_FOLIAGE = 2;

    /**
     * Distinct looks; every Entry stores indices into this list, so its order must not change once
     * entries exist.
     */
    final List<Look> looks;
    /**
     * Keyed by the block's registry name; of fills a TreeMap, so write emits blocks sorted by
     * name.
     */
    final Map<String, Entry> blocks;

    /** The shrunk colour maps, indexed by {@link #GRASS}, {@link #FOLIAGE} and {@link #DRY_FOLIAGE}; an entry may be null. */
    final int @Nullable [][] colourMaps;

    /**
     * A record, so equals and hashCode cover all fields; that lets of use it as a map key to share
     * one Look between identical states.
     */
    public record Look(byte kind, byte tint, int top, int topTinted, float topTintWeight,
            int side, int sideTinted, float sideTintWeight, int constantTint) {
        static Look of(Looks looks, int id) {
            return new Look(looks.kind[id], looks.tint[id], looks.top[id], looks.topTinted[id], looks.topTintWeight[id],
                    looks.side[id], looks.sideTinted[id], looks.sideTintWeight[id], looks.constantTint[id]);
        }
    }

    /** The looks of one block's states, in the order of its state list. */
    record Entry(List<String> signature, int[] looks) {
    }

    /** A biome colour as a function of temperature and rainfall. */
    private interface ColourMap {
        int get(double temperature, double rainfall);
    }

    /**
     * Cached result of the first load; null also when loading failed.
     */
    private static @Nullable VanillaTable shipped;
    /**
     * Set before reading, so a missing or broken resource is not read again on later calls.
     */
    private static boolean loaded;

    VanillaTable(List<Look> looks, Map<String, Entry> blocks, int @Nullable [][] colourMaps) {
        this.looks = looks;
        this.blocks = blocks;
        this.colourMaps = colourMaps;
    }

    /** The table shipped with the mod, or null when it is missing or unreadable. */
    public static synchronized @Nullable VanillaTable shipped() {
        if (!loaded) {
            loaded = true;
            try (InputStream in = VanillaTable.class.getResourceAsStream(RESOURCE)) {
                shipped = in == null ? null : read(in);
            } catch (IOException | RuntimeException e) {
                // A broken table is only logged; shipped stays null
                Selvevel.LOGGER.warn("Couldn't read the vanilla colour table: {}", e.toString());
            }
        }
        return shipped;
    }

    public String describe() {
        return looks.size() + " looks for " + blocks.size() + " blocks";
    }

    /** The look of every block state by its state id, -1 where the table has none. */
    int[] lookByStateId() {
        // Sized by the running registry; states of blocks absent from the table or failing the
        // signature check keep -1.
        int[] out = new int[Block.BLOCK_STATE_REGISTRY.size()];
        Arrays.fill(out, -1);

        for (Block block : BuiltInRegistries.BLOCK) {
            Entry entry = blocks.get(BuiltInRegistries.BLOCK.getKey(block).toString());
            if (entry == null) {
                continue;
            }
            List<BlockState> states = block.getStateDefinition().getPossibleStates();
            // Only a block whose states are numbered the same way as in the table is taken
            if (states.size() != entry.looks().length || !signature(block).equals(entry.signature())) {
                continue;
            }
            for (int i = 0; i < states.size(); i++) {
                int id = Block.BLOCK_STATE_REGISTRY.getId(states.get(i));
                // Guards against a state whose registry id falls outside the array.
                if (id >= 0 && id < out.length) {
                    out[id] = entry.looks()[i];
                }
            }
        }

        return out;
    }

    /** The biome colour map at the full 256 by 256, interpolated up from the grid it is stored as. */
    public int @Nullable [] colourMap(int which) {
        int[][] maps = colourMaps;
        int[] map = maps != null && which < maps.length ? maps[which] : null;
        if (map == null) {
            return null;
        }
        int[] out = new int[256 * 256];

        for (int y = 0; y < 256; y++) {
            // Maps the centre of output texel y onto grid coordinates and clamps to the grid: y =
            // 6 gives 6.5 / 4 - 0.5 = 1.125, so rows 1 and 2 with weight 0.125, while y = 255
            // gives 63.375, clamped to 63 with y1 also 63.
            float fy = Math.max(0, Math.min(MAP_SIZE - 1, (y + .5f) / MAP_STEP - .5f));
            int y0 = (int) fy, y1 = Math.min(MAP_SIZE - 1, y0 + 1);
            float ty = fy - y0;

            for (int x = 0; x < 256; x++) {
                float fx = Math.max(0, Math.min(MAP_SIZE - 1, (x + .5f) / MAP_STEP - .5f));
                int x0 = (int) fx, x1 = Math.min(MAP_SIZE - 1, x0 + 1);
                float tx = fx - x0;

                // Each channel is interpolated on its own, and the result is made opaque
                int rgb = 0;
                // Shifts 0, 8 and 16 take blue, green and red; the stored maps carry no alpha.
                for (int shift = 0; shift <= 16; shift += 8) {
                    float a = (map[y0 * MAP_SIZE + x0] >> shift & 0xff) * (1 - tx) + (map[y0 * MAP_SIZE + x1] >> shift & 0xff) * tx;
                    float b = (map[y1 * MAP_SIZE + x0] >> shift & 0xff) * (1 - tx) + (map[y1 * MAP_SIZE + x1] >> shift & 0xff) * tx;
                    rgb |= Math.round(a * (1 - ty) + b * ty) << shift;
                }
                out[y * 256 + x] = 0xff000000 | rgb;
            }
        }

        return out;
    }

    /** The block's properties with their values in declaration order, one "name=value,value" string each. */
    static List<String> signature(Block block) {
        // Two blocks match only when property names, value names and both orders agree, which is
        // what lets a table state index stand for the same state in the running game.
        List<String> out = new ArrayList<>();
        for (Property<?> property : block.getStateDefinition().getProperties()) {
            out.add(property.getName() + "=" + String.join(",", valueNames(property)));
        }
        return out;
    }

    private static <T extends Comparable<T>> List<String> valueNames(Property<T> property) {
        List<String> out = new ArrayList<>();
        for (T value : property.getPossibleValues()) {
            out.add(property.getName(value));
        }
        return out;
    }

    /** Measures every vanilla block state and interns the looks into one table. */
    public static VanillaTable of(Looks looks) {
        // kept holds each distinct look once and index maps a look to its position in kept.
        List<Look> kept = new ArrayList<>();
        Map<Look, Integer> index = new HashMap<>();
        Map<String, Entry> blocks = new TreeMap<>();

        for (Block block : BuiltInRegistries.BLOCK) {
            String name = BuiltInRegistries.BLOCK.getKey(block).toString();
            // Only the minecraft namespace is measured, so blocks added by mods never enter the
            // table.
            if (!name.startsWith("minecraft:")) {
                continue;
            }
            List<BlockState> states = block.getStateDefinition().getPossibleStates();
            int[] ids = new int[states.size()];
            for (int i = 0; i < ids.length; i++) {
                int id = looks.lookId(states.get(i));
                // A look seen for the first time is appended to kept and gets the next index, so
                // equal looks across all blocks share one id.
                ids[i] = index.computeIfAbsent(Look.of(looks, id), look -> {
                    kept.add(look);
                    return kept.size() - 1;
                });
            }
            blocks.put(name, new Entry(signature(block), ids));
        }

        // Three slots so the DRY_FOLIAGE index stays valid; write records that slot as absent.
        int[][] colourMaps = new int[3][];
        colourMaps[GRASS] = shrink(GrassColor::get);
        colourMaps[FOLIAGE] = shrink(FoliageColor::get);

        return new VanillaTable(kept, blocks, colourMaps);
    }

    /**
     * Evaluates the colour map at every reachable texel of the 256 by 256 image and averages each 4 by 4 patch of them.
     * Patches with no reachable texel take the colour of the diagonal patch in their row.
     */
    private static int[] shrink(ColourMap colourOf) {
        int width = 256, height = 256;
        int[] full = new int[width * height];
        boolean[] unreachable = new boolean[width * height];

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Temperature falls from left to right and rainfall is divided by it: x = 128, y =
                // 10 gives temperature 1 - 128.5 / 255 ≈ 0.496 and rainfall (1 - 10.5 / 255) /
                // 0.496 ≈ 1.93, which is above 1 and so marked unreachable; x = 255 gives a
                // temperature just below 0.
                double temperature = 1 - (x + .5) / (width - 1);
                double rainfall = (1 - (y + .5) / (height - 1)) / temperature;
                if (rainfall > 1 || temperature <= 0) {
                    unreachable[y * width + x] = true;
                    continue;
                }
                // The mask drops any alpha so only RGB is averaged and stored.
                full[y * width + x] = colourOf.get(temperature, rainfall) & 0xffffff;
            }
        }

        int[] out = new int[MAP_SIZE * MAP_SIZE];
        boolean[] filled = new boolean[MAP_SIZE * MAP_SIZE];

        for (int sy = 0; sy < MAP_SIZE; sy++) {
            for (int sx = 0; sx < MAP_SIZE; sx++) {
                int r = 0, g = 0, b = 0, n = 0;

                for (int y = sy * MAP_STEP; y < (sy + 1) * MAP_STEP; y++) {
                    for (int x = sx * MAP_STEP; x < (sx + 1) * MAP_STEP; x++) {
                        if (unreachable[y * width + x]) {
                            continue;
                        }
                        int c = full[y * width + x];
                        r += c >> 16 & 0xff;
                        g += c >> 8 & 0xff;
                        b += c & 0xff;
                        n++;
                    }
                }

                if (n > 0) {
                    // Each channel is the rounded mean over only the reachable texels of the
                    // patch; n counts them.
                    out[sy * MAP_SIZE + sx] = Math.round((float) r / n) << 16 | Math.round((float) g / n) << 8 | Math.round((float) b / n);
                    filled[sy * MAP_SIZE + sx] = true;
                }
            }
        }

        // Unfilled patches lie past the diagonal and borrow the diagonal patch of their own row
        for (int sy = 0; sy < MAP_SIZE; sy++) {
            for (int sx = 0; sx < MAP_SIZE; sx++) {
                if (!filled[sy * MAP_SIZE + sx]) {
                    // sy never exceeds MAP_SIZE - 1 here, so near equals sy.
                    int near = Math.min(sy, MAP_SIZE - 1);
                    out[sy * MAP_SIZE + sx] = out[sy * MAP_SIZE + near];
                }
            }
        }

        return out;
    }

    /** Writes the table gzipped. */
    public void write(OutputStream raw) throws IOException {
        // Closing the DataOutputStream chain finishes the gzip trailer and also closes raw.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(raw)))) {
            out.writeInt(MAGIC);
            out.writeInt(FORMAT);

            // Each look takes 30 bytes: two bytes, five ints and two floats, in the order read
            // expects.
            out.writeInt(looks.size());
            for (Look look : looks) {
                out.writeByte(look.kind());
                out.writeByte(look.tint());
                out.writeInt(look.top());
                out.writeInt(look.topTinted());
                out.writeFloat(look.topTintWeight());
                out.writeInt(look.side());
                out.writeInt(look.sideTinted());
                out.writeFloat(look.sideTintWeight());
                out.writeInt(look.constantTint());
            }

            out.writeInt(blocks.size());
            for (Map.Entry<String, Entry> block : blocks.entrySet()) {
                out.writeUTF(block.getKey());
                List<String> signature = block.getValue().signature();
                // One byte for the property count; read takes it unsigned, so up to 255 properties
                // round-trip.
                out.writeByte(signature.size());
                for (String property : signature) {
                    out.writeUTF(property);
                }
                int[] ids = block.getValue().looks();
                out.writeInt(ids.length);
                for (int id : ids) {
                    // Look indices below 128 take one byte instead of four.
                    writeVarInt(out, id);
                }
            }

            // A table without maps is written as zero maps.
            int[][] maps = colourMaps == null ? new int[0][] : colourMaps;
            out.writeByte(maps.length);
            for (int[] map : maps) {
                out.writeBoolean(map != null);
                if (map != null) {
                    for (int rgb : map) {
                        // writeByte keeps only the low 8 bits, so each texel is three bytes of RGB
                        // and alpha is dropped; a 64 by 64 map takes 12288 bytes.
                        out.writeByte(rgb >> 16);
                        out.writeByte(rgb >> 8);
                        out.writeByte(rgb);
                    }
                }
            }
        }
    }

    public static VanillaTable read(InputStream raw) throws IOException {
        // The stream is left open here; in shipped the try-with-resources closes the resource
        // stream.
        DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(raw)));

        // The || stops early, so the format int is read only when the magic matched.
        if (in.readInt() != MAGIC || in.readInt() != FORMAT) {
            throw new IOException("not a vanilla colour table of format " + FORMAT);
        }

        int count = in.readInt();
        List<Look> looks = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            looks.add(new Look(in.readByte(), in.readByte(),
                    in.readInt(), in.readInt(), in.readFloat(),
                    in.readInt(), in.readInt(), in.readFloat(), in.readInt()));
        }

        int blockCount = in.readInt();
        Map<String, Entry> blocks = new HashMap<>(blockCount * 2);
        for (int b = 0; b < blockCount; b++) {
            String name = in.readUTF();
            int properties = in.readUnsignedByte();
            List<String> signature = new ArrayList<>(properties);
            for (int p = 0; p < properties; p++) {
                signature.add(in.readUTF());
            }
            int[] ids = new int[in.readInt()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = readVarInt(in);
                // Checking every index against the look count keeps later looks.get calls in
                // lookByStateId users and differences within bounds.
                if (ids[i] < 0 || ids[i] >= count) {
                    throw new IOException("look " + ids[i] + " of " + name + " is past the " + count + " looks");
                }
            }
            blocks.put(name, new Entry(List.copyOf(signature), ids));
        }

        int mapCount = in.readUnsignedByte();
        // The map count comes from the file and may differ from three; absent maps stay null,
        // which colourMap and differences treat as no map.
        int[][] colourMaps = new int[mapCount][];
        for (int m = 0; m < mapCount; m++) {
            if (in.readBoolean()) {
                int[] map = new int[MAP_SIZE * MAP_SIZE];
                for (int i = 0; i < map.length; i++) {
                    // Rebuilt without alpha; colourMap adds an opaque alpha when expanding.
                    map[i] = in.readUnsignedByte() << 16 | in.readUnsignedByte() << 8 | in.readUnsignedByte();
                }
                colourMaps[m] = map;
            }
        }

        return new VanillaTable(looks, blocks, colourMaps);
    }

    /** Where this table disagrees with another, one line per block and colour map, at most limit lines. */
    public List<String> differences(VanillaTable other, int limit) {
        List<String> out = new ArrayList<>();
        // A non-positive limit returns an empty list without comparing anything.
        if (limit <= 0) {
            return out;
        }

        Set<String> names = new TreeSet<>(blocks.keySet());
        names.addAll(other.blocks.keySet());

        for (String name : names) {
            Entry a = blocks.get(name), b = other.blocks.get(name);
            if (a == null || b == null) {
                // A null a means only the other table has the block, a null b means only this one
                // does.
                out.add(name + (a == null ? " is new" : " is gone"));
            } else if (!a.signature().equals(b.signature()) || a.looks().length != b.looks().length) {
                out.add(name + " has other properties: " + a.signature() + " vs " + b.signature());
            } else {
                // Only the first differing state of a block is reported, keeping to one line per
                // block.
                for (int i = 0; i < a.looks().length; i++) {
                    Look la = looks.get(a.looks()[i]), lb = other.looks.get(b.looks()[i]);
                    if (!la.equals(lb)) {
                        out.add(name + " state " + i + ": " + la + " vs " + lb);
                        break;
                    }
                }
            }
            // The limit is checked after each block, so the list never grows past it.
            if (out.size() >= limit) {
                return out;
            }
        }

        for (int m = 0; m < 3; m++) {
            int[] a = colourMaps != null && m < colourMaps.length ? colourMaps[m] : null;
            int[] b = other.colourMaps != null && m < other.colourMaps.length ? other.colourMaps[m] : null;
            // Arrays.equals counts two missing maps as equal, so a map absent from both tables is
            // not reported.
            if (!Arrays.equals(a, b) && out.size() < limit) {
                out.add("colour map " + m + " differs");
            }
        }

        return out;
    }

    private static void writeVarInt(DataOutputStream out, int value) throws IOException {
        // Seven bits per byte, low bits first, with the high bit meaning more follows: 300 is
        // written as 0xAC then 0x02; >>> ends negative values after five bytes.
        while ((value & ~0x7f) != 0) {
            out.writeByte(value & 0x7f | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        // Reads at most five bytes, shifts 0 to 28; a fifth byte that still has the continuation
        // bit set makes the value invalid.
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.readUnsignedByte();
            value |= (b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IOException("varint too long");
    }
}
