// Small working replacement of Mojang's Brigadier's com.mojang.brigadier.suggestion.Suggestions, written from CopainMods' calls.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) { this.list = List.copyOf(list); }

    public List<Suggestion> getList() { return list; }
    public boolean isEmpty() { return list.isEmpty(); }

    public static CompletableFuture<Suggestions> empty() { return CompletableFuture.completedFuture(new Suggestions(List.of())); }

    public static Suggestions merge(Collection<Suggestions> all) {
        List<Suggestion> merged = new ArrayList<>();
        // Keeps each suggestion's own start; Brigadier's merge widens all of them to one shared
        // range.
        for (Suggestions s : all) for (Suggestion one : s.list) if (!merged.contains(one)) merged.add(one);
        merged.sort(Comparator.comparing(Suggestion::text, String.CASE_INSENSITIVE_ORDER));
        return new Suggestions(merged);
    }
}
