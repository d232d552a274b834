// Stand-in for the host class com.mojang.blaze3d.platform.NativeImage.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/** An image of ARGB pixels in memory, read from and written to PNG; reading a closed image throws. */
public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * The clear flag is ignored, and pixels always start at zero. In Minecraft, false leaves the
     * native memory uninitialised.
     */
    public NativeImage(int width, int height, boolean clear) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Bad image size " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage read = ImageIO.read(in);
        if (read == null) {
            throw new IOException("Not a readable image");
        }
        NativeImage image = new NativeImage(read.getWidth(), read.getHeight(), false);
        read.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        return image;
    }

    public static NativeImage read(byte[] bytes) throws IOException {
        return read(new ByteArrayInputStream(bytes));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private int index(int x, int y) {
        if (pixels == null) {
            throw new IllegalStateException("Image is closed");
        }
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        }
        return y * width + x;
    }

    /** The pixel as 0xAARRGGBB. */
    public int getPixel(int x, int y) {
        return pixels[index(x, y)];
    }

    public void setPixel(int x, int y, int argb) {
        pixels[index(x, y)] = argb;
    }

    public void fillRect(int x, int y, int w, int h, int argb) {
        for (int row = y; row < y + h; row++) {
            for (int col = x; col < x + w; col++) {
                setPixel(col, row, argb);
            }
        }
    }

    /** Copies the other image's pixels over this one where both have them. */
    public void copyFrom(NativeImage other) {
        for (int y = 0; y < Math.min(height, other.height); y++) {
            for (int x = 0; x < Math.min(width, other.width); x++) {
                setPixel(x, y, other.getPixel(x, y));
            }
        }
    }

    public int[] getPixels() {
        index(0, 0);
        return pixels.clone();
    }

    public void writeToFile(Path file) throws IOException {
        try (OutputStream out = Files.newOutputStream(file)) {
            writeTo(out);
        }
    }

    public void writeTo(OutputStream out) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, getPixels(), 0, width);
        ImageIO.write(image, "png", out);
    }

    public boolean isClosed() {
        return pixels == null;
    }

    @Override
    public void close() {
        pixels = null;
    }
}
