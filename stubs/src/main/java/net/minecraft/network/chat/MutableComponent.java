// Stand-in for the host class net.minecraft.network.chat.MutableComponent.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import org.jspecify.annotations.Nullable;

/** Literal text, or a translation key with its fallback and arguments; a style; and siblings after it. */
public class MutableComponent implements Component {
    private final @Nullable String literal;
    private final @Nullable String key;
    private final @Nullable String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(@Nullable String literal, @Nullable String key, @Nullable String fallback, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    @Override
    public String getOwnText() {
        StringBuilder out = new StringBuilder();
        for (FormattedText part : parts()) out.append(part.getString());
        return out.toString();
    }

    /** The own text in parts, in this style; a translation's component arguments keep their own styles, as the game's do. */
    @Override
    public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style style = this.style.applyTo(parent);
        for (FormattedText part : parts()) {
            Optional<T> found = part.getString().isEmpty() ? Optional.empty() : part.visit(consumer, style);
            if (found.isPresent()) return found;
        }
        for (Component sibling : siblings) {
            Optional<T> found = sibling.visit(consumer, style);
            if (found.isPresent()) return found;
        }
        return Optional.empty();
    }

    private List<FormattedText> parts() {
        if (key == null) return List.of(FormattedText.of(Objects.requireNonNullElse(literal, "")));
        return format(Language.getInstance().getOrDefault(key, fallback != null ? fallback : key));
    }

    // Fills %s, %1$s and %% from the arguments; a component argument is a part of its own.
    private List<FormattedText> format(String pattern) {
        List<FormattedText> parts = new ArrayList<>();
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                continue;
            }
            int j = i + 1;
            while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
            if (j >= pattern.length()) {
                out.append(c);
            } else if (pattern.charAt(j) == '%' && j == i + 1) {
                out.append('%');
                i = j;
            } else if (pattern.charAt(j) == 's' && j == i + 1) {
                arg(next++, out, parts);
                i = j;
            } else if (j > i + 1 && pattern.charAt(j) == '$' && j + 1 < pattern.length() && pattern.charAt(j + 1) == 's') {
                arg(Integer.parseInt(pattern.substring(i + 1, j)) - 1, out, parts);
                i = j + 1;
            } else {
                // An unsupported spec such as %d stays as text here and formatting goes on; in the
                // game it makes the whole translation show unformatted.
                out.append(c);
            }
        }
        parts.add(FormattedText.of(out.toString()));
        return parts;
    }

    private void arg(int index, StringBuilder out, List<FormattedText> parts) {
        // An index with no argument adds nothing here; in the game it makes the translation show
        // its pattern unformatted.
        if (index < 0 || index >= args.length) return;
        if (!(args[index] instanceof Component component)) {
            out.append(args[index]);
            return;
        }
        parts.add(FormattedText.of(out.toString()));
        parts.add(component);
        out.setLength(0);
    }

    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }

    @Override
    public MutableComponent plainCopy() {
        return new MutableComponent(literal, key, fallback, args);
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent withStyle(Style style) {
        this.style = style.applyTo(this.style);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        this.style = change.apply(this.style);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        this.style = this.style.applyFormats(formats);
        return this;
    }

    public MutableComponent withColor(int rgb) {
        this.style = this.style.withColor(rgb);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent other && Objects.equals(literal, other.literal)
            && Objects.equals(key, other.key) && Objects.equals(fallback, other.fallback)
            && Arrays.equals(args, other.args) && style.equals(other.style) && siblings.equals(other.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(literal, key, fallback, Arrays.hashCode(args), style, siblings);
    }

    @Override
    public String toString() {
        // Gives the plain display text; the game's toString gives a debug form with the contents,
        // style and siblings.
        return getString();
    }
}
