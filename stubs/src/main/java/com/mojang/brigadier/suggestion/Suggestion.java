// Small working replacement of Mojang's Brigadier's com.mojang.brigadier.suggestion.Suggestion, written from CopainMods' calls.
package com.mojang.brigadier.suggestion;

public record Suggestion(int start, String text) {
    public String getText() { return text; }

    /**
     * Brigadier keeps input past the range end.
     */
    public String apply(String input) { return input.substring(0, start) + text; }
}
