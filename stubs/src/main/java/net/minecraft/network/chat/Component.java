// Stand-in for the host class net.minecraft.network.chat.Component.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;
import net.minecraft.locale.Language;
import net.minecraft.util.FormattedCharSequence;
import org.jspecify.annotations.Nullable;

public interface Component extends FormattedText {
    Style getStyle();

    /** This component's own text, without its siblings. */
    String getOwnText();

    List<Component> getSiblings();

    MutableComponent plainCopy();

    default MutableComponent copy() {
        // Copies each sibling deeply; the game's copy puts the same sibling objects into a new
        // list.
        MutableComponent out = plainCopy().setStyle(getStyle());
        for (Component sibling : getSiblings()) out.append(sibling.copy());
        return out;
    }

    @Override
    default <T> Optional<T> visit(ContentConsumer<T> consumer) {
        String own = getOwnText();
        if (!own.isEmpty()) {
            Optional<T> found = consumer.accept(own);
            if (found.isPresent()) return found;
        }
        for (Component sibling : getSiblings()) {
            Optional<T> found = sibling.visit(consumer);
            if (found.isPresent()) return found;
        }
        return Optional.empty();
    }

    default FormattedCharSequence getVisualOrderText() {
        return Language.getInstance().getVisualOrder(this);
    }

    static MutableComponent empty() {
        return new MutableComponent("", null, null, new Object[0]);
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, null, args);
    }

    static MutableComponent translatableWithFallback(String key, @Nullable String fallback, Object... args) {
        return new MutableComponent(null, key, fallback, args);
    }
}
