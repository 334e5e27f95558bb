// Stand-in for the game: only what this mod calls.
package net.minecraft.server.level;

public interface ChunkResult<T> {
    static <T> ChunkResult<T> of(T value) { return new Result<>(value, null); }

    static <T> ChunkResult<T> error(String error) { return new Result<>(null, error); }

    T orElse(T other);

    record Result<T>(T value, String error) implements ChunkResult<T> {
        @Override
        public T orElse(T other) { return error == null ? value : other; }
    }
}
