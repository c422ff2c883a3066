// Small working replacement of Mojang's Brigadier's com.mojang.brigadier.tree.LiteralCommandNode, written from CopainMods' calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement, CommandNode<S> redirect) {
        super(command, requirement, redirect);
        this.literal = literal;
    }

    public String getLiteral() { return literal; }
    @Override public String getName() { return literal; }

    @Override
    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.getString().startsWith(literal, start)) {
            reader.setCursor(start + literal.length());
            // A match returns without recording anything, whereas Brigadier adds this node and its
            // string range to the context builder.
            if (!reader.canRead() || reader.peek() == ' ') return;
            reader.setCursor(start);
        }
        // Brigadier throws its built-in literalIncorrect exception here.
        throw reader.error("Expected literal " + literal);
    }

    @Override
    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        return literal.toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase()) ? builder.suggest(literal).buildFuture() : Suggestions.empty();
    }
}
