// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.lighting;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;

import org.jetbrains.annotations.Nullable;

public interface LayerLightEventListener {
    default @Nullable DataLayer getDataLayerData(SectionPos pos) {
        return null;
    }
}
