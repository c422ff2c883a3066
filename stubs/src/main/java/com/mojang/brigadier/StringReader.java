// Small working replacement of Mojang's Brigadier's com.mojang.brigadier.StringReader, written from CopainMods' calls.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public String getRemaining() { return string.substring(cursor); }
    public boolean canRead(int length) { return cursor + length <= string.length(); }
    public boolean canRead() { return canRead(1); }
    public char peek() { return string.charAt(cursor); }
    public char read() { return string.charAt(cursor++); }
    public void skip() { cursor++; }

    public void skipWhitespace() {
        while (canRead() && Character.isWhitespace(peek())) skip();
    }

    /**
     * Brigadier's StringReader has no error method; it builds errors from
     * CommandSyntaxException.BUILT_IN_EXCEPTIONS.
     */
    public CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message, string, cursor);
    }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public static boolean isQuotedStringStart(char c) { return c == '"' || c == '\''; }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) skip();
        return string.substring(start, cursor);
    }

    public String readQuotedString() throws CommandSyntaxException {
        if (!canRead()) return "";
        char quote = peek();
        if (!isQuotedStringStart(quote)) throw error("Expected quote to start a string");
        skip();
        StringBuilder result = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = read();
            if (escaped) {
                if (c != quote && c != '\\') { setCursor(cursor - 1); throw error("Invalid escape sequence '" + c + "' in quoted string"); }
                result.append(c);
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == quote) {
                return result.toString();
            } else {
                result.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    public String readString() throws CommandSyntaxException {
        if (!canRead()) return "";
        return isQuotedStringStart(peek()) ? readQuotedString() : readUnquotedString();
    }

    private String readNumber(String kind) throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && (Character.isDigit(peek()) || peek() == '-' || peek() == '.')) skip();
        String number = string.substring(start, cursor);
        if (number.isEmpty()) throw error("Expected " + kind);
        return number;
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String number = readNumber("integer");
        try { return Integer.parseInt(number); }
        catch (NumberFormatException e) { cursor = start; throw error("Invalid integer '" + number + "'"); }
    }

    public long readLong() throws CommandSyntaxException {
        int start = cursor;
        String number = readNumber("long");
        try { return Long.parseLong(number); }
        catch (NumberFormatException e) { cursor = start; throw error("Invalid long '" + number + "'"); }
    }
}
