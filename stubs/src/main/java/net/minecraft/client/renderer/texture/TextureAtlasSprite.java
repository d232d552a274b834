// Stand-in for the host class net.minecraft.client.renderer.texture.TextureAtlasSprite.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** A sprite placed in an atlas. */
public class TextureAtlasSprite {
    private final Identifier atlasLocation;
    private final SpriteContents contents;

    /**
     * No position or UV bounds in the atlas are kept, unlike the game's sprite.
     */
    public TextureAtlasSprite(Identifier atlasLocation, SpriteContents contents) {
        this.atlasLocation = atlasLocation;
        this.contents = contents;
    }

    public Identifier atlasLocation() {
        return atlasLocation;
    }

    public SpriteContents contents() {
        return contents;
    }

    @Override
    public String toString() {
        return "TextureAtlasSprite[" + contents.name() + " in " + atlasLocation + "]";
    }
}
