// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

public class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    protected Property() {
        this("", List.of());
    }

    protected Property(String name, List<T> values) {
        this.name = name;
        this.values = List.copyOf(values);
    }

    public String getName() {
        return name;
    }

    public List<T> getPossibleValues() {
        return values;
    }

    public String getName(T value) {
        // Lowercases enum constant names here; the game's enum properties use each constant's
        // serialized name.
        return value instanceof Enum<?> e ? e.name().toLowerCase(Locale.ROOT) : String.valueOf(value);
    }

    public Optional<T> getValue(String text) {
        for (T value : values) {
            if (getName(value).equals(text)) return Optional.of(value);
        }
        return Optional.empty();
    }
}
