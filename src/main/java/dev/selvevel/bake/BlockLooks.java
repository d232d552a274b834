package dev.selvevel.bake;

import com.mojang.blaze3d.platform.NativeImage;

import dev.selvevel.Selvevel;
import dev.selvevel.data.Copycats;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.jspecify.annotations.Nullable;

/**
 * What each block state looks like to the map, worked out from its model's textures and tints: the
 * table is laid out from the registry, and each state's colours are worked out when the map first
 * meets it.
 */
public final class BlockLooks extends Looks {
	/** Guards the making of looks and the shared biome resolvers. */
	private static final Object MAKING = new Object();

	/** Guards reading sprite images against their being closed. */
	private static final Object IMAGES = new Object();

	/**
	 * Volatile because get, bakeId and isStale read it without a lock.
	 */
	private static volatile BlockLooks current;

	/**
	 * How many times the map's looks have been laid out.
	 */
	private static int builds;

	/**
	 * The model set the current table was built from.
	 */
	private static Object builtFrom;

	private final BlockStateModelSet models;
	private final BlockColors colors;
	/**
	 * The block atlas, if found; used to find the reloaded sprite for one whose image has been freed.
	 */
	private final @Nullable TextureAtlas atlas;
	/**
	 * Each sprite's average, read once.
	 */
	private final Map<TextureAtlasSprite, float[]> spriteCache = new IdentityHashMap<>();
	/**
	 * Fixed seed, reset before every model, so models with random parts give the same look
	 * whatever order states are made in.
	 */
	private final RandomSource random = RandomSource.create(42);
	private final TintProbe probe = new TintProbe();
	/**
	 * Each fluid's look, worked out once.
	 */
	private final Map<Fluid, FluidLook> fluidLooks = new IdentityHashMap<>();
	private final List<BlockStateModelPart> parts = new ArrayList<>();
	private boolean warnedModel;
	private boolean withModels;
	/**
	 * Volatile because isStale reads it without the making lock.
	 */
	private volatile boolean provisional;

	private int made;
	private long makingNanos;

	/**
	 * Null when the field can't be reached; every sprite then averages to magenta.
	 */
	private static final Field ORIGINAL_IMAGE;
	private static boolean warnedFreed;

	static {
		Field f;
		try {
			f = SpriteContents.class.getDeclaredField("originalImage");
			f.setAccessible(true);
		} catch (ReflectiveOperationException e) {
			f = null;
		}
		ORIGINAL_IMAGE = f;
	}

	private BlockLooks(int registrySize, int size, BlockStateModelSet models, BlockColors colors,
			@Nullable TextureAtlas atlas) {
		super(registrySize, size);
		this.models = models;
		this.colors = colors;
		this.atlas = atlas;
	}

	/**
	 * The current block looks, or null if none has been built.
	 */
	public static BlockLooks get() {
		return current;
	}

	/**
	 * The bake id of a state in the current table.
	 */
	public static int bakeId(BlockState state) {
		return bakeId(state, current);
	}

	/**
	 * How many times the map's looks have been laid out.
	 */
	public static int builds() {
		return builds;
	}

	/**
	 * Drops the current table.
	 */
	public static void invalidate() {
		current = null;
	}

	/**
	 * Whether the current table holds looks made during a reload, or was built from a model set that is
	 * no longer the game's.
	 */
	public static boolean isStale() {
		BlockLooks looks = current;
		if (looks == null) {
			return false;
		}
		if (looks.provisional) {
			return true;
		}
		return builtFrom != Minecraft.getInstance().getModelManager().getBlockStateModelSet();
	}

	/**
	 * Lays out a new table and makes it current, logging what the last one worked out.
	 */
	public static BlockLooks build() {
		long start = System.nanoTime();
		BlockLooks last = current;
		if (last != null) {
			Selvevel.LOGGER.info("The last block color table worked out {}", last.madeSoFar());
		}
		BlockLooks looks = detached();
		current = looks;
		builds++;
		builtFrom = looks.models;
		Selvevel.LOGGER.info(
				"Block color table for {} states set up in {} ms; each state's colors are worked out when the map first meets it",
				looks.registrySize,
				(System.nanoTime() - start) / 1_000_000L);
		return looks;
	}

