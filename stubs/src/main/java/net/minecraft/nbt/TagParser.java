// Stand-in for Minecraft's net.minecraft.nbt.TagParser: only what CopainMods uses (reads the SNBT that Tag.toString() writes).
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TagParser {
    private static final Pattern DOUBLE_NO_SUFFIX = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DECIMAL = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?[dfDF]", Pattern.CASE_INSENSITIVE);
    private static final Pattern INTEGER = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)[bslBSL]?");
    private final String input;
    private int cursor;

    private TagParser(String input) { this.input = input; }

    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text);
        CompoundTag tag = parser.compound();
        parser.skip();
        if (parser.cursor < text.length()) throw parser.error("Unexpected trailing data");
        return tag;
    }

    private CommandSyntaxException error(String message) { return new CommandSyntaxException(message, input, cursor); }
    private void skip() { while (cursor < input.length() && Character.isWhitespace(input.charAt(cursor))) cursor++; }
    private char peek() { return cursor < input.length() ? input.charAt(cursor) : '\0'; }

    private void expect(char c) throws CommandSyntaxException {
        skip();
        if (peek() != c) throw error("Expected '" + c + "'");
        cursor++;
    }

    private Tag value() throws CommandSyntaxException {
        skip();
        char c = peek();
        if (c == '{') return compound();
        // Only the "[I;" typed array is recognised, so "[B;" and "[L;" fall through to list() and
        // fail at the ';', whereas Minecraft's parser reads byte and long arrays too.
        if (c == '[') return input.startsWith("[I;", cursor) ? intArray() : list();
        if (c == '"' || c == '\'') return StringTag.valueOf(quoted());
        String token = unquoted();
        if (token.isEmpty()) throw error("Expected value");
        return typed(token);
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        skip();
        while (peek() != '}') {
            skip();
            String key = peek() == '"' || peek() == '\'' ? quoted() : unquoted();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            tag.put(key, value());
            if (!separator('}')) break;
        }
        expect('}');
        return tag;
    }

    private ListTag list() throws CommandSyntaxException {
        expect('[');
        ListTag list = new ListTag();
        skip();
        while (peek() != ']') {
            int start = cursor;
            Tag element = value();
            try { list.add(element); } catch (IllegalArgumentException e) { cursor = start; throw error(e.getMessage()); }
            if (!separator(']')) break;
        }
        expect(']');
        return list;
    }

    private IntArrayTag intArray() throws CommandSyntaxException {
        cursor += 3;
        List<Integer> values = new ArrayList<>();
        skip();
        while (peek() != ']') {
            if (!(value() instanceof NumericTag n) || n.getId() != Tag.TAG_INT) throw error("Expected an int in an int array");
            values.add(n.getAsInt());
            if (!separator(']')) break;
        }
        expect(']');
        return new IntArrayTag(values.stream().mapToInt(Integer::intValue).toArray());
    }

    private boolean separator(char end) throws CommandSyntaxException {
        skip();
        if (peek() == ',') { cursor++; skip(); return true; }
        if (peek() != end) throw error("Expected ',' or '" + end + "'");
        return false;
    }

    private String quoted() throws CommandSyntaxException {
        char quote = input.charAt(cursor++);
        StringBuilder out = new StringBuilder();
        while (cursor < input.length()) {
            char c = input.charAt(cursor++);
            if (c == quote) return out.toString();
            if (c == '\\') {
                if (cursor >= input.length()) break;
                char escaped = input.charAt(cursor++);
                if (escaped != '\\' && escaped != quote) { cursor--; throw error("Invalid escape sequence '\\" + escaped + "'"); }
                c = escaped;
            }
            out.append(c);
        }
        throw error("Unclosed quoted string");
    }

    private String unquoted() {
        int start = cursor;
        while (cursor < input.length()) {
            char c = input.charAt(cursor);
            if (!(c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+')) break;
            cursor++;
        }
        return input.substring(start, cursor);
    }

    private static Tag typed(String token) {
        try {
            if (INTEGER.matcher(token).matches()) {
                char suffix = Character.toLowerCase(token.charAt(token.length() - 1));
                String digits = Character.isDigit(suffix) ? token : token.substring(0, token.length() - 1);
                return switch (suffix) {
                    case 'b' -> new NumericTag(Tag.TAG_BYTE, Byte.parseByte(digits));
                    case 's' -> new NumericTag(Tag.TAG_SHORT, Short.parseShort(digits));
                    case 'l' -> new NumericTag(Tag.TAG_LONG, Long.parseLong(digits));
                    default -> new NumericTag(Tag.TAG_INT, Integer.parseInt(digits));
                };
            }
            if (DECIMAL.matcher(token).matches()) {
                String digits = token.substring(0, token.length() - 1);
                return Character.toLowerCase(token.charAt(token.length() - 1)) == 'f'
                        ? new NumericTag(Tag.TAG_FLOAT, Float.parseFloat(digits)) : new NumericTag(Tag.TAG_DOUBLE, Double.parseDouble(digits));
            }
            if (DOUBLE_NO_SUFFIX.matcher(token).matches()) return new NumericTag(Tag.TAG_DOUBLE, Double.parseDouble(token));
        } catch (NumberFormatException ignored) {
            // out of range: kept as a string, as Minecraft does
        }
        if (token.equalsIgnoreCase("true")) return new NumericTag(Tag.TAG_BYTE, 1);
        if (token.equalsIgnoreCase("false")) return new NumericTag(Tag.TAG_BYTE, 0);
        return StringTag.valueOf(token);
    }
}
