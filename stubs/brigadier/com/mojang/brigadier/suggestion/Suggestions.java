// Stand-in for Brigadier: the suggestions for one spot of the input.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(List.of());

    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) {
        this.list = List.copyOf(list);
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    public List<Suggestion> getList() {
        return list;
    }

    // All suggestions made to start at the earliest start, without repeats, sorted by text.
    public static Suggestions merge(String input, Collection<Suggestions> all) {
        // Only the earliest start is taken here; Brigadier also widens every suggestion to the
        // latest end.
        int from = all.stream().flatMap(s -> s.list.stream()).mapToInt(Suggestion::start).min().orElse(0);
        Set<Suggestion> merged = new LinkedHashSet<>();
        all.forEach(s -> s.list.forEach(one -> merged.add(one.expand(input, from))));
        List<Suggestion> sorted = new ArrayList<>(merged);
        sorted.sort(Comparator.comparing(Suggestion::text, String.CASE_INSENSITIVE_ORDER));
        return new Suggestions(sorted);
    }
}
