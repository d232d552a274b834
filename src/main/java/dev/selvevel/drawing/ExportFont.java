package dev.selvevel.drawing;

import dev.selvevel.Selvevel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The default font, for the exporters.
 *
 * <p>This reads the game's default font the way the game reads it, following references and
 * provider filters, so the text in an export is drawn from the same glyphs. The glyphs are kept as
 * alpha; the colour goes on at the draw.
 *
 * <p>{@code bitmap} sheets and {@code unihex} files are decoded, {@code space} providers give
 * advances, and other provider types are skipped.
 */
final class ExportFont {

	/**
	 * alpha holds width * height bytes, row by row. size is game pixels per texel, top is the
	 * offset from the line's top, and advance and shadow are in game pixels.
	 */
	private record Glyph(byte[] alpha, int width, int height, float size, float top, float advance, float shadow) {
	}

	/** A box, for a character nothing carries, the way the game draws a missing glyph. */
	private static final Glyph MISSING = missing();

	private final Map<Integer, Glyph> glyphs = new HashMap<>();
	private final Map<Integer, Float> spaces = new HashMap<>();

	/** What we might draw, and so what is worth reading - the unihex rows most of all. */
	private final Set<Integer> wanted;
	private final Set<String> options;

	private ExportFont(Set<Integer> wanted, Set<String> options) {
		this.wanted = wanted;
		this.options = options;
	}

	/** The default font under the given font options, read for the characters of {@code texts}. */
	static ExportFont load(net.minecraft.server.packs.resources.ResourceManager manager, List<String> texts, Set<String> options) {
		var wanted = new HashSet<Integer>();
		// The shaped text as well, for the presentation forms shaping turns letters into.
		for (var text : texts) {
			text.codePoints().forEach(wanted::add);
			// draw() shapes its text before drawing, and unihex glyphs are decoded only for wanted
			// characters, so the shaped code points must be wanted as well.
			ExportFont.shaped(text).codePoints().forEach(wanted::add);
		}
		var font = new ExportFont(wanted, options);
		font.read(manager, net.minecraft.resources.Identifier.withDefaultNamespace("default"), new HashSet<>());
		return font;
	}

	/** Whether a provider's {@code filter} lets it through, as the game reads it. */
	private boolean passes(com.google.gson.JsonObject provider) {
		if (!provider.has("filter")) return true;
		for (var entry : provider.getAsJsonObject("filter").entrySet()) {
			// An option missing from the set counts as false, so a filter of {"x": false} passes
			// when x is not set. Every key must match.
			if (this.options.contains(entry.getKey()) != entry.getValue().getAsBoolean()) return false;
		}
		return true;
	}

	private boolean has(int c) {
		return this.glyphs.containsKey(c) || this.spaces.containsKey(c);
	}