	/**
	 * A new table that is not made current.
	 */
	public static BlockLooks detached() {
		Minecraft mc = Minecraft.getInstance();
		BlockStateModelSet models = mc.getModelManager().getBlockStateModelSet();
		int size = Block.BLOCK_STATE_REGISTRY.size();
		// the atlas is found through the stone block's particle sprite
		TextureAtlas atlas = null;
		try {
			TextureAtlasSprite stone = particle(models.get(Blocks.STONE.defaultBlockState()));
			atlas = stone != null && mc.getTextureManager().getTexture(stone.atlasLocation()) instanceof TextureAtlas found
					? found
					: null;
		} catch (RuntimeException | Error ignored) {
		}
		BlockLooks looks = new BlockLooks(size,
				Copycats.INSTALLED ? size + 16384 : size, models, mc.getBlockColors(), atlas);
		// Reset for each new table, so each table warns about freed textures at most once.
		warnedFreed = false;
		// the resolvers are shared, so they are replaced while no look is being made
		synchronized (MAKING) {
			looks.probe.reset();
			// water takes whatever resolver its tint source asks for, or the game's water resolver
			BiomeTints.setGame(
					BiomeColors.GRASS_COLOR_RESOLVER,
					BiomeColors.FOLIAGE_COLOR_RESOLVER,
					BiomeColors.DRY_FOLIAGE_COLOR_RESOLVER,
					waterResolver(looks.probe));
		}
		// Air is made straight away rather than on first meeting.
		looks.ensure(VoxelReader.AIR_ID);
		return looks;
	}

	/**
	 * How many looks this table has worked out so far, and the time they took.
	 */
	public String madeSoFar() {
		synchronized (MAKING) {
			return (made == 1 ? "1 look" : made + " looks") + " in " + makingNanos / 1_000_000L + " ms";
		}
	}

	/**
	 * Works out the look of one state, once.
	 */
	@Override
	protected void make(int id) {
		synchronized (MAKING) {
			// -1 means not made yet. Checking under the lock means a state is made only once even
			// when two threads ask for it.
			if (kind[id] != -1) {
				return;
			}
			if (Block.BLOCK_STATE_REGISTRY.size() != registrySize) {
				// The kind stays -1, so the state is not marked as made.
				return; // the registry has changed size since the table was laid out
			}
			long start = System.nanoTime();
			var state = (BlockState) Block.BLOCK_STATE_REGISTRY.byId(id);
			// while a reload's overlay is up the models may be out of date, so only flat colours are used
			boolean reloading = Minecraft.getInstance().gui.overlay() != null;
			withModels = !reloading;
			byte kind = state == null ? (byte) 0 : work(id, state);
			// This flag is never cleared, so isStale keeps reporting true until a new table is
			// built.
			if (reloading) {
				provisional = true;
			}
			// published last, so a reader that sees the kind also sees the colours
			KINDS.setRelease(this.kind, id, kind);
			made++;
			makingNanos += System.nanoTime() - start;
		}
	}

	/**
	 * The state's colours from its model, or its flat colours when models aren't used.
	 */
	@Override
	protected byte colours(int id, BlockState state, byte kind) {
		if (!withModels) {
			return flatColours(id, state, kind);
		}
		kind = modelColours(id, state, kind);
		if (kind == 0) {
			return 0;
		}
		// kind 2 takes its fluid's still texture and tint, where the fluid has one
		else if (kind == 2) {
			// The default fluid state is used, so every level of a fluid shares one look, cached
			// by fluid type.
			var fluid = state.getFluidState().getType().defaultFluidState();
			FluidLook look = fluidLooks.computeIfAbsent(fluid.getType(), type -> fluidLook(fluid));
			// -1 means the fluid has no readable still texture; the model's colours are then kept.
			if (look.color() >= 0) {
				top[id] = look.color();
				topTinted[id] = look.color();
				topTintWeight[id] = 1f;
				side[id] = look.color();
				sideTinted[id] = look.color();
				sideTintWeight[id] = 1f;
				tint[id] = look.tint().kind();
				constantTint[id] = look.tint().constant();
			}
		}
		return kind;
	}

