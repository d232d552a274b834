// Stand-in for the host class net.minecraft.nbt.visitors.FieldSelector.
package net.minecraft.nbt.visitors;

import java.util.List;

import net.minecraft.nbt.TagType;

/** A field to collect: the path of compounds to it, its name and its kind. */
public record FieldSelector(List<String> path, TagType<?> type, String name) {
    public FieldSelector(TagType<?> type, String name) {
        this(List.of(), type, name);
    }

    public FieldSelector(String parent, TagType<?> type, String name) {
        this(List.of(parent), type, name);
    }
}
