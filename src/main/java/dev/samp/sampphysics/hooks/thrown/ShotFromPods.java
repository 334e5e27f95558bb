package dev.samp.sampphysics.hooks.thrown;

import dev.samp.sampphysics.riders.PodEntities;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** After a shot is aimed from its shooter's rotation, it is handed on with the shooter's ride. */
@Mixin(Projectile.class)
public abstract class ShotFromPods {
    /**
     * At TAIL the velocity from the shooter's rotation is already set when carryShot runs, so the
     * shooter's ride is applied to the finished shot.
     */
    @Inject(method = "shootFromRotation", at = @At("TAIL"))
    private void sampphysics$keepTheShootersRide(
            Entity shooter, float xRot, float yRot, float yOffset, float speed, float spread,
            CallbackInfo callback) {
        PodEntities.carryShot((Projectile) (Object) this, shooter);
    }
}
