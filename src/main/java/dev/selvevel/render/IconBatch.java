package dev.selvevel.render;

import dev.selvevel.render.gpu.MapCanvas;
import dev.selvevel.render.gpu.MapTexture;
import dev.selvevel.render.gpu.Sampling;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;

/**
 * Collects a HUD pass's icon quads and draws them grouped by texture instead of
 * one draw per quad. Icons whose bounds overlap get increasing layers, so the
 * grouped draw keeps each icon above the ones pushed before it. Items are
 * meshes, not quads, and are drawn on their own at their place in that order.
 */
public final class IconBatch {
	private GuiGraphicsExtractor guiGraphics;
	/** Whether this batch only records quad positions and draws nothing. */
	private final boolean measuring;
	/**
	 * Whether to collect quads at all. Off, every call draws directly through
	 * {@link #guiGraphics} and the buffers below never fill.
	 */
	private final boolean batched;

	// Per-quad screen positions (three floats a corner), UVs and colours, in push order.
	private float[] xyz = new float[0];
	private float[] uvs = new float[0];
	private int[] colors = new int[0];

	private int[] textureIds = new int[0]; // per quad, an index into textures
	private int[] runs = new int[0]; // per quad, the run it belongs to within its icon
	private int quads;                     // quads collected so far
	/**
	 * Index 0 means a solid fill: fill and a measuring playerFace push texture 0, and a null entry
	 * is drawn with solids. give() resets the list to this entry alone, so ids hold for one pass
	 * only.
	 */
	private final List<Object> textures = new ArrayList<>(); // index 0 is the solid
	private final Map<Object, Integer> textureIndex = new HashMap<>();

	/** The first quad of each icon; the last entry starts the icon being built. */
	private final List<Integer> iconStarts = new ArrayList<>(List.of(0));
	/**
	 * The current run within the icon. A run ends where the texture changes and
	 * around every item, so the sort cannot move quads across either.
	 */
	private int run;
	/** The texture of the previous quad in this run, -1 if there is none. */
	private int lastTexture = -1;
	private final Vector2f at = new Vector2f();
	// Sort scratch, grown to a pass's quads and kept between passes.
	private long[] order = new long[0];

	// Overlap analysis and grouping scratch, kept for the same reason.
	private float[] bounds = new float[0];
	private int[] layers = new int[0];
	private float[] groupXyz = new float[0];
	private float[] groupUvs = new float[0];
	private int[] groupColors = new int[0];
	/** A map texture and the sampling to draw it with. */
	private record SampledTexture(MapTexture texture, Sampling sampling) {
	}
	/** An item drawn later, at its place among the quads. */
	private record ItemDraw(ItemStack stack, float x, float y, float scale, int icon, int run, int quadsBefore,
							Matrix3x2f pose) {
	}

	private final List<ItemDraw> items = new ArrayList<>();
	private int itemsDrawn;

	private IconBatch(GuiGraphicsExtractor guiGraphics, boolean batched, boolean measuring) {
		this.guiGraphics = guiGraphics;
		this.batched = batched;
		this.measuring = measuring;
		textures.add(null);
	}

	/** Draw directly through {@code guiGraphics}, with none of the collecting. Not pooled. */
	public static IconBatch direct(GuiGraphicsExtractor guiGraphics) {
		return new IconBatch(guiGraphics, false, false);
	}

	// Batches are pooled between passes rather than built fresh, so their
	// arrays stay grown to what the HUD needs.
	private static final ArrayDeque<IconBatch> SPARE = new ArrayDeque<>();
	private static final ArrayDeque<IconBatch> SPARE_MEASURING = new ArrayDeque<>();

	/**
	 * Arrays holding more quads than this are dropped on hand-back when the
	 * pass that just finished used less than a quarter of them.
	 */
	private static final int KEEP_QUADS = 4096;

	/** A pooled batch that collects until {@link #draw}, which hands it back to the pool. */
	public static IconBatch batched(GuiGraphicsExtractor guiGraphics) {
		return kept(guiGraphics, false);
	}

	/** A pooled batch that records quad positions without drawing anything. */
	public static IconBatch measuring(GuiGraphicsExtractor guiGraphics) {
		return kept(guiGraphics, true);
	}

	private static IconBatch kept(GuiGraphicsExtractor guiGraphics, boolean measuring) {
		ArrayDeque<IconBatch> spare = measuring ? SPARE_MEASURING : SPARE;
		IconBatch batch = spare.poll();
		if (batch == null) {
			return new IconBatch(guiGraphics, true, measuring);
		}
		// A pooled batch keeps the collecting flag it was built with, and the pool it came from
		// fixes measuring.
		batch.guiGraphics = guiGraphics;
		return batch;
	}

