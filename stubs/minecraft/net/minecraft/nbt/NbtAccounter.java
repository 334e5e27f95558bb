// Stand-in for the game: only what this mod calls (no size limit is kept).
package net.minecraft.nbt;

public class NbtAccounter {
    protected NbtAccounter() {
    }

    /**
     * The game's unlimitedHeap result still caps nesting depth, but nothing here counts depth.
     */
    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter();
    }
}
