package dev.samp.sampphysics.hooks.zone;

import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.zone.PodContainerExtra;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.RenderSectionRegion;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Lets a render region answer with the grid of the client level it was built from.
 */
@Mixin(RenderSectionRegion.class)
public abstract class RenderRegionZones implements PodContainerExtra {
    @Shadow @Final private ClientLevel level;

    /**
     * The grid is looked up from the level on each call and is not stored in the region, so a
     * region always answers with its level's current grid.
     */
    @Override
    public PodGrid sampphysics$zoneContainer() {
        return PodGrid.forLevel(level);
    }
}