	private byte modelColours(int id, BlockState state, byte kind) {
		BlockStateModel model = models.get(state);
		// top and side faces are gathered separately
		FaceColor topFace = new FaceColor();
		FaceColor sideFace = new FaceColor();
		try {
			parts.clear();
			// Cleared and reseeded per model, because the list and random source are reused from
			// one state to the next.
			random.setSeed(42);
			model.collectParts(random, parts);
			for (BlockStateModelPart part : parts) {
				accumulate(topFace, part.getQuads(Direction.UP));
				// sideFace gathers across parts, so once any part has given south faces, later
				// parts' north faces are skipped.
				accumulate(sideFace, part.getQuads(Direction.SOUTH));
				if (sideFace.isEmpty()) {
					accumulate(sideFace, part.getQuads(Direction.NORTH));
				}
				// quads with no cull face
				List<BakedQuad> loose = part.getQuads(null);
				if (!loose.isEmpty()) {
					accumulateLoose(topFace, sideFace, loose);
				}
			}
		} catch (RuntimeException | Error e) {
			// a model that fails gives no faces; the fallbacks below take over
			topFace = new FaceColor();
			sideFace = new FaceColor();
			if (!warnedModel) {
				warnedModel = true;
				Selvevel.LOGGER.warn(
						"The model of {} failed when asked for its faces ({}); such blocks take their particle texture or map colour",
						state,
						e.toString());
			}
		}
		if (topFace.isEmpty() && sideFace.isEmpty()) {
			TextureAtlasSprite particle = particle(model);
			if (particle != null && !isMissing(particle)) {
				float[] avg = spriteAverage(particle);
				// -1 means untinted.
				topFace.add(avg, -1);
				sideFace.add(avg, -1);
			}
		}
		if (topFace.isEmpty() && sideFace.isEmpty()) {
			return flatColours(id, state, kind);
		}
		// a face missing on one side takes the other's colours
		if (topFace.isEmpty()) {
			topFace = sideFace;
		}
		if (sideFace.isEmpty()) {
			sideFace = topFace;
		}
		setColours(id, topFace, sideFace);
		// a kind-1 block other than leaves whose top covers little of the cube becomes kind 4
		if (kind == 1 && !state.is(BlockTags.LEAVES) && topFace.coverage() < 0.55f) {
			kind = 4;
		}
		// the top face's tint index wins, else the side's
		int tintIndex = topFace.tintIndex() >= 0 ? topFace.tintIndex() : sideFace.tintIndex();
		if (tintIndex >= 0) {
			Tint tint = blockTint(colors, state, tintIndex, probe);
			this.tint[id] = tint.kind();
			constantTint[id] = tint.constant();
		}
		return kind;
	}

	/**
	 * The model's particle sprite, or null if it can't be had.
	 */
	private static @Nullable TextureAtlasSprite particle(BlockStateModel model) {
		try {
			return model.particleMaterial().sprite();
		} catch (RuntimeException | Error ignored) {
			return null;
		}
	}

	/**
	 * A tint source's answer: the kind of biome tint it asked for, or a constant colour.
	 */
	private record Tint(byte kind, int constant) {
		static final Tint NONE = new Tint((byte) 0, -1);

		/**
		 * Asks a tint source for its colour in the world through the probe. If the probe saw a biome tint,
		 * that kind is kept; otherwise the colour out of the world is used when the source asked for a biome
		 * or gave no colour. White counts as no tint.
		 */
		static Tint ask(TintProbe probe, IntSupplier inWorld, IntSupplier outOfWorld) {
			// Reset first, so the kind and biome request it reports belong to this source alone.
			probe.reset();
			int color;
			try {
				color = inWorld.getAsInt();
			} catch (RuntimeException | Error e) {
				// A failure gives -1, which sends the source to its out-of-world colour below.
				color = -1;
			}
			byte kind = probe.kind();
			if (kind != 0) {
				return new Tint(kind, -1);
			}
			if (probe.askedForBiome() || color == -1) {
				try {
					color = outOfWorld.getAsInt();
				} catch (RuntimeException | Error e) {
					return NONE;
				}
			}
			// Only the low 24 bits are kept; 0xFF48B518 gives the constant 0x48B518, and 0xFFFFFF
			// gives no tint.
			return (color & 0xFFFFFF) == 0xFFFFFF ? NONE : new Tint((byte) 0, color & 0xFFFFFF);
		}
	}

