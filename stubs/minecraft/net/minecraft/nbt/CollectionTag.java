// Stand-in for the game: only what this mod calls.
package net.minecraft.nbt;

public interface CollectionTag extends Tag {
    int size();
}
