// Stand-in for the host class net.minecraft.nbt.ListTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * A list of tags. Lists of one kind are written as that kind; mixed lists are written as compounds,
 * each non-compound wrapped under the empty key (and unwrapped again on reading).
 */
public final class ListTag extends AbstractList<Tag> implements Tag {
    public static final TagType<ListTag> TYPE = new TagType<>(TAG_LIST, "LIST");
    private final List<Tag> list;

    public ListTag() {
        this(new ArrayList<>());
    }

    public ListTag(List<Tag> list) {
        this.list = list;
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public Optional<CompoundTag> getCompound(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public ListTag getListOrEmpty(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof ListTag l ? l : new ListTag();
    }

    public String getStringOr(int index, String fallback) {
        return index >= 0 && index < list.size() ? list.get(index).asString().orElse(fallback) : fallback;
    }

    public Optional<String> getString(int index) {
        return index >= 0 && index < list.size() ? list.get(index).asString() : Optional.empty();
    }

    public int getIntOr(int index, int fallback) {
        return index >= 0 && index < list.size() ? list.get(index).asInt().orElse(fallback) : fallback;
    }

    public double getDoubleOr(int index, double fallback) {
        return index >= 0 && index < list.size() ? list.get(index).asNumber().map(Number::doubleValue).orElse(fallback) : fallback;
    }

    /** The id of the kind written for the elements. */
    public byte identifyRawElementType() {
        if (list.isEmpty()) return TAG_END;
        byte id = list.get(0).getId();
        for (Tag t : list) if (t.getId() != id) return TAG_COMPOUND;
        return id;
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public TagType<ListTag> getType() {
        return TYPE;
    }

    @Override
    public ListTag copy() {
        List<Tag> copied = new ArrayList<>(list.size());
        for (Tag t : list) copied.add(t.copy());
        return new ListTag(copied);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        byte type = identifyRawElementType();
        out.writeByte(type);
        out.writeInt(list.size());
        for (Tag t : list) {
            // Only non-compounds are wrapped here; the game also wraps a compound whose single key
            // is the empty one, so that it is not unwrapped on reading.
            if (type == TAG_COMPOUND && !(t instanceof CompoundTag)) {
                CompoundTag wrapped = new CompoundTag();
                wrapped.put("", t);
                wrapped.write(out);
            } else {
                t.write(out);
            }
        }
    }

    @Override
    public Optional<ListTag> asList() {
        return Optional.of(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ListTag l && l.list.equals(list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        return list.stream().map(Object::toString).collect(Collectors.joining(",", "[", "]"));
    }
}
