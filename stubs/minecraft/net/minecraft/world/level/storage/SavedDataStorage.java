// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

// Keeps one value per type for as long as it lives; nothing goes to disk.
public class SavedDataStorage {
    private final Map<SavedDataType<?>, SavedData> held = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        // The game loads a saved file first; here only the constructor runs.
        return (T) held.computeIfAbsent(type, made -> type.constructor().get());
    }
}
