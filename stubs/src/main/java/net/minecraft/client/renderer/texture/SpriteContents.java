// Stand-in for the host class net.minecraft.client.renderer.texture.SpriteContents.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.Identifier;

/** A sprite's name, size and image; the image may be taller than the sprite when it stacks frames. */
public class SpriteContents implements AutoCloseable {
    private final Identifier name;
    private final int width;
    private final int height;
    private final NativeImage originalImage;

    public SpriteContents(Identifier name, int width, int height, NativeImage originalImage) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.originalImage = originalImage;
    }

    /** A sprite the size of its image. */
    public SpriteContents(Identifier name, NativeImage image) {
        this(name, image.getWidth(), image.getHeight(), image);
    }

    public Identifier name() {
        return name;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    @Override
    public void close() {
        originalImage.close();
    }

    @Override
    public String toString() {
        return "SpriteContents[" + name + ", " + width + "x" + height + "]";
    }
}
