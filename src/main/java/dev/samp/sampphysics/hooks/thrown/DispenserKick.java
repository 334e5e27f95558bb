/*
 * Runs after each projectile dispense and passes the dispenser's level, together with the launch
 * position and facing that execute computed as locals, to PodEntities.kickShooter.
 */
package dev.samp.sampphysics.hooks.thrown;

import com.llamalad7.mixinextras.sugar.Local;

import dev.samp.sampphysics.riders.PodEntities;

import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.core.dispenser.BlockSource;
import net.minecraft.core.dispenser.ProjectileDispenseBehavior;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A dispenser has no shooting entity, so the kick is handed the position and direction the
 * projectile was shot from.
 */
@Mixin(ProjectileDispenseBehavior.class)
public abstract class DispenserKick {
    @Inject(method = "execute", at = @At("TAIL"))
    private void sampphysics$kickTheShootingPod(
            BlockSource source,
            ItemStack dispensed,
            CallbackInfoReturnable<ItemStack> callback,
            @Local Position position,
            @Local Direction direction) {
        PodEntities.kickShooter(source.level(), position, direction);
    }
}
