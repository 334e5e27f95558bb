// Stand-in for the game: only what this mod calls.
package net.minecraft.advancements.criterion;

import java.util.Optional;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public interface MinMaxBounds<T extends Number> {
    record Bounds<T extends Number>(Optional<T> min, Optional<T> max) {}

    /** A range written "1.5", "..3", "2.." or "1..4"; either end may be open. */
    record Doubles(Bounds<Double> bounds) implements MinMaxBounds<Double> {
        public boolean matches(double value) {
            return bounds.min().map(min -> min <= value).orElse(true) && bounds.max().map(max -> value <= max).orElse(true);
        }

        public boolean matchesSqr(double valueSqr) {
            return bounds.min().map(min -> min <= 0 || min * min <= valueSqr).orElse(true)
                    && bounds.max().map(max -> max >= 0 && valueSqr <= max * max).orElse(true);
        }

        public static Doubles fromReader(StringReader reader) throws CommandSyntaxException {
            int start = reader.getCursor();
            Optional<Double> min = number(reader);
            Optional<Double> max = min;
            if (reader.canRead(2) && reader.peek() == '.' && reader.getString().charAt(reader.getCursor() + 1) == '.') {
                reader.setCursor(reader.getCursor() + 2);
                max = number(reader);
            }
            if (min.isEmpty() && max.isEmpty()) {
                reader.setCursor(start);
                throw new SimpleCommandExceptionType(new LiteralMessage("Expected value or range of values")).createWithContext(reader);
            }
            // Unlike the game, a low end above the high end is not rejected: "5..1" gives min 5
            // and max 1, and no value matches that.
            return new Doubles(new Bounds<>(min, max));
        }

        private static Optional<Double> number(StringReader reader) throws CommandSyntaxException {
            int start = reader.getCursor();
            while (reader.canRead() && (Character.isDigit(reader.peek()) || reader.peek() == '-'
                    || reader.peek() == '.' && !(reader.canRead(2) && reader.getString().charAt(reader.getCursor() + 1) == '.'))) {
                reader.skip();
            }
            String text = reader.getString().substring(start, reader.getCursor());
            if (text.isEmpty()) return Optional.empty();
            try {
                return Optional.of(Double.parseDouble(text));
            } catch (NumberFormatException e) {
                reader.setCursor(start);
                throw new SimpleCommandExceptionType(new LiteralMessage("Invalid double '" + text + "'")).createWithContext(reader);
            }
        }
    }
}
