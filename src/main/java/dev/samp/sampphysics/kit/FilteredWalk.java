package dev.samp.sampphysics.kit;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * A lazy Iterator over the elements of a list that a predicate keeps.
 * A null element the predicate keeps ends the walk.
 */
public final class FilteredWalk<T> implements Iterator<T> {
    private final Predicate<T> keepIf;
    private final List<T> list;
    private int nextIndex;
    /**
     * A found element that has not been handed out yet. Null means none is waiting.
     */
    private T ready;

    public FilteredWalk(Predicate<T> wanted, List<T> walked) {
        keepIf = wanted;
        // The list is kept by reference and read by index on each step, so changes to it show up
        // mid-walk.
        list = walked;
    }

    @Override public boolean hasNext() { return peekNext() != null; }

    @Override public T next() {
        T out = peekNext();
        // Matches the Iterator contract when nothing is left.
        if (out == null) throw new NoSuchElementException();
        // Clearing this makes the next peek search on from nextIndex.
        ready = null;
        return out;
    }

    /** The element {@link #next()} would hand out, NOT moved past yet. Null once the walk runs out. */
    public @Nullable T peekNext() {
        // While an element is ready this does not move on, so repeated hasNext calls are harmless.
        while (ready == null && nextIndex < list.size()) {
            T candidate = list.get(nextIndex);
            boolean isNull = candidate == null;
            // The predicate is also called with null elements, so it has to accept a null
            // argument.
            boolean kept = keepIf.test(candidate);
            nextIndex++;
            // a kept null stops the walk instead of being skipped over.
            if (kept) {
                if (isNull) break;
                ready = candidate;
            }
        }
        return ready;
    }
}