	/**
	 * Reset and return this batch to its pool. {@code used} is the quad count
	 * of the pass that just finished; arrays grown far past it are dropped.
	 */
	private void give(int used) {
		clear();
		textures.clear();
		textures.add(null);
		textureIndex.clear();
		itemsDrawn = 0;
		guiGraphics = null;
		// For example, arrays sized for 8192 quads after a pass of 1000 are dropped, since 8192 >
		// 4096 and 8192 > 4000. After a pass of 3000 they are kept.
		if (colors.length > KEEP_QUADS && colors.length > used * 4) {
			xyz = new float[0];
			uvs = new float[0];
			colors = new int[0];
			textureIds = new int[0];
			runs = new int[0];
			order = new long[0];
			bounds = new float[0];
			layers = new int[0];
			groupXyz = new float[0];
			groupUvs = new float[0];
			groupColors = new int[0];
		}
		(measuring ? SPARE_MEASURING : SPARE).push(this);
	}

	public GuiGraphicsExtractor graphics() {
		return guiGraphics;
	}

	public void fill(float startX, float startY, float endX, float endY, int argb) {
		if (!batched) {
			// Corners go start-start, start-end, end-end, end-start, the order add writes them in.
			MapCanvas.of(guiGraphics).solid(new float[]{startX, startY, startX, endY, endX, endY, endX, startY}, argb);
			return;
		}
		add(0, startX, startY, endX, endY, 0, 0, 0, 0, argb);
	}

	public void blit(Identifier texture, int x, int y, int u, int v, int w, int h, int texW, int texH, int argb) {
		blit(texture, x, y, u, v, w, h, texW, texH, argb, false);
	}

	/**
	 * {@code flipH} mirrors the texture horizontally: the quad still fills the
	 * same {@code w}×{@code h} rect on screen, but samples the source rect from
	 * its right edge back to its left.
	 */
	public void blit(Identifier texture, int x, int y, int u, int v, int w, int h, int texW, int texH, int argb,
					 boolean flipH) {
		// For example u = 16, w = 8 and texW = 64 give u0 = 0.25 and u1 = 0.375, swapped when
		// flipped.
		float u0 = (float) (flipH ? u + w : u) / texW;
		float u1 = (float) (flipH ? u : u + w) / texW;
		if (!batched) {
			if (!flipH) {
				MapCanvas.of(guiGraphics).blit(texture, x, y, u, v, w, h, texW, texH, argb);
				return;
			}
			float[] xyz = new float[12];
			place(x, y, xyz, 0);
			place(x, y + h, xyz, 3);
			place(x + w, y + h, xyz, 6);
			place(x + w, y, xyz, 9);
			float v0 = (float) v / texH;
			float v1 = (float) (v + h) / texH;
			float[] uvs = {u0, v0, u0, v1, u1, v1, u1, v0};
			MapCanvas.of(guiGraphics).blits(texture, xyz, uvs, new int[]{argb}, 1);
			return;
		}
		add(textureId(texture), x, y,x + w, y + h,
				u0, (float) v / texH, u1, (float) (v + h) / texH, argb);
	}

	/**
	 * A rect of a map texture with its source UVs, drawn with the given sampling.
	 * Batched by texture and sampling together.
	 */
	public void rect(MapTexture texture, Sampling sampling, float startX, float startY, float endX, float endY,
					 float startU, float startV, float endU, float endV, int argb) {
		if (!batched) {
			MapCanvas.of(guiGraphics).rect(texture, sampling, startX, startY, endX, endY, startU, startV, endU, endV, argb);
			return;
		}
		add(textureId(new SampledTexture(texture, sampling)),
				startX, startY, endX, endY, startU, startV, endU, endV, argb);
	}

	/** Draws a player's face at once; a measuring batch records its quad instead. */
	public void playerFace(AbstractClientPlayer player, int x, int y, int size, int argb) {
		if (measuring) {
			add(0, x, y, x + size, y + size, 0, 0, 0, 0, argb);
			return;
		}
		MapCanvas.of(guiGraphics).playerFace(player, x, y, size, argb);
	}

