package dev.selvevel.data;

import dev.selvevel.Selvevel;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;

/**
 * Remembers the surface biome of every 4x4 column of the chunks it is shown, by region, and keeps
 * it in compressed files in a folder.
 *
 * <p>Regions are read and written on a single background thread; their contents are changed only on
 * the client thread.
 */
public final class SeenBiomes {

    private static final int MAGIC = 0x44424D31;
    // cells along each side of a region, one a 4x4 column
    private static final int CELLS = 128;
    // how many regions are kept in memory
    private static final int KEPT = 32;
    /**
     * A single thread runs reads and writes in the order they were submitted. As a daemon thread
     * it doesn't keep the JVM running.
     */
    private static final ExecutorService DISK = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Selvevel biomes");
        thread.setDaemon(true);
        return thread;
    });

    private final Path folder;

    private static final class Region {
        // each cell's biome number: 0 for none, otherwise an index into names plus one
        final short[] cells = new short[CELLS * CELLS];
        final List<String> names = new ArrayList<>();
        final Map<String, Integer> numbers = new HashMap<>();
        boolean read;
        boolean changed;
        // a write of this region is under way
        boolean writing;

        /**
         * Numbers start at 1, and 0 means none. A name over 255 characters, or one beyond
         * Short.MAX_VALUE names, gets 0 and is not recorded.
         */
        short number(String name) {
            Integer known = numbers.get(name);
            if (known == null) {
                if (name.length() > 255 || names.size() >= Short.MAX_VALUE) return 0;
                names.add(name);
                known = names.size();
                numbers.put(name, known);
            }
            return known.shortValue();
        }
    }

    private record Saved(List<String> names, short[] cells) {}

    private final Map<Long, Region> regions = new LinkedHashMap<>(KEPT, 0.75F, true);

    public SeenBiomes(Path folder) {
        this.folder = folder;
    }

    // records the biome at the surface in the middle of each 4x4 column of the chunk
    public void record(LevelChunk chunk) {
        int chunkX = chunk.getPos().x(), chunkZ = chunk.getPos().z();
        Region region = region(chunkX >> 5, chunkZ >> 5);
        for (int z = 0; z < 4; z++) {
            for (int x = 0; x < 4; x++) {
                // The heightmap gives the y above the top block, so 1 is subtracted. Offset 2 is
                // the middle of each 4-block column.
                int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x * 4 + 2, z * 4 + 2) - 1;
                int quartX = chunkX * 4 + x, quartZ = chunkZ * 4 + z;
                String name = chunk.getNoiseBiome(quartX, y >> 2, quartZ).unwrapKey().map(key -> key.identifier().toString()).orElse(null);
                short number = name == null ? 0 : region.number(name);
                int cell = cell(quartX, quartZ);
                // A missing biome never overwrites a cell that already has one.
                if (number != 0 && region.cells[cell] != number) {
                    region.cells[cell] = number;
                    region.changed = true;
                }
            }
        }
    }

    // the biome recorded at the block's column, or null if none is known
    public @Nullable String at(int blockX, int blockZ) {
        // A region covers 512 blocks along each side. For example, block x -1 is in region -1 at
        // quart -1, cell column 127.
        Region region = region(blockX >> 9, blockZ >> 9);
        int number = region.cells[cell(blockX >> 2, blockZ >> 2)];
        // The range check keeps a stray number from indexing past names.
        return number > 0 && number <= region.names.size() ? region.names.get(number - 1) : null;
    }

    public void save() {
        regions.forEach(this::write);
    }

    // saves the changed regions and waits a while for the writes already queued to finish
    public void close() {
        save();
        try {
            // This empty task finishes only after the writes queued before it, on the single disk
            // thread. The client-thread steps that follow those writes are not waited on.
            DISK.submit(() -> {}).get(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException e) {
            Selvevel.LOGGER.warn("Couldn't finish saving the biomes in {}", this.folder, e);
        }
    }

    private static int cell(int quartX, int quartZ) {
        // Quart coordinates are masked to 0..127 and laid out by rows of z. For example, quart
        // (-1, 2) is cell 2 * 128 + 127 = 383.
        return (quartZ & (CELLS - 1)) * CELLS + (quartX & (CELLS - 1));
    }

    private Region region(int regionX, int regionZ) {
        long key = SavedChunks.regionKey(regionX, regionZ);
        Region region = regions.get(key);
        if (region != null) return region;

        Region made = new Region();
        regions.put(key, made);
        Path file = file(key);
        // The region is returned empty and filled when the read finishes on the client thread.
        // Cells recorded before then are kept.
        CompletableFuture.supplyAsync(() -> read(file), DISK).thenAcceptAsync(saved -> merge(made, saved), Minecraft.getInstance());

        // drops the least recently used regions beyond KEPT that are read and saved; the others are written out instead
        Iterator<Map.Entry<Long, Region>> eldest = regions.entrySet().iterator();
        // Regions that are unread, changed or being written are skipped, so the map can stay above
        // KEPT for a while.
        for (int over = regions.size() - KEPT; over > 0 && eldest.hasNext(); ) {
            Map.Entry<Long, Region> entry = eldest.next();
            Region old = entry.getValue();
            if (old == made) continue;
            if (!old.read || old.changed || old.writing) {
                write(entry.getKey(), old);
                continue;
            }
            eldest.remove();
            over--;
        }
        return made;
    }

    // fills the cells recorded nothing yet from the saved file, renumbering its names
    private static void merge(Region region, @Nullable Saved saved) {
        if (saved != null) {
            // This maps the file's numbers to the region's numbers; index 0 stays 0. read has
            // already clamped cells to the name count, so every index fits.
            short[] numbers = new short[saved.names().size() + 1];
            for (int i = 0; i < saved.names().size(); i++) {
                numbers[i + 1] = region.number(saved.names().get(i));
            }
            // Cells recorded in this session take priority over the file.
            for (int i = 0; i < region.cells.length; i++) if (region.cells[i] == 0) {
                region.cells[i] = numbers[saved.cells()[i]];
            }
        }
        region.read = true;
    }

    private Path file(long key) {
        // The file name carries the key's high int as x and its low int as z.
        return this.folder.resolve("b." + (int) (key >> 32) + "." + (int) key + ".bin");
    }

    private static @Nullable Saved read(Path file) {
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new InflaterInputStream(Files.newInputStream(file)))) {
            if (in.readInt() != MAGIC) {
                throw new IOException("not a biome file");
            }
            int count = in.readUnsignedShort();
            List<String> names = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                names.add(in.readUTF());
            }
            short[] cells = new short[CELLS * CELLS];
            for (int i = 0; i < cells.length; i++) {
                int number = in.readShort();
                // A number outside 0..count becomes 0 (none).
                cells[i] = number >= 0 && number <= count ? (short) number : 0;
            }
            return new Saved(names, cells);
        } catch (IOException | RuntimeException e) {
            Selvevel.LOGGER.warn("Couldn't read the biomes in {}", file, e);
            return null;
        }
    }

    private void write(long key, Region region) {
        // An unread region isn't written. Doing so would replace the file with only the cells
        // recorded so far, before they are merged.
        if (!region.changed || !region.read || region.writing) return;
        // The copy is written because the client thread keeps changing the region while the disk
        // thread writes.
        Saved copy = new Saved(List.copyOf(region.names), region.cells.clone());
        Path file = file(key);
        // changed is cleared before the write. Changes made during the write set it again and are
        // saved next time.
        region.changed = false;
        region.writing = true;
        CompletableFuture.supplyAsync(() -> write(file, copy), DISK).thenAcceptAsync(written -> {
            region.writing = false;
            // a failed write leaves the region to be written again
            region.changed |= !written;
        }, Minecraft.getInstance());
    }

    private boolean write(Path file, Saved region) {
        try {
            // The data is compressed in memory first, so a failure part way never leaves a broken
            // file in place.
            var bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(bytes))) {
                out.writeInt(MAGIC);
                out.writeShort(region.names().size());
                for (String name : region.names()) out.writeUTF(name);
                for (short number : region.cells()) out.writeShort(number);
            }
            // writes a temporary file first and moves it over the old one
            Files.createDirectories(this.folder);
            Path part = file.resolveSibling(file.getFileName() + ".part");
            Files.write(part, bytes.toByteArray());
            try {
                // The move tries to be atomic and falls back to a plain replace where the file
                // system can't do that.
                Files.move(part, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(part, file, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            Selvevel.LOGGER.warn("Couldn't save the biomes in {}", file, e);
            return false;
        }
    }
}
