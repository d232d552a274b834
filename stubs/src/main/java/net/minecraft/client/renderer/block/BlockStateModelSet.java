// Stand-in for the host class net.minecraft.client.renderer.block.BlockStateModelSet.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The model of each block state. Unless one was put in, a state's model is a full cube with one
 * 16 x 16 sprite of one plain colour, the block's map colour; a block with a tint source gets a grey
 * sprite as bright as the colour's brightest channel and tint index 0, so the tint gives its colour. A state with no map
 * colour has no faces.
 */
public class BlockStateModelSet {
    private final TextureAtlas atlas;
    private final BlockColors colors;
    private final Map<BlockState, BlockStateModel> models = new HashMap<>();

    public BlockStateModelSet(TextureAtlas atlas, BlockColors colors) {
        this.atlas = atlas;
        this.colors = colors;
    }

    public synchronized BlockStateModel get(BlockState state) {
        return models.computeIfAbsent(state, this::plain);
    }

    public synchronized void put(BlockState state, BlockStateModel model) {
        models.put(state, model);
    }

    private BlockStateModel plain(BlockState state) {
        int color = state.getMapColor(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).col;
        Identifier key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (color == 0 || key == null) {
            TextureAtlasSprite missing = atlas.getSprite(MissingTextureAtlasSprite.getLocation());
            return new BlockStateModel(List.of(), new Material(missing));
        }
        boolean tinted = colors.getTintSource(state, 0) != null;
        TextureAtlasSprite sprite = plainSprite(atlas, key.withPrefix("block/"), tinted ? grey(color) : color);
        Map<Direction, List<BakedQuad>> faces = new EnumMap<>(Direction.class);
        for (Direction direction : Direction.values()) {
            faces.put(direction, List.of(new BakedQuad(direction, new BakedQuad.MaterialInfo(sprite, tinted ? 0 : -1))));
        }
        return new BlockStateModel(List.of(new BlockStateModelPart(faces, List.of())), new Material(sprite));
    }

    /** The atlas's sprite of that name, made as one opaque colour if the atlas does not hold it yet. */
    static TextureAtlasSprite plainSprite(TextureAtlas atlas, Identifier name, int rgb) {
        synchronized (atlas) {
            TextureAtlasSprite sprite = atlas.getSprite(name);
            if (!sprite.contents().name().equals(name)) {
                NativeImage image = new NativeImage(16, 16, false);
                image.fillRect(0, 0, 16, 16, 0xFF000000 | rgb);
                sprite = atlas.add(new SpriteContents(name, image));
            }
            return sprite;
        }
    }

    private static int grey(int rgb) {
        int level = Math.max(rgb >> 16 & 0xFF, Math.max(rgb >> 8 & 0xFF, rgb & 0xFF));
        return level << 16 | level << 8 | level;
    }
}
