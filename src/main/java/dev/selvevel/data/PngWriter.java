package dev.selvevel.data;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes an RGBA PNG one row at a time, without ImageIO, so the whole image never has to be held in
 * memory: the compressed data goes out in IDAT chunks as it fills.
 */
public final class PngWriter implements AutoCloseable {

    private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A};
    /** The most compressed data held before it is written out as one IDAT chunk. */
    private static final int CHUNK = 256 * 1024;

    private final DataOutputStream out;
    private final IdatStream idat = new IdatStream();
    private final Deflater deflater = new Deflater(6);
    private final DeflaterOutputStream deflate;
    private final int width;
    private final int height;

    private byte[] previous;
    private byte[] current;
    private final byte[][] filtered = new byte[5][];
    private int rows;

    public PngWriter(final OutputStream file, final int width, final int height) throws IOException {
        // A PNG can't have a zero or negative edge.
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Empty image: " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.out = new DataOutputStream(new BufferedOutputStream(file, 64 * 1024));

        this.out.write(SIGNATURE);
        var header = new ByteArrayOutputStream();
        var h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.writeByte(8); // one byte to a channel
        h.writeByte(6); // colour type: RGBA
        h.writeByte(0); // compression: deflate
        h.writeByte(0); // filter method: adaptive
        h.writeByte(0); // no interlacing
        // IHDR has to come right after the signature and before any other chunk.
        chunk("IHDR", header.toByteArray(), header.size());

        // Compressed rows go into idat, which cuts them into IDAT chunks.
        this.deflate = new DeflaterOutputStream(this.idat, this.deflater, 64 * 1024);
        // Four bytes per pixel. previous starts zeroed, which is what PNG filters take as the row
        // above the first.
        this.previous = new byte[width * 4];
        this.current = new byte[width * 4];
        for (int i = 0; i < this.filtered.length; i++) this.filtered[i] = new byte[width * 4];
    }

    /** A tEXt chunk in Latin-1; it has to come before the first row. */
    public void text(final String key, final String value) throws IOException {
        // Chunks written here go straight out while IDAT data may already have been flushed, so a
        // later tEXt could land between IDAT chunks.
        if (this.rows > 0) throw new IllegalStateException("Text goes before the pixels");
        byte[] k = key.getBytes(StandardCharsets.ISO_8859_1);
        byte[] v = value.getBytes(StandardCharsets.ISO_8859_1);
        // The new array is zeroed, which leaves the zero byte that separates key from value.
        var data = new byte[k.length + 1 + v.length];
        System.arraycopy(k, 0, data, 0, k.length);
        System.arraycopy(v, 0, data, k.length + 1, v.length);
        chunk("tEXt", data, data.length);
    }

    /** Writes the next row: {@code width} ABGR pixels of {@code abgr} from {@code offset}. */
    public void row(final int[] abgr, final int offset) throws IOException {
        if (this.rows >= this.height) throw new IllegalStateException("Image is already full");
        byte[] row = this.current;

        for (int x = 0; x < this.width; x++) {
            int pixel = abgr[offset + x];
            int i = x * 4;
            // The ABGR int has red in its low byte, so bytes go out as R, G, B, A.
            row[i] = (byte) pixel;
            row[i + 1] = (byte) (pixel >> 8);
            row[i + 2] = (byte) (pixel >> 16);
            row[i + 3] = (byte) (pixel >>> 24);
        }

        int best = filter();
        // Each row starts with its filter type byte.
        this.deflate.write(best);
        this.deflate.write(this.filtered[best]);

        // the two row buffers swap, so this row becomes the one above the next without a copy
        byte[] finished = this.current;
        this.current = this.previous;
        this.previous = finished;
        this.rows++;
    }

    /**
     * Runs every filter over the current row and picks the one whose output has the smallest sum of
     * absolute signed bytes.
     */
    private int filter() {
        byte[] row = this.current;
        byte[] up = this.previous;
        long[] scores = new long[5];

        for (int i = 0; i < row.length; i++) {
            int x = row[i] & 0xFF;
            // Left, above and above-left count as zero off the left edge and, via previous, above
            // the first row.
            int a = i >= 4 ? row[i - 4] & 0xFF : 0; // left
            int b = up[i] & 0xFF; // above
            int c = i >= 4 ? up[i - 4] & 0xFF : 0; // above left

            var none = (byte) x;
            var sub = (byte) (x - a);
            var upF = (byte) (x - b);
            var avg = (byte) (x - ((a + b) >> 1));
            var paeth = (byte) (x - paeth(a, b, c));

            this.filtered[0][i] = none;
            this.filtered[1][i] = sub;
            this.filtered[2][i] = upF;
            this.filtered[3][i] = avg;
            this.filtered[4][i] = paeth;

            // Bytes are scored as signed, so 255 scores 1: values near zero either way count as
            // small.
            scores[0] += Math.abs(none);
            scores[1] += Math.abs(sub);
            scores[2] += Math.abs(upF);
            scores[3] += Math.abs(avg);
            scores[4] += Math.abs(paeth);
        }

        int best = 0;
        // On equal scores, the lower-numbered filter wins.
        for (int f = 1; f < 5; f++) if (scores[f] < scores[best]) best = f;
        return best;
    }

    private static int paeth(final int a, final int b, final int c) {
        int p = a + b - c;
        int pa = Math.abs(p - a);
        int pb = Math.abs(p - b);
        int pc = Math.abs(p - c);
        // Ties go to a, then b, then c.
        if (pa <= pb && pa <= pc) return a;
        return pb <= pc ? b : c;
    }

    @Override
    public void close() throws IOException {
        try {
            // A short image still ends the deflater and closes the stream in finally, then reports
            // the shortfall.
            if (this.rows != this.height) throw new IOException("Image ended after " + this.rows
                    + " of " + this.height + " rows");
            // Pushes the remaining compressed data into idat before its last chunk is written.
            this.deflate.finish();
            this.idat.flushChunk();
            chunk("IEND", new byte[0], 0);
            this.out.flush();
        } finally {
            // The deflater was passed in, so closing the deflate stream would not end it; this
            // frees its native memory.
            this.deflater.end();
            this.out.close();
        }
    }

    /** A chunk: its length, its type, its data and the CRC of the type and data. */
    private void chunk(final String type, final byte[] data, final int length) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        var crc = new CRC32();
        crc.update(name);
        crc.update(data, 0, length);

        this.out.writeInt(length);
        this.out.write(name);
        this.out.write(data, 0, length);
        // The CRC covers the type and data but not the length.
        this.out.writeInt((int) crc.getValue());
    }

    /** The compressed stream, cut into IDAT chunks of {@code CHUNK} bytes as it fills. */
    private final class IdatStream extends OutputStream {

        private final byte[] buffer = new byte[CHUNK];
        private int used;

        @Override
        public void write(final int b) throws IOException {
            // The buffer is flushed only when full, so every IDAT but the last holds exactly CHUNK
            // bytes.
            if (this.used == this.buffer.length) flushChunk();
            this.buffer[this.used++] = (byte) b;
        }

        @Override
        public void write(final byte[] b, int off, int len) throws IOException {
            while (len > 0) {
                if (this.used == this.buffer.length) flushChunk();
                int n = Math.min(len, this.buffer.length - this.used);
                System.arraycopy(b, off, this.buffer, this.used, n);
                this.used += n;
                off += n;
                len -= n;
            }
        }

        /** Writes what is buffered as one IDAT chunk, if anything is. */
        void flushChunk() throws IOException {
            // Never writes an empty IDAT.
            if (this.used <= 0) return;
            chunk("IDAT", this.buffer, this.used);
            this.used = 0;
        }
    }
}
