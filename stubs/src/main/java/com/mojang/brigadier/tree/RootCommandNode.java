// Small working replacement of Mojang's Brigadier's com.mojang.brigadier.tree.RootCommandNode, written from CopainMods' calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() { super(null, source -> true, null); }

    @Override public String getName() { return ""; }
    @Override public void parse(StringReader reader, Map<String, Object> arguments) { }
    @Override public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) { return Suggestions.empty(); }
}
