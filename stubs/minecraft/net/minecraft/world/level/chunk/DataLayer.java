// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.chunk;

import org.jetbrains.annotations.Nullable;

public class DataLayer {
    @Nullable private final byte[] data;

    public DataLayer(byte[] data) {
        this.data = data;
    }

    public boolean isEmpty() {
        return data == null;
    }

    public byte[] getData() {
        // An empty array here; the game allocates a full layer.
        return data == null ? new byte[0] : data;
    }
}
