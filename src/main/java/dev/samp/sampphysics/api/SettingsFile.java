package dev.samp.sampphysics.api;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * A simple {@code key = value} settings file: values are parsed, numbers clamped to their
 * range, and every comment is written back above its key. A rewrite that matches what is
 * already on disk leaves the file untouched.
 */
public final class SettingsFile {

    /** The settings, in declaration order. */
    private final List<Entry> entryList;

    /**
     * build passes an unmodifiable copy, so keys added to the builder afterwards never reach this
     * file.
     */
    private SettingsFile(List<Entry> entryList) {
        this.entryList = entryList;
    }

    /** One value: its file path, its comment block and, when numeric, its range. */
    private record Entry(String pathTo, List<String> comments, ConfigValue<?> value,
                         @Nullable Object min, @Nullable Object max) {
    }

    /**
     * One setting's current value and its default.
     */
    public static class ConfigValue<T> implements Supplier<T> {

        /**
         * volatile, so a value stored by a settings screen or by load is seen by readers on other
         * threads without locking.
         */
        protected volatile T value;
        private final T standard;

        ConfigValue(T defaultValue) {
            this.value = defaultValue;
            this.standard = defaultValue;
        }

        @Override
        public T get() {
            return value;
        }

        /** Store a value directly, for a settings screen. */
        public void set(T store) {
            this.value = store;
        }

        /** The default this setting falls back to. */
        public T standard() {
            return standard;
        }

        /**
         * Take text off the file, clamped to the range. Text that does not parse throws
         * and leaves the value as it was.
         */
        @SuppressWarnings("unchecked")
        void parse(String text, @Nullable Object min, @Nullable Object max) {
            Object parsed;
            // The kind of parse is picked from the default's runtime class.
            if (standard instanceof Boolean) {
                // Never throws: any text other than "true" (in any case) becomes false, so "yes"
                // gives false.
                parsed = Boolean.parseBoolean(text);
            } else if (standard instanceof Integer) {
                int wanted = Integer.parseInt(text);
                // Clamped to the range. With min 1 and max 10, "25" becomes 10 and "-3" becomes 1.
                parsed = Math.max((int) min, Math.min((int) max, wanted));
            } else if (standard instanceof Long) {
                long wanted = Long.parseLong(text);
                parsed = Math.max((long) min, Math.min((long) max, wanted));
            } else if (standard instanceof Double) {
                double wanted = Double.parseDouble(text);
                // "NaN" is a legal parse and a poison figure: it counts as text that does not parse
                if (Double.isNaN(wanted)) throw new NumberFormatException("NaN is not a figure");
                // Infinity parses and is clamped, so "Infinity" becomes max.
                parsed = Math.max((double) min, Math.min((double) max, wanted));
            } else if (standard instanceof Enum<?> choice) {
                // Upper-cased in the root locale, so "fast" finds FAST whatever the system locale.
                // An unknown name throws and the value is kept.
                parsed = Enum.valueOf(choice.getDeclaringClass(), text.toUpperCase(Locale.ROOT));
            } else {
                // A value of any other type is left unchanged without an error.
                return;
            }
            this.value = (T) parsed;
        }
    }

    /** An on/off setting; reads naturally at the call site as {@code S.FEATURE.getAsBoolean()}. */
    public static final class OnOffSetting extends ConfigValue<Boolean> {

        OnOffSetting(boolean defaultValue) {
            super(defaultValue);
        }

        public boolean getAsBoolean() {
            return value;
        }
    }

    /** A whole-number setting; reads naturally at the call site as {@code S.SIZE.asWholeNumber()}. */
    public static final class WholeNumberSetting extends ConfigValue<Integer> {

        WholeNumberSetting(int defaultValue) {
            super(defaultValue);
        }

        public int asWholeNumber() {
            return value;
        }
    }

    /** A decimal setting; reads naturally at the call site as {@code S.RATE.getAsDouble()}. */
    public static final class NumberSetting extends ConfigValue<Double> {

        NumberSetting(double defaultValue) {
            super(defaultValue);
        }

        public double getAsDouble() {
            return value;
        }
    }

    /** A 64-bit setting. */
    public static final class LongValue extends ConfigValue<Long> {

        LongValue(long defaultValue) {
            super(defaultValue);
        }

        public long getAsLong() {
            return value;
        }
    }

    /**
     * A setting that takes one value of an enum.
     */
    public static final class ChoiceSetting<T extends Enum<T>> extends ConfigValue<T> {

        ChoiceSetting(T defaultValue) {
            super(defaultValue);
        }
    }

    /**
     * Collects the settings of a file. Sections are not tracked: each key is written with
     * the path it was added under.
     */
    public static final class Builder {

        private final List<Entry> entryList = new ArrayList<>();
        /**
         * Pending comments belong only to the next key added. A second explain replaces them
         * rather than appending.
         */
        private List<String> waitingComments = List.of();

        public <V extends Enum<V>> ChoiceSetting<V> addChoice(String path, V defaultValue) {
            return add(path, new ChoiceSetting<>(defaultValue), null, null);
        }

        public <V extends Enum<V>> ChoiceSetting<V> addChoice(String path, V defaultValue,
                Collection<V> acceptableValues) {
            return add(path, new ChoiceSetting<>(defaultValue), null, null);
        }

        @SafeVarargs
        public final <V extends Enum<V>> ChoiceSetting<V> addChoice(String path, V defaultValue, V... acceptableValues) {
            return add(path, new ChoiceSetting<>(defaultValue), null, null);
        }

