/*
 * Saves parked craft shapes to one deflate-compressed binary file and loads them back. Saved.of
 * packs a read shape into a palette of block-state strings, run-length pairs and copycat
 * cell/material pairs. read unpacks the stream into Saved records without touching the registry,
 * and decode later turns a record back into world state ids against a level's block registry.
 * write lays out each record in the order read expects, after a magic int and a count. states
 * builds the id-to-state map that Saved.of needs for a shape.
 */
package dev.selvevel.craft;

import dev.selvevel.Selvevel;
import dev.selvevel.bake.CraftBlocks;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Parked crafts on disk, so they survive a restart.
 * <p>
 * State ids become palette indices, the palette in the registry's own string
 * form, and runs of cells become (index, length) pairs; palette entries the
 * loading game can't parse load as air.
 */
final class CraftFile {
    private static final int MAGIC = 0x44435231; // "DCR1"

    private CraftFile() {
    }

    /** A shape on disk, still packed; decoding waits until something will look at it. */
    record Saved(UUID id, double[] pose, int[] size, String[] palette, int[] runs, int[] copycats) {

        /**
         * Cells are scanned in volume order, and equal palette indices in a row fold into one
         * (index, length) pair. For example, state ids 5, 5, 5, 9, with 5 seen first, give palette
         * indices 0, 0, 0, 1 and runs [0, 3, 1, 1].
         */
        static Saved of(UUID id, double[] pose, Body.Blocks blocks, Int2ObjectMap<BlockState> states) {
            CraftBlocks b = blocks.blocks();
            // Uses the states snapshot taken when the blocks were read.
            Map<Integer, Integer> index = new HashMap<>();
            List<String> palette = new ArrayList<>();
            List<Integer> runs = new ArrayList<>();
            // last starts at -1, which no palette index equals, so the first cell always opens a
            // new run.
            int last = -1, length = 0;
            for (int i = 0; i < b.volume(); i++) {
                int p = paletteIndex(b.state(i), index, palette, states);
                if (p == last) {
                    length++;
                } else {
                    if (length > 0) {
                        runs.add(last);
                        runs.add(length);
                    }
                    last = p;
                    length = 1;
                }
            }
            // Flushes the final run, which the loop never writes because it only closes a run when
            // a different index follows.
            if (length > 0) {
                runs.add(last);
                runs.add(length);
            }
            // Copycat materials share the cell palette, so a material and a cell of the same state
            // get one entry. Pairs are (cell index, palette index), and cells with material 0 are
            // left out.
            List<Integer> copycats = new ArrayList<>();
            for (int i = 0; i < b.volume(); i++) {
                int material = b.copycat(i);
                if (material != 0) {
                    copycats.add(i);
                    copycats.add(paletteIndex(material, index, palette, states));
                }
            }
            // The pose is cloned so later in-place moves of the live craft's pose don't change the
            // saved record.
            return new Saved(id, pose.clone(), new int[]{b.sizeX, b.sizeY, b.sizeZ}, palette.toArray(String[]::new),
                runs.stream().mapToInt(Integer::intValue).toArray(),
                copycats.stream().mapToInt(Integer::intValue).toArray());
        }

        private static int paletteIndex(int state, Map<Integer, Integer> index, List<String> palette,
                                        Int2ObjectMap<BlockState> states) {
            // Each distinct world id takes the next palette slot on first sight. Air, and ids
            // absent from the states snapshot, are stored as the empty string, which decode leaves
            // as id 0.
            return index.computeIfAbsent(state, s -> {
                BlockState blockState = states.get(s);
                palette.add(blockState == null || blockState.isAir() ? "" : BlockStateParser.serialize(blockState));
                return palette.size() - 1;
            });
        }

        /** The shape back in world ids; null when the runs don't fill the shape. */
        Body.@Nullable Blocks decode(Level level) {
            Registry<Block> registry = level.registryAccess().lookupOrThrow(Registries.BLOCK);
            // Slots for empty entries keep the array default of 0.
            int[] ids = new int[palette.length];
            for (int i = 0; i < ids.length; i++) {
                if (!palette[i].isEmpty()) {
                    try {
                        ids[i] = Block.BLOCK_STATE_REGISTRY.getId(
                            BlockStateParser.parseForBlock(registry, palette[i], false).blockState());
                    } catch (Exception e) {
                        // An entry that no longer parses loads as air.
                        ids[i] = 0;
                    }
                }
            }
            int volume = size[0] * size[1] * size[2];
            int[] states = CraftBlocks.empty(size[0], size[1], size[2]);
            int at = 0;
            // Only whole pairs are read; a trailing odd entry is ignored. The bound is written as
            // length > volume - at so it cannot overflow the way at + length could.
            for (int r = 0; r + 1 < runs.length; r += 2) {
                int p = runs[r], length = runs[r + 1];
                if (p < 0 || p >= ids.length || length < 0 || length > volume - at) {
                    return null;
                }
                Arrays.fill(states, at, at + length, ids[p]);
                at += length;
            }
            // Runs that stop short of the volume also reject the whole shape, so a decoded shape
            // always has every cell set.
            if (at != volume) {
                return null;
            }
            var map = new Int2IntOpenHashMap();
            for (int c = 0; c + 1 < copycats.length; c += 2) {
                int cell = copycats[c], p = copycats[c + 1];
                // Copycat pairs that are out of range, or whose material loads as air, are dropped
                // one at a time instead of failing the decode.
                if (cell >= 0 && cell < volume && p >= 0 && p < ids.length && ids[p] != 0) {
                    map.put(cell, ids[p]);
                }
            }
            // The returned min is (0, 0, 0), since only the cells are stored.
            return new Body.Blocks(new CraftBlocks(size[0], size[1], size[2], states, map), new int[3]);
        }
    }

