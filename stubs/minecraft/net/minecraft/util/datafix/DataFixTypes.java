// Stand-in for the game: only what this mod calls.
package net.minecraft.util.datafix;

import net.minecraft.nbt.CompoundTag;

public enum DataFixTypes {
    CHUNK;

    // Plain: the data is handed back as it is.
    public CompoundTag updateToCurrentVersion(Object fixer, CompoundTag data, int version) {
        return data;
    }
}
