// Stand-in for the game: reads SNBT text (compounds, lists, typed arrays, quoted or bare strings, suffixed numbers).
package net.minecraft.nbt;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.network.chat.Component;

public class TagParser {
    private static final SimpleCommandExceptionType EXPECTED_VALUE =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.nbt.expected.value",
                    "Expected a value"));
    private static final SimpleCommandExceptionType EXPECTED_KEY =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.nbt.expected.key",
                    "Expected a key"));
    private static final SimpleCommandExceptionType EXPECTED_COMPOUND =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.nbt.expected.compound",
                    "Expected a compound tag"));
    private static final SimpleCommandExceptionType BAD_SYNTAX =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.nbt.invalid",
                    "Invalid NBT"));

    protected TagParser() {
    }

    public static CompoundTag readCompound(StringReader in) throws CommandSyntaxException {
        skipSpaces(in);
        if (!in.canRead() || in.peek() != '{') {
            throw EXPECTED_COMPOUND.createWithContext(in);
        }
        return (CompoundTag) readValue(in);
    }

    public static Tag readValue(StringReader in) throws CommandSyntaxException {
        skipSpaces(in);
        if (!in.canRead()) {
            throw EXPECTED_VALUE.createWithContext(in);
        }
        char c = in.peek();
        if (c == '{') {
            in.skip();
            CompoundTag tag = new CompoundTag();
            if (!empty(in, '}')) {
                do {
                    skipSpaces(in);
                    String key = in.canRead() && (in.peek() == '"' || in.peek() == '\'') ? in.readQuotedString() : in.readUnquotedString();
                    if (key.isEmpty()) {
                        throw EXPECTED_KEY.createWithContext(in);
                    }
                    expect(in, ':');
                    tag.put(key, readValue(in));
                } while (more(in, '}'));
            }
            return tag;
        }
        if (c == '[') {
            in.skip();
            String s = in.getString();
            int at = in.getCursor();
            if (at + 1 < s.length() && s.charAt(at + 1) == ';' && "BIL".indexOf(s.charAt(at)) >= 0) {
                in.setCursor(at + 2);
                ListTag items = readItems(in);
                return array(s.charAt(at), items, in);
            }
            return readItems(in);
        }
        if (c == '"' || c == '\'') {
            return StringTag.valueOf(in.readQuotedString());
        }
        int start = in.getCursor();
        String word = in.readUnquotedString();
        if (word.isEmpty()) {
            in.setCursor(start);
            throw EXPECTED_VALUE.createWithContext(in);
        }
        return typed(word);
    }

    private static ListTag readItems(StringReader in) throws CommandSyntaxException {
        ListTag list = new ListTag();
        if (!empty(in, ']')) {
            do {
                list.add(readValue(in));
            } while (more(in, ']'));
        }
        return list;
    }

    private static boolean empty(StringReader in, char end) {
        skipSpaces(in);
        if (in.canRead() && in.peek() == end) {
            in.skip();
            return true;
        }
        return false;
    }

    // After an element: true when a ',' follows, false after the closing mark.
    private static boolean more(StringReader in, char end) throws CommandSyntaxException {
        skipSpaces(in);
        if (in.canRead() && in.peek() == ',') {
            in.skip();
            return true;
        }
        expect(in, end);
        return false;
    }

    private static void expect(StringReader in, char mark) throws CommandSyntaxException {
        skipSpaces(in);
        if (!in.canRead() || in.peek() != mark) {
            throw BAD_SYNTAX.createWithContext(in);
        }
        in.skip();
    }

    private static Tag array(char kind, ListTag items, StringReader in) throws CommandSyntaxException {
        int n = items.size();
        byte[] bytes = new byte[n];
        int[] ints = new int[n];
        long[] longs = new long[n];
        // Any numeric element is accepted and cast to the array's type, so [B;300] gives 44 and
        // [I;1.9] gives 1; the game's parser rejects such elements instead.
        for (int i = 0; i < n; i++) {
            if (!(items.get(i) instanceof NumericTag num)) {
                throw BAD_SYNTAX.createWithContext(in);
            }
            bytes[i] = num.number().byteValue();
            ints[i] = num.number().intValue();
            longs[i] = num.number().longValue();
        }
        return kind == 'B' ? new ByteArrayTag(bytes) : kind == 'I' ? new IntArrayTag(ints) : new LongArrayTag(longs);
    }

    private static void skipSpaces(StringReader in) {
        while (in.canRead() && Character.isWhitespace(in.peek())) {
            in.skip();
        }
    }

    private static Tag typed(String word) {
        try {
            if (word.matches("[-+]?(\\d+|\\d*\\.\\d+|\\d+\\.\\d*)([eE][-+]?\\d+)?[dD]?") && !word.matches("[-+]?\\d+")) {
                return DoubleTag.valueOf(Double.parseDouble(word.replaceAll("[dD]$", "")));
            }
            if (word.matches("[-+]?(\\d+|\\d*\\.\\d+|\\d+\\.\\d*)([eE][-+]?\\d+)?[fF]")) {
                return NumericTag.of(Tag.TAG_FLOAT, Float.parseFloat(word.substring(0, word.length() - 1)));
            }
            if (word.matches("[-+]?\\d+[bB]")) {
                return NumericTag.of(Tag.TAG_BYTE, Byte.parseByte(word.substring(0, word.length() - 1)));
            }
            if (word.matches("[-+]?\\d+[sS]")) {
                return NumericTag.of(Tag.TAG_SHORT, Short.parseShort(word.substring(0, word.length() - 1)));
            }
            if (word.matches("[-+]?\\d+[lL]")) {
                return NumericTag.of(Tag.TAG_LONG, Long.parseLong(word.substring(0, word.length() - 1)));
            }
            if (word.matches("[-+]?\\d+")) {
                return NumericTag.of(Tag.TAG_INT, Integer.parseInt(word));
            }
        } catch (NumberFormatException outOfRange) {
            return StringTag.valueOf(word);
        }
        if (word.equalsIgnoreCase("true") || word.equalsIgnoreCase("false")) {
            return NumericTag.ofBoolean(word.equalsIgnoreCase("true"));
        }
        return StringTag.valueOf(word);
    }
}
