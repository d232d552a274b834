// Stand-in for the host class net.minecraft.client.gui.Font.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Measures text with one plain width for every character; formatting codes (a section sign and its letter) take none. */
public class Font {
    /**
     * Every character counts six pixels here and styles are ignored, unlike Minecraft, where each
     * glyph has its own advance and bold text adds a pixel per character, so widths, wraps and cut
     * points differ from the game's.
     */
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) {
                i++;
                continue;
            }
            width += CHAR_WIDTH;
        }
        return width;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(plain(text));
    }

    /** The longest start of the text no wider than the width. */
    public String plainSubstrByWidth(String text, int width) {
        int end = 0;
        while (end < text.length()) {
            int next = text.offsetByCodePoints(end, 1);
            if (width(text.substring(0, next)) > width) break;
            end = next;
        }
        return text.substring(0, end);
    }

    /** Wraps the text into lines no wider than the width, breaking after spaces where it can; styles are kept. */
    public List<FormattedCharSequence> split(FormattedText text, int width) {
        List<Style> styles = new ArrayList<>();
        StringBuilder chars = new StringBuilder();
        text.visit((style, part) -> {
            part.codePoints().forEach(c -> {
                styles.add(style);
                chars.appendCodePoint(c);
            });
            return Optional.empty();
        }, Style.EMPTY);
        int[] points = chars.codePoints().toArray();
        int perLine = Math.max(1, width / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        while (start < points.length) {
            int end = start;
            int lastSpace = -1;
            while (end < points.length && points[end] != '\n' && end - start < perLine) {
                if (points[end] == ' ') lastSpace = end;
                end++;
            }
            int next = end;
            if (end < points.length && (points[end] == '\n' || points[end] == ' ')) {
                next = end + 1;
            } else if (end < points.length && lastSpace > start) {
                end = lastSpace;
                next = lastSpace + 1;
            }
            lines.add(line(points, styles, start, end));
            start = next;
        }
        if (lines.isEmpty()) lines.add(FormattedCharSequence.EMPTY);
        return lines;
    }

    public int wordWrapHeight(FormattedText text, int width) {
        return split(text, width).size() * lineHeight;
    }

    private static FormattedCharSequence line(int[] points, List<Style> styles, int start, int end) {
        return sink -> {
            for (int i = start; i < end; i++) {
                if (!sink.accept(i - start, styles.get(i), points[i])) return false;
            }
            return true;
        };
    }

    /** The characters of a sequence as a string. */
    public static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }
}
