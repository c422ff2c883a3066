// Small working replacement of Mojang's Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException, written from CopainMods' calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private static final int CONTEXT_AMOUNT = 10;
    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, true, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    /**
     * Brigadier returns a Message here, not a String.
     */
    public String getRawMessage() { return rawMessage; }
    public String getInput() { return input; }
    public int getCursor() { return cursor; }

    public String getContext() {
        if (input == null || cursor < 0) return null;
        int at = Math.min(input.length(), cursor);
        return (at > CONTEXT_AMOUNT ? "..." : "") + input.substring(Math.max(0, at - CONTEXT_AMOUNT), at) + "<--[HERE]";
    }

    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? rawMessage : rawMessage + " at position " + cursor + ": " + context;
    }
}
