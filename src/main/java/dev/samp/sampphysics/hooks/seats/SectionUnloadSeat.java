/*
 * Lets PodSeats stand seated riders up before a chunk's entities unload. It hooks the head of
 * processChunkUnload and passes along the manager's section storage and the packed chunk position.
 */
package dev.samp.sampphysics.hooks.seats;

import dev.samp.sampphysics.riders.keeping.PodSeats;

import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.level.entity.EntitySectionStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Seated riders stand up before their chunk's entities unload. */
@Mixin(PersistentEntitySectionManager.class)
public abstract class SectionUnloadSeat {

    @Shadow @Final private EntitySectionStorage<EntityAccess> sectionStorage;

    @Inject(method = "processChunkUnload", at = @At("HEAD"))
    private void sampphysics$standUpBeforeUnload(long pos, CallbackInfoReturnable<Boolean> cir) {
        // Runs before vanilla touches the sections, so their entities are still in storage; the
        // boolean result of processChunkUnload is left alone.
        PodSeats.standUpBeforeUnload(sectionStorage, pos);
    }
}