	/** The font at {@code id} and the fonts it references, each read once. */
	private void read(net.minecraft.server.packs.resources.ResourceManager manager, net.minecraft.resources.Identifier id, Set<net.minecraft.resources.Identifier> seen) {
		// Guards against reference cycles. A font referenced twice is read only at its first
		// reference.
		if (!seen.add(id)) return;
		var file = net.minecraft.resources.Identifier.fromNamespaceAndPath(id.getNamespace(), "font/" + id.getPath() + ".json");
		var stack = manager.getResourceStack(file);
		// The top pack is the last in the stack, and it is read first.
		for (int i = stack.size() - 1; i >= 0; i--) {
			try (var in = stack.get(i).open()) {
				var json = com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(in,
						java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
				for (var element : json.getAsJsonArray("providers")) {
					provider(manager, element, seen);
				}
			} catch (java.io.IOException | RuntimeException e) {
				Selvevel.LOGGER.warn("Couldn't read font {} for an export", file, e);
			}
		}
	}

	private void provider(net.minecraft.server.packs.resources.ResourceManager manager, com.google.gson.JsonElement element, Set<net.minecraft.resources.Identifier> seen) {
		try {
			var provider = element.getAsJsonObject();
			if (!passes(provider)) return;
			switch (provider.get("type").getAsString()) {
				case "reference" -> {
					var ref = net.minecraft.resources.Identifier.tryParse(provider.get("id").getAsString());
					if (ref != null) read(manager, ref, seen);
				}
				// Space is just the width of a character, so it draws nothing.
				case "space" -> {
					var advances = new HashMap<Integer, Float>();
					for (var advance : provider.getAsJsonObject("advances").entrySet()) {
						// Only the key's first code point is used. A longer key counts as that one
						// character.
						advances.put(advance.getKey().codePointAt(0), advance.getValue().getAsFloat());
					}
					advances.forEach((c, amount) -> {
						// A character read before keeps what it has.
						if (!has(c)) this.spaces.put(c, amount);
					});
				}
				case "bitmap" -> bitmap(manager, provider);
				case "unihex" -> unihex(manager, provider);
				// Other provider types are skipped.
				default -> {
				}
			}
		} catch (java.io.IOException | RuntimeException e) {
			Selvevel.LOGGER.warn("Couldn't read a font provider for an export", e);
		}
	}

	/**
	 * A {@code bitmap} provider's sheet, cell by cell, at the height the game scales it to. The cells
	 * are the sheet's, so its aspect is read off its size rather than assumed, and the glyphs are
	 * alpha, drawn in the colour that is asked for.
	 */
	private void bitmap(net.minecraft.server.packs.resources.ResourceManager manager, com.google.gson.JsonObject provider) throws java.io.IOException {
		var sheet = net.minecraft.resources.Identifier.tryParse(provider.get("file").getAsString());
		if (sheet == null) return;
		// scale = height / cellH. For example, a 128 by 128 sheet with 16 rows of 16 characters
		// has 8 by 8 cells, so scale is 1, and a height of 16 makes it 2.
		int height = provider.has("height") ? provider.get("height").getAsInt() : 8;
		int ascent = provider.get("ascent").getAsInt();
		var rows = provider.getAsJsonArray("chars");
		var resource = manager.getResource(net.minecraft.resources.Identifier.fromNamespaceAndPath(sheet.getNamespace(), "textures/" + sheet.getPath()));
		if (resource.isEmpty() || rows.isEmpty()) return;
		// Glyphs go here and are merged only at the end, so a sheet that throws partway through
		// adds nothing.
		var read = new HashMap<Integer, Glyph>();
		try (var in = resource.get().open(); var image = com.mojang.blaze3d.platform.NativeImage.read(in)) {
			var first = rows.get(0).getAsString();
			int columns = first.codePointCount(0, first.length());
			if (columns == 0) return;
			// The column count comes from the first row only. Integer division drops any pixels
			// past the last whole cell.
			int cellW = image.getWidth() / columns, cellH = image.getHeight() / rows.size();
			float scale = (float) height / cellH;
			for (int row = 0; row < rows.size(); row++) {
				// Code points, so characters past the BMP keep their column.
				int[] points = rows.get(row).getAsString().codePoints().toArray();
				for (int col = 0; col < points.length; col++) {
					int c = points[col];
					// A NUL marks an empty cell.
					if (c == 0 || has(c) || read.containsKey(c)) continue;
					var alpha = new byte[cellW * cellH];
					int width = 0;
					for (int y = 0; y < cellH; y++) {
						for (int x = 0; x < cellW; x++) {
							int a = alpha(image, col * cellW + x, row * cellH + y);
							alpha[y * cellW + x] = (byte) a;
							if (a != 0) width = Math.max(width, x + 1);
						}
					}
					// An ascent of 7 puts the cell at the line's top. The advance is the inked
					// width scaled and rounded half up, plus one pixel of gap: 5 inked columns at
					// scale 1 give 6, and a blank cell gives 1.
					read.put(c, new Glyph(alpha, cellW, cellH, scale, 7 - ascent,
							(int) (0.5 + width * scale) + 1, 1));
				}
			}
		}
		this.glyphs.putAll(read);
	}

	/**
	 * The unihex sheets: zipped {@code .hex} files, a line per character, 16 rows tall. Only the
	 * characters still wanted and not yet loaded are kept.
	 */
	private void unihex(net.minecraft.server.packs.resources.ResourceManager manager, com.google.gson.JsonObject provider) throws java.io.IOException {
		var missing = new HashSet<Integer>();
		// Worked out once per provider, so characters an earlier provider gave are never decoded
		// here.
		for (var c : this.wanted) if (!has(c)) missing.add(c);
		var sheet = net.minecraft.resources.Identifier.tryParse(provider.get("hex_file").getAsString());
		var resource = sheet == null ? java.util.Optional.<net.minecraft.server.packs.resources.Resource>empty() : manager.getResource(sheet);
		// With nothing missing, the zip is never opened.
		if (missing.isEmpty() || resource.isEmpty()) return;
		// Widths the provider sets over the ones read off the glyphs.
		var sizes = new HashMap<Integer, int[]>();
		if (provider.has("size_overrides")) {
			for (var element : provider.getAsJsonArray("size_overrides")) {
				var range = element.getAsJsonObject();
				// Both ends are the first code point of their string, and the range is inclusive.
				// putIfAbsent lets the first range that covers a character win.
				int from = range.get("from").getAsString().codePointAt(0), to = range.get("to").getAsString().codePointAt(0);
				for (int c : missing) {
					if (c >= from && c <= to) sizes.putIfAbsent(c, new int[]{range.get("left").getAsInt(), range.get("right").getAsInt()});
				}
			}
		}
		var found = new HashMap<Integer, String>();
		// Read a line at a time, keeping only the rows asked for.
		try (var in = resource.get().open(); var zip = new java.util.zip.ZipInputStream(in)) {
			java.util.zip.ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				if (!entry.getName().endsWith(".hex")) continue;
				// The reader is left open, because closing it would close the zip stream and end
				// the walk over its entries.
				var lines = new java.io.BufferedReader(new java.io.InputStreamReader(zip, java.nio.charset.StandardCharsets.US_ASCII));
				String line;
				while ((line = lines.readLine()) != null) {
					// The code point in hex, a colon, then the rows.
					int colon = line.indexOf(':');
					// Only 4 to 6 hex digits before the colon are taken. Lines without a colon are
					// skipped.
					if (colon < 4 || colon > 6) continue;
					// A prefix that is not hex throws, and provider() then drops the whole unihex
					// provider, since glyphs are built only after the walk.
					int c = Integer.parseInt(line.substring(0, colon), 16);
					// A later line for the same character replaces an earlier one.
					if (missing.contains(c)) found.put(c, line.substring(colon + 1).trim());
				}
			}
		}
		for (var glyph : found.entrySet()) hexGlyph(glyph.getKey(), glyph.getValue(), sizes.get(glyph.getKey()));
	}

