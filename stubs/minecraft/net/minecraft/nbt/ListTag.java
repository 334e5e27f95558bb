// Stand-in for the game: only what this mod calls.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class ListTag extends AbstractList<Tag> implements CollectionTag {
    private final List<Tag> list = new ArrayList<>();

    public ListTag() {
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    private Tag at(int index) {
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return at(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public Optional<int[]> getIntArray(int index) {
        return at(index) instanceof IntArrayTag t ? Optional.of(t.data) : Optional.empty();
    }

    public double getDoubleOr(int index, double fallback) {
        return at(index) instanceof NumericTag n ? n.doubleValue() : fallback;
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        list.forEach(t -> copy.add(t.copy()));
        return copy;
    }

    @Override
    public String toString() {
        return list.stream().map(Tag::toString).collect(Collectors.joining(",", "[", "]"));
    }
}
