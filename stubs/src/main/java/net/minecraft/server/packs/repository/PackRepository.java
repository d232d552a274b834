// Stand-in for the host class net.minecraft.server.packs.repository.PackRepository.
package net.minecraft.server.packs.repository;

import java.util.Collection;
import java.util.List;

/** The packs that are switched on, in order. */
public class PackRepository {
    private final List<String> selected;

    public PackRepository(Collection<String> selected) {
        this.selected = List.copyOf(selected);
    }

    public Collection<String> getSelectedIds() {
        return selected;
    }
}
