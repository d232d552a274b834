// Stand-in for the host class net.minecraft.client.resources.model.Material.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** A texture reference resolved to its sprite. */
public record Material(TextureAtlasSprite sprite) {
}
