// Stand-in for the host class net.minecraft.client.renderer.texture.MissingTextureAtlasSprite.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.Identifier;

/** The sprite that stands for missing art: a blank 16 x 16 image. */
public final class MissingTextureAtlasSprite {
    private static final Identifier LOCATION = Identifier.withDefaultNamespace("missingno");

    private MissingTextureAtlasSprite() {
    }

    public static Identifier getLocation() {
        return LOCATION;
    }

    public static SpriteContents create() {
        return new SpriteContents(LOCATION, new NativeImage(16, 16, true));
    }
}
