// Stand-in for the host class net.minecraft.world.level.chunk.storage.RegionFileVersion.
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

import org.jspecify.annotations.Nullable;

/** The compressions a region file names for each chunk, by id: 1 gzip, 2 zlib, 3 none. */
public final class RegionFileVersion {
    public static final RegionFileVersion VERSION_GZIP = new RegionFileVersion(1, "gzip", GZIPInputStream::new, GZIPOutputStream::new);
    public static final RegionFileVersion VERSION_DEFLATE = new RegionFileVersion(2, "deflate", InflaterInputStream::new, DeflaterOutputStream::new);
    public static final RegionFileVersion VERSION_NONE = new RegionFileVersion(3, "none", in -> in, out -> out);

    private final int id;
    private final String name;
    private final StreamWrapper<InputStream> input;
    private final StreamWrapper<OutputStream> output;

    private RegionFileVersion(int id, String name, StreamWrapper<InputStream> input, StreamWrapper<OutputStream> output) {
        this.id = id;
        this.name = name;
        this.input = input;
        this.output = output;
    }

    public static @Nullable RegionFileVersion fromId(int id) {
        return switch (id) {
            case 1 -> VERSION_GZIP;
            case 2 -> VERSION_DEFLATE;
            case 3 -> VERSION_NONE;
            // Any id other than 1 to 3 gives null here, while the game also knows id 4 for LZ4 and
            // 127 for a custom, named compression.
            default -> null;
        };
    }

    public int getId() {
        return id;
    }

    public InputStream wrap(InputStream in) throws IOException {
        return input.wrap(in);
    }

    public OutputStream wrap(OutputStream out) throws IOException {
        return output.wrap(out);
    }

    @Override
    public String toString() {
        return name;
    }

    @FunctionalInterface
    private interface StreamWrapper<S> {
        S wrap(S stream) throws IOException;
    }
}
