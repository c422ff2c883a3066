// Small working replacement of Mojang's Brigadier's com.mojang.brigadier.arguments.LongArgumentType, written from CopainMods' calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class LongArgumentType implements ArgumentType<Long> {
    private final long minimum;
    private final long maximum;

    private LongArgumentType(long minimum, long maximum) { this.minimum = minimum; this.maximum = maximum; }

    public static LongArgumentType longArg(long min, long max) { return new LongArgumentType(min, max); }

    public static long getLong(CommandContext<?> context, String name) { return context.getArgument(name, Long.class); }

    @Override
    public Long parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        long result = reader.readLong();
        if (result < minimum || result > maximum) {
            reader.setCursor(start);
            throw reader.error(result < minimum ? "Long must not be less than " + minimum + ", found " + result
                    : "Long must not be more than " + maximum + ", found " + result);
        }
        return result;
    }
}
