// Stand-in for the host class com.mojang.brigadier.suggestion.Suggestions.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** The suggestions for one spot of the input, sorted, without repeats. */
public final class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(List.of());
    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) {
        this.list = List.copyOf(list);
    }

    public List<Suggestion> getList() {
        return list;
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public static Suggestions empty() {
        return EMPTY;
    }

    public static CompletableFuture<Suggestions> emptyFuture() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    /**
     * Unlike Brigadier, no common range is computed and no suggestion is widened to one, so each
     * keeps its own start and end.
     */
    public static Suggestions merge(Collection<Suggestions> all) {
        LinkedHashSet<Suggestion> merged = new LinkedHashSet<>();
        for (Suggestions s : all) merged.addAll(s.list);
        List<Suggestion> sorted = new ArrayList<>(merged);
        sorted.sort((a, b) -> a.text().compareToIgnoreCase(b.text()));
        return new Suggestions(sorted);
    }

    @Override
    public String toString() {
        return list.stream().map(Suggestion::text).toList().toString();
    }
}
