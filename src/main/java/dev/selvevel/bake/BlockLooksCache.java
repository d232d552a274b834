package dev.selvevel.bake;

import dev.selvevel.Selvevel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The whole {@link BlockLooks} table on disk, keyed on the blocks, the mods that add them and the
 * selected resource packs.
 *
 * <p>The format is fixed-width and flat. The states are saved in registry order and mapped back to
 * the live {@link Block#BLOCK_STATE_REGISTRY} ids when read.
 *
 * <p>It's a cache: a stale or unreadable file just means the table is built as normal.
 */
final class BlockLooksCache {
    /**
     * Written first and checked first on load, so a file of another kind is rejected before
     * anything else is read.
     */
    private static final String MAGIC = "SELVEVEL-BLOCK-COLORS";

    /// Format version, written at the start and the end of the file and folded into the key.
    private static final int FORMAT = 3;

    private static final String FILE = "block-colors.bin";

    /// The plain-text inputs of the last {@link #key}, one per line in hashing order, written next
    /// to the cache so the reason for a rebuild can be diffed.
    private static volatile String lastInputs = "";

    private BlockLooksCache() {
    }

    private static Path file() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("selvevel").resolve(FILE);
    }

    /// Version of the colour computation, folded into the key.
    static final String COLOURS_VERSION = "fm-1";

    /**
     * The game and the loaders count even when they add no block namespace.
     */
    private static final Set<String> ALWAYS_COUNTED = Set.of("minecraft", "neoforge", "forge", "fabricloader");

    /**
     * A hash of what the table depends on: the block states, the versions of the mods that add
     * blocks (plus the game and the loaders) and the selected file resource packs.
     *
     * @param size block state count
     * @return null when there's no mod list to key on or the key can't be made
     */
    static @Nullable String key(int size) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            StringBuilder inputs = new StringBuilder();
            // The state count goes into the hash, so adding or removing a single state changes the
            // key.
            update(md, inputs, MAGIC + ":" + FORMAT + ":" + size);

            List<String> blocks = new ArrayList<>();
            for (var block : BuiltInRegistries.BLOCK) {
                blocks.add(BuiltInRegistries.BLOCK.getKey(block) + "#" + block.getStateDefinition().getPossibleStates().size());
            }
            // Sorted so the key does not depend on registry iteration order. Each entry carries
            // its state count, so a block that gains a property also changes the key.
            blocks.sort(null);
            blocks.forEach(b -> update(md, inputs, b));

            List<String> mods = mods();
            if (mods.isEmpty()) {
                // With no loader answering, a changed mod could go unseen, so no key is made and
                // nothing is cached.
                return null;
            }
            // Only mods that own a block namespace count, besides the ones always counted.
            Set<String> withBlocks = new HashSet<>();
            for (var block : BuiltInRegistries.BLOCK) {
                withBlocks.add(BuiltInRegistries.BLOCK.getKey(block).getNamespace());
            }
            update(md, inputs, "colours " + COLOURS_VERSION);
            for (String m : mods) {
                // The id is the text before the first space of an "id version" line, or the whole
                // line when it has no space.
                String id = m.substring(0, m.indexOf(' ') < 0 ? m.length() : m.indexOf(' '));
                if (!withBlocks.contains(id) && !ALWAYS_COUNTED.contains(id)) {
                    continue;
                }
                update(md, inputs, "mod " + m);
            }
            // Selected file packs, in the repository's order.
            for (String pack : Minecraft.getInstance().getResourcePackRepository().getSelectedIds()) {
                if (pack.startsWith("file/")) {
                    update(md, inputs, "pack " + pack);
                }
            }
            lastInputs = inputs.toString();
            return HexFormat.of().formatHex(md.digest());
        } catch (Exception | LinkageError e) {
            Selvevel.LOGGER.warn("Block colors cache: can't make its key ({}); building the table every time", e.toString());
            return null;
        }
    }

    private static void update(MessageDigest md, StringBuilder inputs, String s) {
        // The zero byte ends each input, so "ab" followed by "c" hashes differently from "a"
        // followed by "bc".
        md.update(s.getBytes(StandardCharsets.UTF_8));
        md.update((byte) 0);
        inputs.append(s).append('\n');
    }

    /// Writes the inputs behind the last key next to the cache file. Nothing reads this file back.
    private static void writeInputs(String name) {
        try {
            java.nio.file.Files.writeString(file().resolveSibling(name), lastInputs, StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /// The mods as sorted "id version" lines, asked of NeoForge, Forge or Fabric by reflection.
    /// Empty when none of them answers.
    private static List<String> mods() {
        List<String> out = new ArrayList<>();
        // NeoForge is asked first, then Forge. The first one whose classes and methods resolve is
        // the answer.
        for (String[] api : new String[][]{
                {"net.neoforged.fml.ModList", "net.neoforged.neoforgespi.language.IModInfo"},
                {"net.minecraftforge.fml.ModList", "net.minecraftforge.forgespi.language.IModInfo"}}) {
            try {
                Class<?> listClass = Class.forName(api[0]);
                Class<?> infoClass = Class.forName(api[1]);
                Object list = listClass.getMethod("get").invoke(null);
                Method getId = infoClass.getMethod("getModId");
                Method getVersion = infoClass.getMethod("getVersion");
                for (Object info : (Iterable<?>) listClass.getMethod("getMods").invoke(list)) {
                    out.add(getId.invoke(info) + " " + getVersion.invoke(info));
                }
                out.sort(null);
                return out;
            } catch (ReflectiveOperationException | LinkageError ignored) {
                // Not this loader; try the next one.
            }
        }
        try {
            Class<?> loaderClass = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object loader = loaderClass.getMethod("getInstance").invoke(null);
            Class<?> containerClass = Class.forName("net.fabricmc.loader.api.ModContainer");
            Class<?> metaClass = Class.forName("net.fabricmc.loader.api.metadata.ModMetadata");
            Method getMetadata = containerClass.getMethod("getMetadata");
            Method getId = metaClass.getMethod("getId");
            Method getVersion = metaClass.getMethod("getVersion");
            for (Object container : (Iterable<?>) loaderClass.getMethod("getAllMods").invoke(loader)) {
                Object meta = getMetadata.invoke(container);
                out.add(getId.invoke(meta) + " " + getVersion.invoke(meta));
            }
            out.sort(null);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // A Fabric failure part way through could leave partial lines, so they are dropped and
            // the result is the empty list.
            out.clear();
        }
        return out;
    }

    /// The {@link Block#BLOCK_STATE_REGISTRY} id of every state in registry order: {@code ids[i]} is
    /// the id of the i-th state. Null when the states don't add up to {@code size} or an id is out
    /// of range.
    ///
    /// @param names the block names in order, or null to walk the live registry instead
    /// @param counts the state count of each named block, only read with {@code names}
    private static int @Nullable [] order(@Nullable List<String> names, int @Nullable [] counts, int size) {
        int[] ids = new int[size];
        int at = 0;
        if (names == null) {
            for (var block : BuiltInRegistries.BLOCK) {
                for (var state : block.getStateDefinition().getPossibleStates()) {
                    // More live states than size makes this fail rather than overflow ids.
                    if (at >= size) return null;
                    ids[at++] = Block.BLOCK_STATE_REGISTRY.getId(state);
                }
            }
        } else {
            Map<String, Block> byName = new HashMap<>();
            for (var block : BuiltInRegistries.BLOCK) {
                byName.put(BuiltInRegistries.BLOCK.getKey(block).toString(), block);
            }
            for (int b = 0; b < names.size(); b++) {
                Block block = byName.get(names.get(b));
                // A block named in the file but missing from the live registry fails the match.
                if (block == null) return null;
                List<BlockState> states = block.getStateDefinition().getPossibleStates();
                // A block whose state count changed, or a list that overruns size, fails the
                // match.
                if (states.size() != counts[b] || at + states.size() > size) return null;
                for (var state : states) {
                    ids[at++] = Block.BLOCK_STATE_REGISTRY.getId(state);
                }
            }
        }
        // Fewer states than size fails as well, for example when blocks are missing from the saved
        // list.
        if (at != size) return null;
        for (int id : ids) {
            // Every id must fit in 0..size-1, because place and gather index the per-state arrays
            // with it.
            if (id < 0 || id >= size) return null;
        }
        return ids;
    }

    /**
     * Reads the table into its arrays.
     *
     * @param size the baker's state count
     * @return whether the table was filled
     */
    static boolean load(@Nullable String key, BlockLooks looks, int size) {
        if (key == null) return false;
        Path path = file();
        if (!java.nio.file.Files.isRegularFile(path)) return false;
        // Both buffers are 1 << 16 = 65536 bytes.
        try (var raw = java.nio.file.Files.newInputStream(path);
             var in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(raw, 1 << 16), 1 << 16))) {
            // A foreign or older-format file is dropped without logging. Only a key or size
            // mismatch is reported.
            if (!MAGIC.equals(in.readUTF()) || in.readInt() != FORMAT) return false;
            if (!key.equals(in.readUTF()) || in.readInt() != size) {
                Selvevel.LOGGER.info("Block colors cache: blocks, mods or packs changed since it was made; building the table");
                // This file sits next to block-colors.key.txt from the last save, so the two can
                // be diffed.
                writeInputs("block-colors.key-new.txt");
                return false;
            }
            int blockCount = in.readInt();
            List<String> names = new ArrayList<>(blockCount);
            int[] counts = new int[blockCount];
            for (int b = 0; b < blockCount; b++) {
                names.add(in.readUTF());
                counts[b] = in.readInt();
            }
            int[] ids = order(names, counts, size);
            if (ids == null) {
                Selvevel.LOGGER.info("Block colors cache: the blocks don't match it; building the table");
                return false;
            }
            // Scratch arrays in file order, reused across sections. Each state takes 5 bytes, 7
            // ints and 2 floats, which is 41 bytes. For 1000 states that is 41,000 bytes before
            // gzip.
            byte[] bytes = new byte[size];
            int[] ints = new int[size];
            float[] floats = new float[size];
            // The sections must follow exactly the order that save writes them in. There are no
            // section markers.
            readBytes(in, bytes, size);
            place(bytes, looks.kind, ids);
            readBytes(in, bytes, size);
            place(bytes, looks.tint, ids);
            readBytes(in, bytes, size);
            place(bytes, looks.emission, ids);
            readInts(in, ints, size);
            place(ints, looks.top, ids);
            readInts(in, ints, size);
            place(ints, looks.topTinted, ids);
            readFloats(in, floats, size);
            place(floats, looks.topTintWeight, ids);
            readInts(in, ints, size);
            place(ints, looks.side, ids);
            readInts(in, ints, size);
            place(ints, looks.sideTinted, ids);
            readFloats(in, floats, size);
            place(floats, looks.sideTintWeight, ids);
            readInts(in, ints, size);
            place(ints, looks.constantTint, ids);
            readBytes(in, bytes, size);
            for (int i = 0; i < size; i++) looks.spawnOn[ids[i]] = bytes[i] != 0;
            readBytes(in, bytes, size);
            for (int i = 0; i < size; i++) looks.spawnIn[ids[i]] = bytes[i] != 0;
            readInts(in, ints, size);
            place(ints, looks.shape, ids);
            readInts(in, ints, size);
            // Stored as registry-order positions; mapped back to ids.
            for (int i = 0; i < size; i++) {
                int fluid = ints[i];
                // A stored position outside 0..size-1, including -1, becomes -1.
                looks.wetShape[ids[i]] = fluid >= 0 && fluid < size ? ids[fluid] : -1;
            }
            // Shapes are not reordered. The shape ints refer to them by their index in this list.
            int shapes = in.readInt();
            float[][] all = new float[shapes][];
            for (int i = 0; i < shapes; i++) {
                all[i] = new float[in.readInt()];
                readFloats(in, all[i], all[i].length);
            }
            // This trailer catches a file that was cut off or misread. By this point the per-state
            // arrays are already overwritten, and only shapes is left untouched on false.
            if (in.readInt() != FORMAT) return false;
            looks.shapes = all;
            return true;
        } catch (IOException | RuntimeException e) {
            Selvevel.LOGGER.warn("Block colors cache: can't read {} ({}); building the table", path, e.toString());
            return false;
        }
    }

    /* ---- arrays between registry order and ids ---- */

    private static void place(byte[] from, byte[] to, int[] ids) {
        // This is the inverse of gather. from is in registry order and to is indexed by state id.
        for (int i = 0; i < ids.length; i++) to[ids[i]] = from[i];
    }

    private static void place(int[] from, int[] to, int[] ids) {
        for (int i = 0; i < ids.length; i++) to[ids[i]] = from[i];
    }

    private static void place(float[] from, float[] to, int[] ids) {
        for (int i = 0; i < ids.length; i++) to[ids[i]] = from[i];
    }

    /**
     * Writes the table on a background thread, to a temporary file that is then moved over the
     * old one.
     */
    static void saveAsync(@Nullable String key, BlockLooks looks, int size) {
        // Names, counts and ids are taken on the calling thread. The save thread only reads those
        // and the arrays of looks, so the arrays should stay unchanged while it runs.
        if (key == null) return;
        List<String> names = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        for (var block : BuiltInRegistries.BLOCK) {
            names.add(BuiltInRegistries.BLOCK.getKey(block).toString());
            counts.add(block.getStateDefinition().getPossibleStates().size());
        }
        int[] ids = order(null, null, size);
        if (ids == null) {
            Selvevel.LOGGER.warn("Block colors cache: the block states don't add up to the registry; not saving");
            return;
        }
        Thread t = new Thread(() -> save(key, looks, size, names, counts, ids), "Selvevel block colors cache");
        // Daemon, so a running save does not keep the game from exiting. An interrupted save
        // leaves only the .tmp file, and the old cache stays whole.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    private static void save(String key, BlockLooks looks, int size, List<String> names, List<Integer> counts, int[] ids) {
        Path path = file();
        Path tmp = path.resolveSibling(FILE + ".tmp");
        long start = System.nanoTime();
        try {
            // The reverse of ids: the position of each state in registry order.
            int[] position = new int[size];
            // Any id not reached by ids keeps -1, and a wetShape that points at it is written as
            // -1.
            Arrays.fill(position, -1);
            for (int i = 0; i < size; i++) position[ids[i]] = i;
            java.nio.file.Files.createDirectories(path.getParent());
            try (OutputStream raw = java.nio.file.Files.newOutputStream(tmp);
                 var out = new DataOutputStream(new BufferedOutputStream(new FastGzip(raw), 1 << 16))) {
                out.writeUTF(MAGIC);
                out.writeInt(FORMAT);
                // writeUTF is capped at 65535 encoded bytes. The 64-character hex key and registry
                // names stay far below that.
                out.writeUTF(key);
                out.writeInt(size);
                out.writeInt(names.size());
                for (int b = 0; b < names.size(); b++) {
                    out.writeUTF(names.get(b));
                    out.writeInt(counts.get(b));
                }
                byte[] bytes = new byte[size];
                int[] ints = new int[size];
                float[] floats = new float[size];
                writeBytes(out, gather(looks.kind, ids, bytes));
                writeBytes(out, gather(looks.tint, ids, bytes));
                writeBytes(out, gather(looks.emission, ids, bytes));
                writeInts(out, gather(looks.top, ids, ints));
                writeInts(out, gather(looks.topTinted, ids, ints));
                writeFloats(out, gather(looks.topTintWeight, ids, floats));
                writeInts(out, gather(looks.side, ids, ints));
                writeInts(out, gather(looks.sideTinted, ids, ints));
                writeFloats(out, gather(looks.sideTintWeight, ids, floats));
                writeInts(out, gather(looks.constantTint, ids, ints));
                for (int i = 0; i < size; i++) bytes[i] = (byte) (looks.spawnOn[ids[i]] ? 1 : 0);
                writeBytes(out, bytes);
                for (int i = 0; i < size; i++) bytes[i] = (byte) (looks.spawnIn[ids[i]] ? 1 : 0);
                writeBytes(out, bytes);
                writeInts(out, gather(looks.shape, ids, ints));
                for (int i = 0; i < size; i++) {
                    int fluid = looks.wetShape[ids[i]];
                    // A state id is stored as its registry-order position, because ids can differ
                    // on the next launch. load maps it back through ids.
                    ints[i] = fluid >= 0 && fluid < size ? position[fluid] : -1;
                }
                writeInts(out, ints);
                float[][] shapes = looks.shapes;
                out.writeInt(shapes.length);
                for (float[] shape : shapes) {
                    out.writeInt(shape.length);
                    writeFloats(out, shape);
                }
                out.writeInt(FORMAT);
            }
            // ATOMIC_MOVE means a reader sees either the old file or the complete new one, never a
            // partial write.
            java.nio.file.Files.move(tmp, path, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            // The inputs file is written only once the cache file is in place.
            writeInputs("block-colors.key.txt");
            Selvevel.LOGGER.info("Block colors cache: saved {} states to {} ({} KB) in {} ms",
                    size, path, java.nio.file.Files.size(path) / 1024L, (System.nanoTime() - start) / 1_000_000L);
        } catch (IOException | RuntimeException e) {
            Selvevel.LOGGER.warn("Block colors cache: can't write {} ({})", path, e.toString());
            try {
                // A failed write leaves no .tmp behind. The old cache, if any, is untouched.
                java.nio.file.Files.deleteIfExists(tmp);
            } catch (IOException ignored) {
            }
        }
    }

    /// Reorders the arrays (indexed by id) into registry order.
    private static byte[] gather(byte[] from, int[] ids, byte[] to) {
        // ids.length equals size, so to must hold at least size entries.
        for (int i = 0; i < ids.length; i++) to[i] = from[ids[i]];
        return to;
    }

    private static int[] gather(int[] from, int[] ids, int[] to) {
        for (int i = 0; i < ids.length; i++) to[i] = from[ids[i]];
        return to;
    }

    private static float[] gather(float[] from, int[] ids, float[] to) {
        for (int i = 0; i < ids.length; i++) to[i] = from[ids[i]];
        return to;
    }

    /** GZIP at the fastest deflate level. */
    private static final class FastGzip extends java.util.zip.GZIPOutputStream {
        FastGzip(OutputStream out) throws IOException {
            super(out, 1 << 16);
            // def is the deflater inherited from DeflaterOutputStream. Its level is changed before
            // anything is written.
            def.setLevel(java.util.zip.Deflater.BEST_SPEED);
        }
    }

    private static void readBytes(DataInputStream in, byte[] a, int n) throws IOException {
        in.readFully(a, 0, n);
    }

    private static void readInts(DataInputStream in, int[] a, int n) throws IOException {
        // This is big-endian, the ByteBuffer default, which matches writeInts.
        byte[] b = new byte[n * 4];
        in.readFully(b);
        java.nio.ByteBuffer.wrap(b).asIntBuffer().get(a, 0, n);
    }

    private static void readFloats(DataInputStream in, float[] a, int n) throws IOException {
        byte[] b = new byte[n * 4];
        in.readFully(b);
        java.nio.ByteBuffer.wrap(b).asFloatBuffer().get(a, 0, n);
    }

    private static void writeBytes(DataOutputStream out, byte[] a) throws IOException {
        out.write(a);
    }

    private static void writeInts(DataOutputStream out, int[] a) throws IOException {
        // This is big-endian, which matches the ByteBuffer that readInts wraps.
        var buf = java.nio.ByteBuffer.allocate(a.length * 4);
        buf.asIntBuffer().put(a);
        out.write(buf.array());
    }

    private static void writeFloats(DataOutputStream out, float[] a) throws IOException {
        var buf = java.nio.ByteBuffer.allocate(a.length * 4);
        buf.asFloatBuffer().put(a);
        out.write(buf.array());
    }
}