    /** Every state id in a shape, mapped to its block state. */
    static Int2ObjectMap<BlockState> states(CraftBlocks blocks) {
        var map = new Int2ObjectOpenHashMap<BlockState>();
        // Ids the registry gives no state for are left out of the map, so paletteIndex writes them
        // as empty strings.
        for (int id : blocks.ids()) {
            BlockState state = Block.BLOCK_STATE_REGISTRY.byId(id);
            if (state != null) {
                map.put(id, state);
            }
        }
        return map;
    }

    /** Everything the file held, shapes still packed; absent or unreadable is just nothing. */
    static List<Saved> read(Path file) {
        List<Saved> saved = new ArrayList<>();
        // A missing file, a wrong magic number and a failed read all return the list gathered so
        // far, which is empty in the first two cases.
        if (!Files.isRegularFile(file)) {
            return saved;
        }
        try (InputStream in = Files.newInputStream(file);
             DataInputStream data = new DataInputStream(new InflaterInputStream(in))) {
            if (data.readInt() != MAGIC) {
                return saved;
            }
            int count = data.readInt();
            for (int c = 0; c < count; c++) {
                UUID id = new UUID(data.readLong(), data.readLong());
                double[] pose = new double[12];
                for (int i = 0; i < 12; i++) {
                    pose[i] = data.readDouble();
                }
                int[] size = {data.readInt(), data.readInt(), data.readInt()};
                // A bad size ends the read; the crafts read before it are kept.
                if (size[0] <= 0 || size[1] <= 0 || size[2] <= 0
                    || (long) size[0] * size[1] * size[2] > Body.MAX_CELLS) {
                    throw new IOException("bad craft size");
                }
                // The size check above bounds this product by MAX_CELLS, so limit * 2 fits in an
                // int.
                int limit = size[0] * size[1] * size[2];
                // Palette, runs and copycats are each capped at twice the cell count before
                // allocating, so a corrupt length can't ask for a huge array.
                String[] palette = new String[checked(data.readInt(), limit * 2)];
                for (int i = 0; i < palette.length; i++) {
                    palette[i] = data.readUTF();
                }
                int[] runs = new int[checked(data.readInt(), limit * 2)];
                for (int i = 0; i < runs.length; i++) {
                    runs[i] = data.readInt();
                }
                int[] copycats = new int[checked(data.readInt(), limit * 2)];
                for (int i = 0; i < copycats.length; i++) {
                    copycats[i] = data.readInt();
                }
                saved.add(new Saved(id, pose, size, palette, runs, copycats));
            }
            return saved;
        } catch (IOException | RuntimeException e) {
            Selvevel.LOGGER.warn("Couldn't read the parked crafts from {}", file, e);
            return saved;
        }
    }

    /**
     * Throws rather than clamping, so a bad length ends the whole read through the catch in read.
     */
    private static int checked(int length, int most) throws IOException {
        if (length < 0 || length > most) {
            throw new IOException("bad craft array length " + length);
        }
        return length;
    }

    /** Writes them all, or removes the file when there are none left. */
    static void write(Path file, List<Saved> crafts) {
        try {
            // An empty list deletes the file, so a later read finds nothing instead of stale
            // crafts.
            if (crafts.isEmpty()) {
                Files.deleteIfExists(file);
                return;
            }
            Files.createDirectories(file.getParent());
            // Writing to a sibling temp file and then moving it over the target means the old file
            // stays whole if writing fails part way.
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            try (OutputStream out = Files.newOutputStream(temp);
                 DataOutputStream data = new DataOutputStream(new DeflaterOutputStream(out))) {
                // The field order here must match read: magic and count, then for each craft the
                // two id halves, 12 pose doubles, 3 sizes and the three length-prefixed arrays.
                data.writeInt(MAGIC);
                data.writeInt(crafts.size());
                for (Saved s : crafts) {
                    data.writeLong(s.id().getMostSignificantBits());
                    data.writeLong(s.id().getLeastSignificantBits());
                    for (double d : s.pose()) {
                        data.writeDouble(d);
                    }
                    for (int i : s.size()) {
                        data.writeInt(i);
                    }
                    data.writeInt(s.palette().length);
                    for (String name : s.palette()) {
                        data.writeUTF(name);
                    }
                    data.writeInt(s.runs().length);
                    for (int i : s.runs()) {
                        data.writeInt(i);
                    }
                    data.writeInt(s.copycats().length);
                    for (int i : s.copycats()) {
                        data.writeInt(i);
                    }
                }
            }
            // The move runs after the streams close, so the deflate data is finished before it
            // replaces the old file. A failed move is logged like any other error.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException e) {
            Selvevel.LOGGER.error("Couldn't save the parked crafts to {}", file, e);
        }
    }
}