        public WholeNumberSetting addRange(String path, int defaultValue, int min, int max) {
            return add(path, new WholeNumberSetting(defaultValue), min, max);
        }

        public NumberSetting addRange(String path, double defaultValue, double min, double max) {
            return add(path, new NumberSetting(defaultValue), min, max);
        }

        public OnOffSetting addSwitch(String path, boolean defaultValue) {
            return add(path, new OnOffSetting(defaultValue), null, null);
        }

        public SettingsFile build() {
            // A snapshot: keys added to the builder after build are not in the file.
            return new SettingsFile(List.copyOf(entryList));
        }

        public Builder endSection() {
            return this;
        }

        /**
         * The comment block that will be written above the next key.
         */
        public Builder explain(String... comment) {
            waitingComments = Arrays.asList(comment);
            return this;
        }

        public Builder push(String path) {
            return this;
        }

        private <V extends ConfigValue<?>> V add(String path, V value,
                @Nullable Object min, @Nullable Object max) {
            entryList.add(new Entry(path, waitingComments, value, min, max));
            // Cleared, so a comment block is written above one key only.
            waitingComments = List.of();
            return value;
        }
    }

    /** Reads the file back into every value, then writes the file out again. */
    public void load(Path path) {
        // On a duplicate key the last line wins. Keys with no setting are dropped when the file is
        // rewritten.
        Map<String, String> file = new HashMap<>();
        try {
            if (Files.exists(path)) {
                for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                    String t = line.trim();
                    // Split at the first '=', so a value may itself contain '='. Text after the
                    // value, a '#' included, stays part of the value.
                    int eq = t.indexOf('=');
                    if (t.isEmpty() || t.startsWith("#") || eq < 0) continue;
                    file.put(t.substring(0, eq).trim(), t.substring(eq + 1).trim());
                }
            }
        } catch (IOException suppressed) {
            // an unreadable file is treated as a missing one, rather than crashing the mod for a setting
        }
        for (Entry entry : entryList) {
            String text = file.get(entry.pathTo());
            // A key absent from the file keeps its current value.
            if (text != null) try {
                entry.value().parse(text, entry.min(), entry.max());
            } catch (RuntimeException malformed) {
                // a bad value is never a reason to fail to start
            }
        }
        // Always rewritten, so keys new to the file appear and dropped keys go. write skips the
        // disk when nothing differs.
        write(path, render());
    }

    /**
     * The settings in declaration order, for a settings screen to show.
     */
    public List<Option> options() {
        List<Option> options = new ArrayList<>();
        // Options hold the live value objects, so a screen's set() changes the setting itself.
        for (Entry entry : entryList) options.add(new Option(
                entry.pathTo(), entry.comments(), entry.value(), entry.min(), entry.max()));
        return options;
    }

    /**
     * One setting as a settings screen sees it: its path, its comments, its value and,
     * when numeric, its range.
     */
    public record Option(String pathTo, List<String> comments, ConfigValue<?> value,
                         @Nullable Object min, @Nullable Object max) {
    }

    /** Parses and stores one key's new text, clamped like the load; a value that will not
     *  parse keeps what it had. False when the key is unknown or the text does not parse. */
    public boolean set(String pathTo, String text) {
        for (Entry entry : entryList) {
            if (entry.pathTo().equals(pathTo)) {
                try {
                    entry.value().parse(text, entry.min(), entry.max());
                    // True also when the text was clamped to the range.
                    return true;
                } catch (RuntimeException malformed) {
                    // an edit that will not parse is not stored
                }
                // Only the first entry with this path is ever tried.
                return false;
            }
        }
        return false;
    }

    /** The current value of each setting as text, keyed by its path. */
    public Map<String, String> values() {
        Map<String, String> values = new LinkedHashMap<>();
        for (Entry entry : entryList) values.put(entry.pathTo(), String.valueOf(entry.value().get()));
        return values;
    }

    /** Writes the file out with the current values. */
    public void writeOut(Path path) {
        write(path, render());
    }

    private StringBuilder render() {
        StringBuilder out = new StringBuilder();
        for (Entry entry : entryList) {
            for (String comment : entry.comments()) out.append("# ").append(comment).append('\n');
            // Only range settings carry a min. addRange("x", 5, 1, 10) writes "# Range: 1 to 10,
            // default 5".
            if (entry.min() != null) out.append("# Range: ")
                    .append(entry.min()).append(" to ").append(entry.max())
                    .append(", default ").append(entry.value().standard()).append('\n');
            // Each key is followed by a blank line, e.g. "x = 5".
            out.append(entry.pathTo()).append(" = ").append(entry.value().get()).append("\n\n");
        }
        return out;
    }

    private void write(Path path, StringBuilder out) {
        try {
            String text = out.toString();
            // An identical file is not touched, so its modification time stays. Text differing
            // only in line endings still counts as a change.
            if (Files.exists(path) && text.equals(Files.readString(path, StandardCharsets.UTF_8))) return;
            // A bare file name has no parent. createDirectories then throws NullPointerException,
            // which is caught below, and nothing is written.
            Files.createDirectories(path.getParent());
            // A sibling such as "a.cfg.tmp" stays on the same filesystem for the move. A failed
            // write leaves the old file whole.
            Path temp = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(temp, text, StandardCharsets.UTF_8);
            // atomic where the filesystem allows it, a plain replace otherwise
            try {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicUnsupported) {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | RuntimeException ignored) {
            //If the settings file cannot be written, do not crash over it.
        }
    }
}
