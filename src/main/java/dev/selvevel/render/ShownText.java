package dev.selvevel.render;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/** A word as the player reads it, with its visual order computed once and kept. */
public final class ShownText {
	// The most recently used orderings, dropped whenever the language changes because they
	// belong to the old one.

	private static final int KEPT = 256;

	/**
	 * Access order plus removeEldestEntry keeps the 256 most recently used orderings.
	 */
	private static final Map<String, FormattedCharSequence> ORDERED = new LinkedHashMap<>(KEPT, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(final Map.Entry<String, FormattedCharSequence> eldest) {
			return size() > KEPT;
		}
	};

	private static @Nullable Language language;

	private ShownText() {
	}

	/** Draws a word in its visual order, whatever script it is written in. */
	public static void draw(
			final GuiGraphicsExtractor graphics,
			final Font font,
			final String text,
			final int x,
			final int y,
			final int color,
			final boolean shadow
	) {
		graphics.text(font, ordered(text), x, y, color, shadow);
	}

	static FormattedCharSequence ordered(final String text) {
		// Read once, so the cache check and the ordering use the same language.
		final Language current = Language.getInstance();
		// A different Language instance is treated as a language change.
		if (current != language) {
			ORDERED.clear();
			language = current;
		}
		FormattedCharSequence ordered = ORDERED.get(text);
		if (ordered == null) {
			// The ordering uses the same instance that was just compared, so the cache never mixes
			// languages.
			ordered = current.getVisualOrder(FormattedText.of(text));
			ORDERED.put(text, ordered);
		}
		return ordered;
	}
}