	/** Whether every corner collected so far lies inside {@code shape}. */
	public boolean inside(Circle shape) {
		// Only corners are tested, as placed after the pose transform.
		for (int v = 0; v < quads * 4; v++) {
			if (!shape.contains(xyz[v * 3], xyz[v * 3 + 1])) {
				return false;
			}
		}
		return true;
	}

	/** Drop everything collected, without drawing anything. */
	public void clear() {
		quads = 0;
		iconStarts.clear();
		iconStarts.add(0);
		run = 0;
		lastTexture = -1;
		items.clear();
	}

	/** An item. Not batched, as it is a mesh rather than a quad; a batch draws it at its place among the quads. */
	public void item(ItemStack stack, float x, float y, float scale) {
		if (measuring) return;
		if (!batched) {
			drawItem(stack, x, y, scale);
			return;
		}
		// An item takes a run of its own. Quads before it keep run r, the item gets r + 1 and
		// quads after it start at r + 2, so sorting by run puts it between them.
		run++;
		items.add(new ItemDraw(stack, x, y, scale, iconStarts.size() - 1, run, quads,
				new Matrix3x2f(guiGraphics.pose())));
		run++;
		// No quad after an item merges with one before it.
		lastTexture = -1;
	}

	/**
	 * An item drawn at once, beneath everything the batch draws later. A
	 * measuring batch skips it.
	 */
	public void itemUnder(ItemStack stack, float x, float y, float scale) {
		if (!measuring) {
			drawItem(stack, x, y, scale);
		}
	}

	/** A collected item, drawn with the pose it was added under. */
	private void drawItem(ItemDraw item) {
		guiGraphics.pose().pushMatrix();
		guiGraphics.pose().set(item.pose());
		drawItem(item.stack(), item.x(), item.y(), item.scale());
		guiGraphics.pose().popMatrix();
	}

	private void drawItem(ItemStack stack, float x, float y, float scale) {
		GuiGraphicsExtractor guiGraphics = this.guiGraphics;
		guiGraphics.pose().pushMatrix();
		guiGraphics.pose().translate(x, y);
		guiGraphics.pose().scale(scale);
		guiGraphics.item(stack, 0, 0);
		guiGraphics.pose().popMatrix();
	}

	/** Close the icon {@link #iconStarts} is building. */
	public void endIcon() {
		// An icon with no quads adds no entry, so each icon in iconStarts holds at least one quad
		// and its bounds are finite.
		if (batched && quads > iconStarts.get(iconStarts.size() - 1)) {
			iconStarts.add(quads);
		} else if (batched && !items.isEmpty() && items.get(items.size() - 1).icon() == iconStarts.size() - 1) {
			// An icon holding only items joins the next icon, whose quads keep runs after the items.
			return;
		}
		run = 0;
		lastTexture = -1;
	}

	// Each distinct texture, by equality, gets the next index in textures.
	private int textureId(Object texture) {
		return textureIndex.computeIfAbsent(texture, key -> {
			textures.add(key);
			return textures.size() - 1;
		});
	}

	private void add(int texture, float startX, float startY, float endX,
					 float endY, float startU, float startV, float endU, float endV, int argb) {
		if (quads == colors.length) {
			// Capacity doubles from 64. Each quad takes 12 position floats, 8 UV floats, a colour,
			// a texture id and a run.
			int n = Math.max(64, quads * 2);
			xyz = Arrays.copyOf(xyz, n * 12);
			uvs = Arrays.copyOf(uvs, n * 8);
			colors = Arrays.copyOf(colors, n);
			textureIds = Arrays.copyOf(textureIds, n);
			runs = Arrays.copyOf(runs, n);
		}
		// Every texture change adds a run, and more than 255 runs in a pass turns the sort off
		// altogether.
		if (lastTexture >= 0 && texture != lastTexture) run++;
		lastTexture = texture;
		int q = quads++;
		colors[q] = argb;
		textureIds[q] = texture;
		runs[q] = run;
		corner(q, 0, startX, startY, startU, startV);
		corner(q, 1, startX, endY, startU, endV);
		corner(q, 2, endX, endY, endU, endV);
		corner(q, 3, endX, startY, endU, startV);
	}

	private void corner(int q, int i, float x, float y, float u, float v) {
		// Only x and y are written, and the third float of each corner is left as it was.
		place(x, y, xyz, (q * 4 + i) * 3);
		int t = (q * 4 + i) * 2;
		uvs[t] = u;
		uvs[t + 1] = v;
	}

