// Stand-in for the host class net.minecraft.client.resources.model.geometry.BakedQuad.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/** One face of a block model: the way it faces, and its sprite and tint index (-1 for untinted). */
public record BakedQuad(Direction direction, MaterialInfo materialInfo) {

    public record MaterialInfo(TextureAtlasSprite sprite, int tintIndex) {
    }
}
