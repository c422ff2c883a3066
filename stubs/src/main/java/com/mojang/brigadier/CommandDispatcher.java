// Small working replacement of Mojang's Brigadier's com.mojang.brigadier.CommandDispatcher, written from CopainMods' calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        return build;
    }

    /** Parses {@code input} (without leading slash) node by node and runs the command of the deepest node reached. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = parseNodes(root, reader, source, arguments);
        if (node.getCommand() == null) throw reader.error(node == root ? "Unknown command" : "Unknown or incomplete command");
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }

    private CommandNode<S> parseNodes(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) throws CommandSyntaxException {
        if (!reader.canRead()) return node;
        if (node != root) {
            if (reader.peek() != ' ') throw reader.error("Expected whitespace to end one argument, but found trailing data");
            reader.skip();
            if (!reader.canRead()) throw reader.error("Incorrect argument for command");
        }
        // A redirect only changes which children are tried and keeps one argument map; Brigadier
        // starts a child context and applies redirect modifiers.
        CommandNode<S> from = node.getRedirect() != null ? node.getRedirect() : node;
        int start = reader.getCursor();
        CommandSyntaxException error = null;
        // Stops at the first usable child whose subtree parses, in child order; Brigadier parses
        // every relevant child and picks the best result.
        for (CommandNode<S> child : from.getRelevantNodes(reader)) {
            if (!child.canUse(source)) continue;
            Map<String, Object> saved = new LinkedHashMap<>(arguments);
            try {
                child.parse(reader, arguments);
                if (reader.canRead() && reader.peek() != ' ') throw reader.error("Expected whitespace to end one argument, but found trailing data");
                return parseNodes(child, reader, source, arguments);
            } catch (CommandSyntaxException e) {
                if (error == null) error = e;
                reader.setCursor(start);
                arguments.clear();
                arguments.putAll(saved);
            }
        }
        if (error != null) throw error;
        throw reader.error(node == root ? "Unknown command" : "Incorrect argument for command");
    }

    /** Suggestions for the last, unfinished token of {@code input}, from the children the source may use. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        // Brigadier's version takes ParseResults, not raw input.
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = root;
        while (true) {
            CommandNode<S> from = node.getRedirect() != null ? node.getRedirect() : node;
            int start = reader.getCursor();
            CommandNode<S> next = null;
            for (CommandNode<S> child : from.getRelevantNodes(reader)) {
                if (!child.canUse(source)) continue;
                try {
                    child.parse(reader, arguments);
                    if (reader.canRead() && reader.peek() == ' ') { reader.skip(); next = child; break; }
                } catch (CommandSyntaxException ignored) {
                }
                reader.setCursor(start);
            }
            if (next == null) {
                CommandContext<S> context = new CommandContext<>(source, input, new LinkedHashMap<>(arguments));
                List<Suggestions> all = new ArrayList<>();
                for (CommandNode<S> child : from.getChildren()) {
                    if (!child.canUse(source)) continue;
                    // Joins each future at once, where Brigadier combines them without blocking
                    // through CompletableFuture.allOf.
                    try { all.add(child.listSuggestions(context, new SuggestionsBuilder(input, start)).join()); }
                    catch (CommandSyntaxException ignored) { }
                }
                return CompletableFuture.completedFuture(Suggestions.merge(all));
            }
            node = next;
        }
    }
}