	/**
	 * Sprite contents that know whether their image has been closed.
	 */
	public interface ClosingTexture {
		void selvevel$markClosed();

		boolean selvevel$closed();
	}

	/**
	 * The tint of a state's faces with the given tint index.
	 */
	private static Tint blockTint(BlockColors colors, BlockState state, int index, TintProbe probe) {
		BlockTintSource source = colors.getTintSource(state, index);
		if (source == null) {
			return Tint.NONE;
		}
		return Tint.ask(
				probe,
				() -> source.colorInWorld(state, probe, BlockPos.ZERO),
				() -> source.color(state));
	}

	/**
	 * The resolver water's tint source asks for, or the game's water resolver.
	 */
	private static ColorResolver waterResolver(TintProbe probe) {
		probe.reset();
		// The tint result is discarded; only the resolver the probe saw requested is wanted.
		fluidTint(Fluids.WATER.defaultFluidState(), probe);
		ColorResolver asked = probe.asked();
		return asked != null ? asked : BiomeColors.WATER_COLOR_RESOLVER;
	}

	private static Tint fluidTint(FluidState fluid, TintProbe probe) {
		try {
			BlockTintSource source = Minecraft.getInstance().getModelManager().getFluidStateModelSet().get(fluid)
					.tintSource();
			var block = fluid.createLegacyBlock();
			return source == null
					? Tint.NONE
					: Tint.ask(
							probe,
							() -> source.colorInWorld(block, probe, BlockPos.ZERO),
							() -> source.color(block));
		} catch (RuntimeException | Error e) {
			return Tint.NONE;
		}
	}

	private record FluidLook(int color, Tint tint) {
	}

	/** A fluid's look: the average of its still texture, or -1 without one, and its tint. */
	private FluidLook fluidLook(FluidState fluid) {
		TextureAtlasSprite sprite;
		try {
			sprite = Minecraft.getInstance().getModelManager().getFluidStateModelSet().get(fluid).stillMaterial()
					.sprite();
		} catch (RuntimeException | Error e) {
			sprite = null;
		}
		if (sprite != null && isMissing(sprite)) {
			sprite = null;
		}
		float[] avg = sprite == null ? null : spriteAverage(sprite);
		// An unreadable or fully transparent texture averages to a share of 0, which also gives
		// -1.
		int color = avg == null || avg[3] <= 0f ? -1 : FaceColor.pack(avg[0], avg[1], avg[2]);
		return new FluidLook(color, fluidTint(fluid, probe));
	}

	private void accumulate(FaceColor face, List<BakedQuad> quads) {
		for (BakedQuad quad : quads) {
			TextureAtlasSprite sprite = quad.materialInfo().sprite();
			int tintIndex = quad.materialInfo().tintIndex();
			if (isMissing(sprite)) {
				continue;
			}
			face.add(spriteAverage(sprite), tintIndex);
		}
	}

	/**
	 * Quads without a cull face: those facing sideways count for both top and side, those facing up or
	 * down for the top only.
	 */
	private void accumulateLoose(FaceColor top, FaceColor side, List<BakedQuad> quads) {
		for (BakedQuad quad : quads) {
			TextureAtlasSprite sprite = quad.materialInfo().sprite();
			int tintIndex = quad.materialInfo().tintIndex();
			if (isMissing(sprite)) {
				continue;
			}
			float[] avg = spriteAverage(sprite);
			if (quad.direction() != Direction.UP && quad.direction() != Direction.DOWN) {
				top.add(avg, tintIndex);
				side.add(avg, tintIndex);
				continue;
			}
			top.add(avg, tintIndex);
		}
	}

	private static boolean isMissing(TextureAtlasSprite sprite) {
		return sprite.contents().name().equals(MissingTextureAtlasSprite.getLocation());
	}

