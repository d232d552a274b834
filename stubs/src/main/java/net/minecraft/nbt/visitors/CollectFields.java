// Stand-in for the host class net.minecraft.nbt.visitors.CollectFields.
package net.minecraft.nbt.visitors;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.nbt.Tag;

import org.jspecify.annotations.Nullable;

/** Keeps only the selected fields of a scanned tag; the result holds those found, at their paths. */
public class CollectFields implements StreamTagVisitor {
    private final List<FieldSelector> wanted;
    private @Nullable Tag result;

    public CollectFields(FieldSelector... wanted) {
        this.wanted = List.of(wanted);
    }

    @Override
    public void visitTag(Tag tag) {
        // Gets a tag already read in full; the game's visitor is fed while the stream is scanned
        // and skips unwanted fields without building them.
        if (!(tag instanceof CompoundTag root)) return;
        CompoundTag out = new CompoundTag();
        for (FieldSelector selector : wanted) {
            CompoundTag from = root, to = out;
            for (String step : selector.path()) {
                if (!(from.get(step) instanceof CompoundTag next)) {
                    from = null;
                    break;
                }
                from = next;
                to = to.get(step) instanceof CompoundTag made ? made : put(to, step);
            }
            Tag found = from == null ? null : from.get(selector.name());
            if (found != null && found.getId() == selector.type().id()) to.put(selector.name(), found.copy());
        }
        result = out;
    }

    private static CompoundTag put(CompoundTag parent, String name) {
        CompoundTag made = new CompoundTag();
        parent.put(name, made);
        return made;
    }

    public @Nullable Tag getResult() {
        return result;
    }
}
