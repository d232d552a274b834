// Stand-in for the host class net.minecraft.client.renderer.texture.TextureAtlas.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Sprites by name; a name it does not hold gives its missing sprite. No GPU texture is stitched. */
public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");

    private final Identifier location;
    private final Map<Identifier, TextureAtlasSprite> sprites = new LinkedHashMap<>();
    private final TextureAtlasSprite missing;

    public TextureAtlas(Identifier location) {
        this.location = location;
        this.missing = new TextureAtlasSprite(location, MissingTextureAtlasSprite.create());
        sprites.put(MissingTextureAtlasSprite.getLocation(), missing);
    }

    public Identifier location() {
        return location;
    }

    /** Adds a sprite, replacing and closing one of the same name. */
    public synchronized TextureAtlasSprite add(SpriteContents contents) {
        TextureAtlasSprite sprite = new TextureAtlasSprite(location, contents);
        TextureAtlasSprite old = sprites.put(contents.name(), sprite);
        if (old != null && old != missing) {
            old.contents().close();
        }
        return sprite;
    }

    public synchronized TextureAtlasSprite getSprite(Identifier name) {
        return sprites.getOrDefault(name, missing);
    }

    public synchronized Map<Identifier, TextureAtlasSprite> sprites() {
        return Map.copyOf(sprites);
    }

    @Override
    public synchronized void close() {
        sprites.values().forEach(sprite -> sprite.contents().close());
        sprites.clear();
        super.close();
    }
}
