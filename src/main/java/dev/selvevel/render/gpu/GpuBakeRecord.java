package dev.selvevel.render.gpu;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.selvevel.Selvevel;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/**
 * What {@link GpuBakeCheck} remembers across games, in selvevel/gpu-bake.json in the game directory:
 * the devices GPU baking turned off on, and the mark of a process starting its first GPU bakes.
 */
final class GpuBakeRecord {
    /**
     * Pretty printing keeps the file readable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Why GPU baking turned off, per device.
     */
    Map<String, Entry> off = new LinkedHashMap<>();
    /** The device a process is starting GPU bakes on, until it clears the mark. */
    @Nullable String starting;
    /** The process that wrote the mark. */
    long startingProcess;
    /** The mod version of the process that wrote the mark. */
    @Nullable String startingMod;

    static final class Entry {
        GpuBakeCheck.Off result;
        /** The mod version the verdict was reached on. */
        String mod;
        /** How many times in a row the same verdict was reached on that version. */
        int times;

        Entry(GpuBakeCheck.Off result, String mod, int times) {
            this.result = result;
            this.mod = mod;
            this.times = times;
        }
    }

    /**
     * The stored verdict for this device and mod version, or null when it should be checked.
     */
    GpuBakeCheck.@Nullable Off result(String device, String mod) {
        Entry entry = off.get(device);
        // Verdicts are per mod version; after an update every device is checked again.
        if (entry == null || !mod.equals(entry.mod)) return null;
        // A single mismatch isn't enough to keep baking off.
        if (entry.result == GpuBakeCheck.Off.NO_MATCH && entry.times == 1) return null;
        // TOO_SLOW and CRASHED keep baking off from their first time; NO_MATCH only from times 2
        // on.
        return entry.result;
    }

    /**
     * Records a verdict for the device, counting repeats of the same one on the same mod version.
     */
    void turnedOff(String device, GpuBakeCheck.Off result, String mod) {
        Entry earned = off.get(device);
        // A different result or mod version starts the count over at 1. For example, NO_MATCH
        // twice on one version gives times 2.
        int times = earned != null && earned.result == result && mod.equals(earned.mod) ? earned.times + 1 : 1;
        off.put(device, new Entry(result, mod, times));
    }

    /**
     * Reads the record; a missing or unreadable file gives an empty one.
     */
    static GpuBakeRecord load() {
        Path path = file();
        if (Files.isRegularFile(path)) {
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                var record = GSON.fromJson(reader, GpuBakeRecord.class);
                if (record != null) {
                    // A missing or null map, or entries without a result, are normalised so
                    // result() never meets a null.
                    record.off = record.off == null ? new LinkedHashMap<>() : record.off;
                    record.off.values().removeIf(entry -> entry == null || entry.result == null);
                    return record;
                }
            } catch (Exception e) {
                // Malformed JSON lands here too; the next save() replaces the file.
                Selvevel.LOGGER.error("Couldn't read {}; every graphics card gets checked again", path, e);
            }
        }
        return new GpuBakeRecord();
    }

    /**
     * Writes the record through a temporary file and an atomic move.
     */
    void save() {
        Path path = file();
        try {
            Files.createDirectories(path.getParent());
            // The process id keeps games running at once from sharing a temporary file.
            Path piece = path.resolveSibling("gpu-bake." + ProcessHandle.current().pid() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(piece, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
            // ATOMIC_MOVE means a reader never sees half a file. Where the filesystem can't move
            // atomically, the move throws and the save is only logged.
            Files.move(piece, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            Selvevel.LOGGER.error("Couldn't save {}", path, e);
        }
    }

    private static Path file() {
        // Looked up from the game directory on every call.
        return Minecraft.getInstance().gameDirectory.toPath().resolve("selvevel").resolve("gpu-bake.json");
    }
}
