// Stand-in for the game: paths of keys and [index] steps, such as a.b[0]."c d"[-1].
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

public class NbtPathArgument implements ArgumentType<NbtPathArgument.NbtPath> {
    private static final SimpleCommandExceptionType INVALID =
            new SimpleCommandExceptionType(Component.translatableWithFallback("arguments.nbtpath.node.invalid",
                    "Invalid NBT path element"));
    private static final DynamicCommandExceptionType NOTHING_FOUND =
            new DynamicCommandExceptionType(path -> Component.translatableWithFallback("arguments.nbtpath.nothing_found",
                    "Found no elements matching %s", path));

    public static NbtPathArgument nbtPath() {
        return new NbtPathArgument();
    }

    public static NbtPath getPath(CommandContext<?> context, String name) {
        return context.getArgument(name, NbtPath.class);
    }

    @Override
    public NbtPath parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        List<Object> nodes = new ArrayList<>();
        while (true) {
            // Only keys and [index] steps are read; the game also takes [] for all elements and
            // {...} compound filters, which are rejected here as invalid.
            if (reader.canRead() && reader.peek() == '[') {
                reader.skip();
                nodes.add(reader.readInt());
                if (!reader.canRead() || reader.peek() != ']') {
                    throw INVALID.createWithContext(reader);
                }
                reader.skip();
            } else if (reader.canRead() && (reader.peek() == '"' || reader.peek() == '\'')) {
                nodes.add(reader.readQuotedString());
            } else {
                int from = reader.getCursor();
                while (reader.canRead() && " .[]{}\"'".indexOf(reader.peek()) < 0) {
                    reader.skip();
                }
                if (from == reader.getCursor()) {
                    throw INVALID.createWithContext(reader);
                }
                nodes.add(reader.getString().substring(from, reader.getCursor()));
            }
            if (!reader.canRead() || reader.peek() == ' ') {
                break;
            }
            if (reader.peek() == '.') {
                reader.skip();
            } else if (reader.peek() != '[') {
                throw INVALID.createWithContext(reader);
            }
        }
        return new NbtPath(reader.getString().substring(start, reader.getCursor()), nodes);
    }

    /** Steps are keys (String) or list indexes (Integer, negative from the end). */
    public static class NbtPath {
        private final String text;
        private final List<Object> nodes;

        public NbtPath(String text, List<Object> nodes) {
            this.text = text;
            this.nodes = List.copyOf(nodes);
        }

        public String asString() {
            return text;
        }

        public List<Tag> get(Tag root) throws CommandSyntaxException {
            List<Tag> found = walk(root, nodes.size(), false);
            if (found.isEmpty()) {
                throw NOTHING_FOUND.create(text);
            }
            return found;
        }

        /** Puts a copy of the value at every match, making missing compounds on the way; answers how many changed. */
        public int set(Tag root, Tag value) {
            int changed = 0;
            Object last = nodes.getLast();
            for (Tag parent : walk(root, nodes.size() - 1, true)) {
                if (last instanceof String key && parent instanceof CompoundTag c && !value.equals(c.get(key))) {
                    c.put(key, value.copy());
                    changed++;
                } else if (last instanceof Integer i && parent instanceof ListTag l && index(l, i) >= 0
                        && !value.equals(l.get(index(l, i)))) {
                    l.set(index(l, i), value.copy());
                    changed++;
                }
            }
            return changed;
        }

        /** Answers how many tags were removed. */
        public int remove(Tag root) {
            int removed = 0;
            Object last = nodes.getLast();
            for (Tag parent : walk(root, nodes.size() - 1, false)) {
                if (last instanceof String key && parent instanceof CompoundTag c && c.contains(key)) {
                    c.remove(key);
                    removed++;
                } else if (last instanceof Integer i && parent instanceof ListTag l && index(l, i) >= 0) {
                    l.remove(index(l, i));
                    removed++;
                }
            }
            return removed;
        }

        private List<Tag> walk(Tag root, int steps, boolean create) {
            List<Tag> at = List.of(root);
            for (int n = 0; n < steps; n++) {
                Object node = nodes.get(n);
                List<Tag> next = new ArrayList<>();
                for (Tag tag : at) {
                    if (node instanceof String key && tag instanceof CompoundTag c) {
                        // A compound is made only when the next step is a key; when the next step
                        // is an index, the game makes a list.
                        if (!c.contains(key) && create && nodes.get(n + 1) instanceof String) {
                            c.put(key, new CompoundTag());
                        }
                        if (c.contains(key)) {
                            next.add(c.get(key));
                        }
                    } else if (node instanceof Integer i && tag instanceof ListTag l && index(l, i) >= 0) {
                        next.add(l.get(index(l, i)));
                    }
                }
                at = next;
            }
            return at;
        }

        private static int index(ListTag list, int i) {
            int at = i < 0 ? list.size() + i : i;
            return at < list.size() ? at : -1;
        }
    }
}