	private float[] spriteAverage(TextureAtlasSprite s) {
		// Results are cached by sprite identity, including the all-zero result, so a freed sprite
		// is looked up only once per table.
		return spriteCache.computeIfAbsent(s, k -> {
			float[] avg = average(k);
			if (avg != null) {
				return avg;
			}
			// the image has been freed; try the sprite of the same name in the reloaded atlas
			TextureAtlasSprite current = currentSprite(k);
			avg = current == null ? null : average(current);
			if (!warnedFreed) {
				warnedFreed = true;
				Selvevel.LOGGER.warn(
						"A block model holds texture {} from before the last resource reload; {}",
						k.contents().name(),
						avg != null ? "using the reloaded texture" : "it adds no colour");
			}
			// nothing readable adds no colour
			return avg != null ? avg : new float[] {0, 0, 0, 0};
		});
	}

	/**
	 * Marks a sprite's image as closed, so it is no longer read.
	 */
	public static void closing(ClosingTexture texture) {
		// Marking under the same lock as average means an image cannot be closed between the
		// closed check and the read.
		synchronized (IMAGES) {
			texture.selvevel$markClosed();
		}
	}

	/**
	 * The sprite of the same name in the current atlas, if it is another sprite and not the missing one.
	 */
	private @Nullable TextureAtlasSprite currentSprite(TextureAtlasSprite old) {
		try {
			TextureAtlas atlas = this.atlas;
			if (atlas == null || !old.atlasLocation().equals(atlas.location())) {
				// Other atlases are looked up only on the game thread; elsewhere the freed sprite
				// just adds no colour.
				if (!Minecraft.getInstance().isSameThread()) {
					return null;
				}
				atlas = Minecraft.getInstance().getTextureManager().getTexture(old.atlasLocation())
						instanceof TextureAtlas found ? found : null;
				if (atlas == null) {
					return null;
				}
			}
			TextureAtlasSprite sprite = atlas.getSprite(old.contents().name());
			// The same sprite coming back means its image is still the freed one.
			return sprite != old && !sprite.contents().name().equals(MissingTextureAtlasSprite.getLocation())
					? sprite
					: null;
		} catch (RuntimeException | Error ignored) {
			return null;
		}
	}

	/**
	 * A sprite's average colour, or null if its image has been closed or freed.
	 */
	private static float @Nullable [] average(TextureAtlasSprite s) {
		synchronized (IMAGES) {
			SpriteContents contents = s.contents();
			if (contents instanceof ClosingTexture closing && closing.selvevel$closed()) {
				return null;
			}
			return average(contents);
		}
	}

	/**
	 * The alpha-weighted average colour of the pixels that are not mostly transparent, with the share of
	 * such pixels as the fourth value.
	 */
	private static float @Nullable [] average(SpriteContents contents) {
		NativeImage image;
		try {
			image = ORIGINAL_IMAGE == null ? null : (NativeImage) ORIGINAL_IMAGE.get(contents);
		} catch (IllegalAccessException ignored) {
			image = null;
		}
		if (image == null) {
			// an image that can't be read shows as magenta
			return new float[] {1, 0, 1, 1};
		}
		// The image can be larger than the sprite's own size, as with stacked animation frames;
		// only the sprite's area is read.
		int w = Math.min(contents.width(), image.getWidth());
		int h = Math.min(contents.height(), image.getHeight());
		double r = 0, g = 0, b = 0, weight = 0;
		int visible = 0;
		try {
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					int argb = image.getPixel(x, y);
					int a = argb >>> 24;
					// 26 out of 255 is about 10% opacity.
					if (a < 26) {
						continue; // mostly transparent pixels are outline fringe, not material
					}
					// Each pixel counts by its opacity. A red of 200 at alpha 255 and a red of 100
					// at alpha 128 average to (200 + 100 × 0.502) / 1.502 ≈ 167, stored as 0.65.
					double wa = a / 255.0;
					r += (argb >> 16 & 0xFF) * wa;
					g += (argb >> 8 & 0xFF) * wa;
					b += (argb & 0xFF) * wa;
					weight += wa;
					visible++;
				}
			}
		} catch (IllegalStateException freed) {
			// the image was freed while being read
			return null;
		}
		// No visible pixels, including a zero width or height; returning here also keeps the
		// division below from dividing by zero.
		if (weight == 0) {
			return new float[] {0, 0, 0, 0};
		}
		return new float[] {
				(float) (r / weight / 255),
				(float) (g / weight / 255),
				(float) (b / weight / 255),
				(float) visible / (w * h)
		};
	}
}
