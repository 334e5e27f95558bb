/*
 * Gives each client level a pod grid, created on first request with double-checked locking, and
 * advances the level's pods at the end of every client level tick. It also routes the world border
 * through ZoneLevels.borderOf and wraps the entity getter in EntitiesAcrossPods. Both happen on
 * each call to those getters.
 */
package dev.samp.sampphysics.hooks.zone;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.samp.sampphysics.api.PodWorld;
import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.riders.EntitiesAcrossPods;
import dev.samp.sampphysics.zone.PodContainerExtra;
import dev.samp.sampphysics.zone.ZoneLevels;

import java.util.function.BooleanSupplier;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.entity.LevelEntityGetter;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Every client level owns its pod grid, made lazily on first use. Its border knows the level,
 * and its entity getter also sees into pods.
 */
@Mixin(ClientLevel.class)
public abstract class ClientLevelZones implements PodContainerExtra {
    /**
     * volatile so a grid published by sampphysics$makeGrid on one thread is fully visible to the
     * unlocked read in sampphysics$zoneContainer.
     */
    @Unique
    @Nullable
    private volatile PodGrid sampphysics$grid;

    @Override
    public PodGrid sampphysics$zoneContainer() {
        // Read once into a local so the null check and the return see the same value.
        PodGrid grid = sampphysics$grid;
        return grid != null ? grid : sampphysics$makeGrid();
    }

    @Unique
    private synchronized PodGrid sampphysics$makeGrid() {
        // Checked again under the lock, so two threads that both saw null still make only one
        // grid.
        if (sampphysics$grid == null) {
            sampphysics$grid = PodGrid.makeFor((Level) (Object) this);
        }
        return sampphysics$grid;
    }

    /**
     * The level's pods, their clock and pose replay advance once per level tick.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void sampphysics$tickPods(BooleanSupplier hasTimeLeft, CallbackInfo callback) {
        // At TAIL, so pods advance after vanilla's own level tick.
        PodWorld.tickClientPods((ClientLevel) (Object) this);
    }

    @ModifyReturnValue(method = "getWorldBorder", at = @At("RETURN"))
    private WorldBorder sampphysics$borderKnowsItsLevel(WorldBorder worldBorder) {
        // borderOf runs on every getWorldBorder call, not once per level.
        return ZoneLevels.borderOf((ClientLevel) (Object) this, worldBorder);
    }

    @ModifyReturnValue(method = "getEntities()Lnet/minecraft/world/level/entity/LevelEntityGetter;", at = @At("RETURN"))
    private LevelEntityGetter<Entity> sampphysics$seeIntoPods(LevelEntityGetter<Entity> getter) {
        // A new EntitiesAcrossPods wrapper is built on each getEntities() call, around the getter
        // vanilla returned.
        return new EntitiesAcrossPods<>((ClientLevel) (Object) this, getter);
    }
}