	/** One unihex glyph, trimmed to its inked columns unless its size is overridden. */
	private void hexGlyph(int c, String digits, int[] size) {
		// 16 rows of 2 to 8 hex digits each: the digits per row set the width.
		int perRow = digits.length() / 16;
		if (perRow < 2 || perRow > 8 || digits.length() % 16 != 0) return;
		int bits = perRow * 4;
		var rows = new int[16];
		int mask = 0;
		for (int y = 0; y < 16; y++) {
			// Shifted to the top, so column 0 is the most significant bit throughout.
			rows[y] = (int) (Long.parseLong(digits.substring(y * perRow, (y + 1) * perRow), 16) << (32 - bits));
			mask |= rows[y];
		}
		int left, right;
		if (size != null) {
			left = size[0];
			right = size[1];
		} else if (mask == 0) {
			// An empty glyph keeps its full width.
			left = 0;
			right = bits;
		} else {
			// For example, a mask of 0x0F000000 gives left 4, right 7, width 4.
			left = Integer.numberOfLeadingZeros(mask);
			right = 32 - Integer.numberOfTrailingZeros(mask) - 1;
		}
		int width = right - left + 1;
		// An override with right below left yields no glyph.
		if (width <= 0) return;
		var alpha = new byte[width * 16];
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < width; x++) {
				// Columns an override reaches outside the 32 bits stay blank.
				int bit = 31 - (left + x);
				if (bit >= 0 && bit < 32 && (rows[y] >> bit & 1) != 0) alpha[y * width + x] = (byte) 0xff;
			}
		}
		// Half a game pixel a texel, so the 16 rows stand 8 tall, with a half-pixel shadow.
		this.glyphs.put(c, new Glyph(alpha, width, 16, 0.5f, 0, width / 2 + 1, 0.5f));
	}

	/** The game's missing glyph: a five wide, eight tall box. */
	private static Glyph missing() {
		var alpha = new byte[5 * 8];
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 5; x++) {
				if (x == 0 || x == 4 || y == 0 || y == 7) alpha[y * 5 + x] = (byte) 0xff;
			}
		}
		return new Glyph(alpha, 5, 8, 1, 0, 6, 1);
	}

	private static int alpha(com.mojang.blaze3d.platform.NativeImage image, int x, int y) {
		// Alpha is the top byte; the unsigned shift keeps it positive.
		return image.getPixel(x, y) >>> 24;
	}

	private Glyph glyph(int c) {
		var glyph = this.glyphs.get(c);
		return glyph != null ? glyph : MISSING;
	}

	/**
	 * The text as the game would draw it: shaped and reordered when the game's language reads right
	 * to left, and as it is otherwise.
	 */
	static String shaped(String text) {
		// draw() calls this too, so load() and draw() always see the same code points.
		if (!net.minecraft.locale.Language.getInstance().isDefaultRightToLeft()) return text;
		try {
			// The bitmap fonts do no shaping of their own, so the letters take their presentation
			// forms here.
			var shaped = new com.ibm.icu.text.ArabicShaping(com.ibm.icu.text.ArabicShaping.LETTERS_SHAPE).shape(text);
			var bidi = new com.ibm.icu.text.Bidi(shaped, com.ibm.icu.text.Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT);
			bidi.setReorderingMode(com.ibm.icu.text.Bidi.REORDER_DEFAULT);
			return bidi.writeReordered(com.ibm.icu.text.Bidi.DO_MIRRORING);
		} catch (com.ibm.icu.text.ArabicShapingException e) {
			return text;
		}
	}

	/** The advance of a string, in game pixels. */
	float width(String text) {
		float width = 0;
		for (int c : text.codePoints().toArray()) {
			var space = this.spaces.get(c);
			// A space advance wins over any glyph for the same character.
			width += space != null ? space : glyph(c).advance();
		}
		return width;
	}

	/** The horizontal extent of a string, origin at its pen, in game pixels. */
	float[] span(String text) {
		float pen = 0, left = 0, right = 0;
		for (int c : text.codePoints().toArray()) {
			var space = this.spaces.get(c);
			if (space != null) {
				pen += space;
			} else {
				var glyph = glyph(c);
				// The shadow is part of the glyph's reach.
				left = Math.min(left, pen);
				right = Math.max(right, pen + glyph.width() * glyph.size() + glyph.shadow());
				pen += glyph.advance();
			}
			left = Math.min(left, pen);
			right = Math.max(right, pen);
		}
		return new float[]{left, right};
	}

	/** The vertical extent of a string, in game pixels from the top of its line. */
	float[] extent(String text) {
		// The default is the cell, so a blank does not pinch a line shut.
		float top = 0, bottom = 8;
		for (int c : text.codePoints().toArray()) {
			if (this.spaces.containsKey(c)) continue;
			var glyph = glyph(c);
			top = Math.min(top, glyph.top());
			bottom = Math.max(bottom, glyph.top() + glyph.height() * glyph.size() + glyph.shadow());
		}
		return new float[]{top, bottom};
	}

	/**
	 * Draws {@code text} into an ARGB framebuffer with its pen at {@code x}, {@code y}, at
	 * {@code scale} output pixels a game pixel. The shadow pass goes first, so the text lies over it.
	 */
	void draw(int[] pixels, int stride, int rows, String text, float x, float y, int scale, int rgb) {
		// Shaped and reordered before drawing.
		text = ExportFont.shaped(text);
		// A quarter of each channel. The mask clears each byte's low two bits so they cannot shift
		// into the channel below: 0xffffff becomes 0x3f3f3f.
		drawPass(pixels, stride, rows, text, x, y, scale, (rgb & 0xfcfcfc) >> 2, true);
		drawPass(pixels, stride, rows, text, x, y, scale, rgb, false);
	}

	private void drawPass(int[] pixels, int stride, int rows, String text, float x, float y, int scale, int rgb, boolean shadow) {
		float pen = x;
		for (int c : text.codePoints().toArray()) {
			var space = this.spaces.get(c);
			if (space != null) {
				pen += space * scale;
				continue;
			}
			var glyph = glyph(c);
			float offset = shadow ? glyph.shadow() * scale : 0;
			float texel = glyph.size() * scale;
			// The shadow moves both right and down by the same offset.
			int x0 = Math.round(pen + offset), y0 = Math.round(y + glyph.top() * scale + offset);
			int w = Math.round(glyph.width() * texel), h = Math.round(glyph.height() * texel);
			for (int py = 0; py < h; py++) {
				int oy = y0 + py;
				if (oy < 0 || oy >= rows) continue;
				// Nearest texel, clamped because rounding h and w can overshoot the glyph by a row
				// or column.
				int ty = Math.min(glyph.height() - 1, (int) (py / texel));
				for (int px = 0; px < w; px++) {
					int ox = x0 + px;
					int a = glyph.alpha()[ty * glyph.width() + Math.min(glyph.width() - 1, (int) (px / texel))] & 0xff;
					// Columns are clipped per pixel, and rows were clipped above.
					if (a != 0 && ox >= 0 && ox < stride) pixels[oy * stride + ox] = over(pixels[oy * stride + ox], a << 24 | rgb);
				}
			}
			pen += glyph.advance() * scale;
		}
	}

	/** Blends the ARGB pixel {@code argb} over {@code below}. */
	static int over(int below, int argb) {
		int a = argb >>> 24;
		// Opaque ink replaces the pixel outright.
		if (a == 0xff) return argb;
		int ba = below >>> 24;
		// For example, alpha 128 over an opaque pixel gives 128 + 255 * 127 / 255 = 255.
		int outA = a + ba * (255 - a) / 255;
		if (outA == 0) return 0;
		// Each channel is weighted by its alpha and divided by the output alpha, so the result is
		// not premultiplied.
		int r = ((argb >> 16 & 0xff) * a + (below >> 16 & 0xff) * ba * (255 - a) / 255) / outA;
		int g = ((argb >> 8 & 0xff) * a + (below >> 8 & 0xff) * ba * (255 - a) / 255) / outA;
		int b = ((argb & 0xff) * a + (below & 0xff) * ba * (255 - a) / 255) / outA;
		return outA << 24 | r << 16 | g << 8 | b;
	}
}
