// Stand-in for the host class net.minecraft.util.FormattedCharSequence.
package net.minecraft.util;

import java.util.List;

import net.minecraft.network.chat.Style;

/** Styled text in display order, fed to a sink one code point at a time. */
@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            for (int i = 0; i < text.length(); ) {
                // A lone surrogate goes to the sink as is; Minecraft's forward sends U+FFFD
                // instead.
                int c = text.codePointAt(i);
                if (!sink.accept(i, style, c)) return false;
                i += Character.charCount(c);
            }
            return true;
        };
    }

    static FormattedCharSequence composite(FormattedCharSequence first, FormattedCharSequence second) {
        return sink -> first.accept(sink) && second.accept(sink);
    }

    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        return sink -> {
            for (FormattedCharSequence part : parts) if (!part.accept(sink)) return false;
            return true;
        };
    }
}