	/** Write a point, transformed by the current pose, into {@code xyz} at {@code at}. */
	private void place(float x, float y, float[] xyz, int at) {
		Vector2f placed = guiGraphics.pose().transformPosition(x, y, this.at);
		xyz[at] = placed.x;
		xyz[at + 1] = placed.y;
	}

	public void draw() {
		// Taken before give(), whose clear() resets quads.
		int used = quads;
		drawCollected();
		if (batched) give(used);
	}

	private void drawCollected() {
		endIcon();
		int icons = iconStarts.size() - 1;
		// A measuring batch never records items, so there are none to draw.
		if (measuring) return; // a measuring batch draws nothing
		if (!batched || icons == 0) {
			for (ItemDraw item : items) drawItem(item);
			items.clear();
			return;
		}

		int[] layers = layers(icons);
		int maxLayer = Arrays.stream(layers, 0, icons).max().orElse(0);
		int maxRun = Arrays.stream(runs, 0, quads).max().orElse(0);
		// The packed key holds the layer in 15 bits, the run in 8, the texture
		// in 16 and the quad in 24; if any does not fit, quads keep push order.
		boolean sorted = maxLayer <= 0x7FFF && maxRun <= 0xFF && textures.size() <= 65536
				&& quads <= 16777216;

		// Sort by layer, then run, then texture, then push order, so each group
		// of equal keys above the quad index shares one texture.
		int quads = this.quads;
		// Scratch is sized to the buffers' capacity rather than this pass's count, so it regrows
		// only when they do.
		if (order.length < quads) order = new long[colors.length];
		long[] order = this.order;
		for (int icon = 0; icon < icons; icon++) {
			for (int q = iconStarts.get(icon); q < iconStarts.get(icon + 1); q++) {
				// The layer sits at bit 48 in 15 bits, so bit 63 stays clear and the signed sort
				// orders by layer first. For example layer 2, run 3, texture 5 and quad 9 give 2
				// << 48 | 3 << 40 | 5 << 24 | 9.
				order[q] = sorted
						? (long) layers[icon] << 48 | (long) runs[q] << 40 | (long) textureIds[q] << 24 | q
						: q;
			}
		}
		// Quad indices make every key distinct, so no two keys tie.
		if (sorted) Arrays.sort(order, 0, quads);

		// Items are keyed by their layer and run when sorted, else by the quads
		// pushed before them, and drawn between the groups at that place.
		long[] itemKeys = new long[items.size()];
		Integer[] itemOrder = new Integer[items.size()];
		for (int i = 0; i < itemKeys.length; i++) {
			ItemDraw item = items.get(i);
			itemKeys[i] = sorted
					? (long) (item.icon() < icons ? layers[item.icon()] : maxLayer + 1) << 8 | item.run()
					: item.quadsBefore();
			itemOrder[i] = i;
		}
		// Sorting boxed indices is stable, so items with equal keys keep push order.
		Arrays.sort(itemOrder, (a, b) -> Long.compare(itemKeys[a], itemKeys[b]));
		int nextItem = 0;

		MapCanvas canvas = MapCanvas.of(guiGraphics);
		// A group can span every quad in the buffer.
		if (groupColors.length < quads) {
			groupXyz = new float[colors.length * 12];
			groupUvs = new float[colors.length * 8];
			groupColors = new int[colors.length];
		}
		float[] groupXyz = this.groupXyz;
		float[] groupUvs = this.groupUvs;
		int[] groupColors = this.groupColors;
		for (int start = 0; start < quads; ) {
			// Shifted down by 40, a sorted key is layer << 8 | run, the same layout as an item's
			// key, so an item goes in before the first group of a later layer or run. Unsorted, it
			// is the quad index, compared with the quads pushed before each item.
			long place = sorted ? order[start] >>> 40 : order[start];
			// Items that belong before this group.
			while (nextItem < itemOrder.length &&
					(sorted ? itemKeys[itemOrder[nextItem]] < place : itemKeys[itemOrder[nextItem]] <= place)) {
				ItemDraw item = items.get(itemOrder[nextItem++]);
				drawItem(item);
			}
			// Unsorted, a group also ends where the next item goes.
			long stop = !sorted && nextItem < itemOrder.length ? itemKeys[itemOrder[nextItem]] : Long.MAX_VALUE;
			// Sorted, a group is the quads whose layer, run and texture all match, the key above
			// bit 24. Unsorted, it is a stretch of same-texture quads in push order, cut before
			// the next item's place.
			int textureId = textureIds[quad(order[start], sorted)];
			int count = 0;
			for (int i = start; i < quads && (sorted
					? order[i] >>> 24 == order[start] >>> 24
					: textureIds[(int) order[i]] == textureId && order[i] < stop); i++) {
				int q = quad(order[i], sorted);
				System.arraycopy(xyz, q * 12, groupXyz, count * 12, 12);
				System.arraycopy(uvs, q * 8, groupUvs, count * 8, 8);
				groupColors[count++] = colors[q];
			}
			Object texture = textures.get(textureId);
			if (texture == null) {
				canvas.solids(groupXyz, groupColors, count);
			} else if (texture instanceof Identifier identifier) {
				canvas.blits(identifier, groupXyz, groupUvs, groupColors, count);
			} else {
				SampledTexture sampled = (SampledTexture) texture;
				canvas.rects(sampled.texture(), sampled.sampling(), groupXyz, groupUvs, groupColors, count);
			}
			start += count;
		}
		// Items after every group.
		while (nextItem < itemOrder.length) {
			ItemDraw item = items.get(itemOrder[nextItem++]);
			drawItem(item);
		}
		items.clear();
	}

