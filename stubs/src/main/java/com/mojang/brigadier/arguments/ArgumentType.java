// Small working replacement of Mojang's Brigadier's com.mojang.brigadier.arguments.ArgumentType, written from CopainMods' calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Omits Brigadier's listSuggestions and getExamples defaults.
 */
public interface ArgumentType<T> {
    T parse(StringReader reader) throws CommandSyntaxException;
}
