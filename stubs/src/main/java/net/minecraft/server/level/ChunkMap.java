// Stand-in for the host class net.minecraft.server.level.ChunkMap.
package net.minecraft.server.level;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.RegionFileVersion;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

import org.jspecify.annotations.Nullable;

/**
 * Saves a level's chunks to its region files and reads them back. A region file {@code r.X.Z.mca}
 * holds 32×32 chunks: a header of 1024 locations (first 4096-byte sector << 8 | sector count) and
 * 1024 save times in seconds, then each chunk as its length, its compression id and its NBT.
 */
public class ChunkMap {
    private static final int SECTOR = 4096;

    private final ServerLevel level;
    private final Path regionFolder;
    private final IOWorker worker;
    /** Chunks written at least once, so a chunk that never changed is still saved the first time. */
    private final Set<Long> written = ConcurrentHashMap.newKeySet();

    public ChunkMap(ServerLevel level, Path regionFolder) {
        this.level = level;
        this.regionFolder = regionFolder;
        this.worker = new IOWorker(this::read);
    }

    /** The storage that scans saved chunks. */
    public IOWorker chunkScanner() {
        return worker;
    }

    /** The chunk's saved tag, empty when none is saved. */
    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
        try {
            return CompletableFuture.completedFuture(Optional.ofNullable(readTag(pos)));
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /**
     * A saved tag brought up to the current data version. Chunk tags here have one layout in every
     * version, so only the version stamp changes.
     */
    public CompoundTag upgradeChunkTag(CompoundTag tag) {
        CompoundTag upgraded = tag.copy();
        upgraded.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
        return upgraded;
    }

    /** Writes the loaded chunks that changed or were never written; with {@code flush}, every one. */
    public void saveAllChunks(boolean flush) {
        Map<Long, Map<Integer, byte[]>> regions = new HashMap<>();
        for (LevelChunk chunk : level.getChunkSource().loadedChunks()) {
            ChunkPos pos = chunk.getPos();
            if (!flush && !chunk.isUnsaved() && written.contains(pos.toLong())) continue;
            CompoundTag tag = SerializableChunkData.copyOf(level, chunk).write();
            regions.computeIfAbsent(ChunkPos.asLong(pos.x >> 5, pos.z >> 5), k -> new HashMap<>())
                    .put(index(pos.x, pos.z), pack(tag));
            chunk.tryMarkSaved();
            written.add(pos.toLong());
        }
        for (var region : regions.entrySet()) {
            long key = region.getKey();
            try {
                writeRegion(ChunkPos.getX(key), ChunkPos.getZ(key), region.getValue());
            } catch (IOException e) {
                throw new java.io.UncheckedIOException("Couldn't save region " + file(ChunkPos.getX(key), ChunkPos.getZ(key)), e);
            }
        }
    }

    private static int index(int chunkX, int chunkZ) {
        return (chunkZ & 31) << 5 | chunkX & 31;
    }

    private Path file(int regionX, int regionZ) {
        return regionFolder.resolve("r." + regionX + "." + regionZ + ".mca");
    }

    /** The compression id, then the tag as that compression writes it. */
    private static byte[] pack(CompoundTag tag) {
        RegionFileVersion format = RegionFileVersion.VERSION_DEFLATE;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(format.getId());
        try (DataOutputStream out = new DataOutputStream(format.wrap((OutputStream) bytes))) {
            NbtIo.write(tag, out);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /** The chunk's tag as saved, or null when its region holds none. */
    private @Nullable CompoundTag readTag(ChunkPos pos) throws IOException {
        Path file = file(pos.x >> 5, pos.z >> 5);
        byte[] blob;
        synchronized (this) {
            if (!Files.isRegularFile(file)) return null;
            blob = readChunks(Files.readAllBytes(file), null).get(index(pos.x, pos.z));
        }
        if (blob == null) return null;
        RegionFileVersion format = RegionFileVersion.fromId(blob[0] & 0xFF);
        if (format == null) throw new IOException("Unknown compression " + (blob[0] & 0xFF) + " of chunk " + pos);
        try (DataInputStream in = new DataInputStream(format.wrap((InputStream) new ByteArrayInputStream(blob, 1, blob.length - 1)))) {
            return NbtIo.read(in);
        }
    }

    /** The chunks a region file holds, each its compression id and data; fills {@code times} when given. */
    private static Map<Integer, byte[]> readChunks(byte[] file, int @Nullable [] times) throws IOException {
        Map<Integer, byte[]> chunks = new HashMap<>();
        if (file.length < 2 * SECTOR) return chunks;
        ByteBuffer buf = ByteBuffer.wrap(file);
        for (int i = 0; i < 1024; i++) {
            int location = buf.getInt(i * 4);
            if (location == 0) continue;
            int start = (location >>> 8) * SECTOR;
            if (start + 5 > file.length) throw new IOException("Chunk " + i + " lies past the end of its region file");
            int length = buf.getInt(start);
            if (length < 1 || start + 4 + length > file.length) throw new IOException("Chunk " + i + " has a bad length " + length);
            byte[] blob = new byte[length];
            System.arraycopy(file, start + 4, blob, 0, length);
            chunks.put(i, blob);
            if (times != null) times[i] = buf.getInt(SECTOR + i * 4);
        }
        return chunks;
    }

    /** Puts the chunks into their region file, keeping the others; the file is replaced whole. */
    private synchronized void writeRegion(int regionX, int regionZ, Map<Integer, byte[]> changed) throws IOException {
        Path file = file(regionX, regionZ);
        int[] times = new int[1024];
        Map<Integer, byte[]> chunks = Files.isRegularFile(file) ? readChunks(Files.readAllBytes(file), times) : new HashMap<>();
        int now = (int) (System.currentTimeMillis() / 1000L);
        for (var e : changed.entrySet()) {
            chunks.put(e.getKey(), e.getValue());
            times[e.getKey()] = now;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteBuffer header = ByteBuffer.allocate(2 * SECTOR);
        int sector = 2;
        for (int i = 0; i < 1024; i++) {
            byte[] blob = chunks.get(i);
            if (blob == null) continue;
            int sectors = (4 + blob.length + SECTOR - 1) / SECTOR;
            if (sectors > 255) throw new IOException("Chunk " + i + " needs " + sectors + " sectors, more than a region file can point at");
            header.putInt(i * 4, sector << 8 | sectors);
            header.putInt(SECTOR + i * 4, times[i]);
            body.write(ByteBuffer.allocate(4).putInt(blob.length).array());
            body.write(blob);
            body.write(new byte[sectors * SECTOR - 4 - blob.length]);
            sector += sectors;
        }
        Files.createDirectories(regionFolder);
        Path temp = regionFolder.resolve(file.getFileName() + ".tmp");
        try (OutputStream out = Files.newOutputStream(temp)) {
            out.write(header.array());
            body.writeTo(out);
        }
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