	/** The quad index in a key: its low 24 bits when sorted, else the whole key. */
	private static int quad(long key, boolean sorted) { return sorted ? (int) (key & 0xFF_FFFF) : (int) key; }

	/**
	 * Each icon's layer: one above the highest layer already placed in any grid
	 * cell its bounding box covers, so an icon overlapping earlier ones sorts
	 * after them. Overlap is measured on grid cells over the bounding boxes,
	 * which is conservative.
	 */
	private int[] layers(int icons) {
		if (layers.length < icons) {
			bounds = new float[icons * 8];
			// Both get room for twice this pass's icons, and only the layers length decides
			// regrowth.
			layers = new int[icons * 2];
		}
		float[] bounds = this.bounds;
		float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
		for (int icon = 0; icon < icons; icon++) {
			float startX = Float.MAX_VALUE, startY = Float.MAX_VALUE, endX = -Float.MAX_VALUE, endY = -Float.MAX_VALUE;
			for (int v = iconStarts.get(icon) * 4; v < iconStarts.get(icon + 1) * 4; v++) {
				startX = Math.min(startX, xyz[v * 3]);
				endX = Math.max(endX, xyz[v * 3]);
				startY = Math.min(startY, xyz[v * 3 + 1]);
				endY = Math.max(endY, xyz[v * 3 + 1]);
			}
			bounds[icon * 4] = startX;
			bounds[icon * 4 + 1] = startY;
			bounds[icon * 4 + 2] = endX;
			bounds[icon * 4 + 3] = endY;
			left = Math.min(left, startX);
			top = Math.min(top, startY);
			right = Math.max(right, endX);
			bottom = Math.max(bottom, endY);
		}
		// A grid over the icons' combined bounds: cells at least 2 wide, and
		// about 65536 of them at most.
		float cell = Math.max(2f, (float) Math.sqrt((right - left) * (bottom - top) / 65536f));
		int columns = (int) ((right - left) / cell) + 1;
		int rows = (int) ((bottom - top) / cell) + 1;
		if (grid.length < columns * rows) grid = new int[columns * rows];
		else Arrays.fill(grid, 0, columns * rows, 0);
		// An icon over cells holding 3 gets layer 3 and marks them 4. An icon over untouched cells
		// gets layer 0.
		int[] above = grid; // the layer above the icons so far in each cell; 0 = none yet
		int[] layers = this.layers;
		for (int icon = 0; icon < icons; icon++) {
			// Cells are counted from the same left and top as the grid, and every icon lies within
			// the combined bounds, so indices stay inside columns and rows.
			int c0 = (int) ((bounds[icon * 4] - left) / cell), c1 = (int) ((bounds[icon * 4 + 2] - left) / cell);
			int r0 = (int) ((bounds[icon * 4 + 1] - top) / cell), r1 = (int) ((bounds[icon * 4 + 3] - top) / cell);
			int layer = 0;
			for (int r = r0; r <= r1; r++) {
				for (int c = c0; c <= c1; c++) {
					layer = Math.max(layer, above[r * columns + c]);
				}
			}
			layers[icon] = layer;
			for (int r = r0; r <= r1; r++) {
				Arrays.fill(above, r * columns + c0, r * columns + c1 + 1, layer + 1);
			}
		}
		return layers;
	}

	/**
	 * Static, so every batch shares one grid. It only grows, and each pass zeroes just the cells
	 * it uses.
	 */
	private static int[] grid = new int[0];
}
