/*
 * Binds a server level's zones to the level's lifecycle through ZoneLevels. Zones open after
 * construction finishes, tick at the start of each level tick, save just before level data is
 * written, and close after the level closes. The level also supplies a lazily created PodGrid
 * through PodContainerExtra. Several vanilla queries are widened so that zone chunks tick blocks
 * and entities and may spawn, grid chunks get no thunder, and entity lookups reach into pods.
 */
package dev.samp.sampphysics.hooks.zone;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.riders.EntitiesAcrossPods;
import dev.samp.sampphysics.riders.PodEntities;
import dev.samp.sampphysics.zone.PodContainerExtra;
import dev.samp.sampphysics.zone.ZoneChunkAnswers;
import dev.samp.sampphysics.zone.ZoneLevels;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProgressListener;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.LevelEntityGetter;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Opens, ticks, saves and closes the zones of a server level and lets its queries reach into them.
 */
@Mixin(ServerLevel.class)
public abstract class ServerLevelZones implements PodContainerExtra {
    /**
     * Read on every tick, so ZoneLevels receives the current runsNormally state rather than a
     * cached one.
     */
    @Shadow
    public abstract TickRateManager tickRateManager();

    /**
     * volatile lets the unsynchronized read in sampphysics$zoneContainer see a grid published by
     * another thread's call to sampphysics$makeGrid.
     */
    @Unique
    private volatile @Nullable PodGrid sampphysics$grid;

    /**
     * Double-checked creation: the common path is one volatile read, and only callers that see
     * null take the lock.
     */
    @Override
    public PodGrid sampphysics$zoneContainer() {
        PodGrid grid = sampphysics$grid;
        return grid != null ? grid : sampphysics$makeGrid();
    }

    /**
     * The null check is repeated under the lock so that two threads racing past the first check
     * still create only one grid for the level.
     */
    @Unique
    private synchronized PodGrid sampphysics$makeGrid() {
        if (sampphysics$grid == null) {
            sampphysics$grid = PodGrid.makeFor((Level) (Object) this);
        }
        return sampphysics$grid;
    }

    /**
     * TAIL runs after the constructor body, so ZoneLevels.open receives a fully constructed level.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void sampphysics$openZones(CallbackInfo callback) {
        ZoneLevels.open((ServerLevel) (Object) this);
    }

    /**
     * Shift BEFORE saves zones, with the same progress listener, just ahead of the saveLevelData
     * call inside save.
     */
    @Inject(method = "save", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;saveLevelData(Z)V", shift = At.Shift.BEFORE))
    private void sampphysics$saveZones(ProgressListener progress, boolean flush, boolean skipSave, CallbackInfo ci) {
        ZoneLevels.save((ServerLevel) (Object) this, progress);
    }

    /**
     * At HEAD, zones tick before any of the level's own tick work, on every call whatever
     * hasTimeLeft reports.
     */
    @Inject(method = "tick(Ljava/util/function/BooleanSupplier;)V", at = @At("HEAD"))
    private void sampphysics$tickZones(BooleanSupplier hasTimeLeft, CallbackInfo ci) {
        ZoneLevels.tick((ServerLevel) (Object) this, tickRateManager().runsNormally());
    }

    /**
     * TAIL closes zones only after the level's own close body has completed.
     */
    @Inject(method = "close", at = @At("TAIL"))
    private void sampphysics$closeZones(CallbackInfo callback) {
        ZoneLevels.close((ServerLevel) (Object) this);
    }

    // Blocks in chunks that hold a zone always tick.
    @ModifyReturnValue(method = "shouldTickBlocksAt", at = @At("RETURN"))
    private boolean sampphysics$zoneBlocksTick(boolean vanilla, long packedPos) {
        // Short-circuits, so holdsZone is consulted only when vanilla answers false.
        return vanilla || ZoneLevels.holdsZone((ServerLevel) (Object) this, packedPos);
    }

    // Chunks that hold a zone may always spawn entities.
    @ModifyReturnValue(method = "canSpawnEntitiesInChunk(Lnet/minecraft/world/level/ChunkPos;)Z", at = @At("RETURN"))
    private boolean sampphysics$zonesSpawn(boolean vanilla, ChunkPos chunk) {
        return vanilla || ZoneLevels.holdsZone((ServerLevel) (Object) this, chunk);
    }

    // Entities in zone chunks tick even outside the distance manager's ticking range.
    @WrapOperation(method = {"isPositionEntityTicking", "lambda$tick$0"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/DistanceManager;inEntityTickingRange(J)Z"), require = 2)
    private boolean sampphysics$zoneEntitiesTick(DistanceManager distances, long chunk, Operation<Boolean> original) {
        // The zone check comes first, so the distance manager is asked only when entitiesTickIn is
        // false. require = 2 fails the mixin unless both the method and the tick lambda contain
        // the call.
        return ZoneChunkAnswers.entitiesTickIn((ServerLevel) (Object) this, chunk) || original.call(distances, chunk);
    }

    // No thunder strikes in chunks that belong to the grid.
    @WrapOperation(method = "tickThunder", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;isThundering()Z"))
    private boolean sampphysics$noThunderInZones(ServerLevel level, Operation<Boolean> original, @Local(argsOnly = true) LevelChunk chunk) {
        // The thundering state is read only for chunks outside the grid; grid chunks see false and
        // take the no-thunder path.
        return !ZoneLevels.inGrid(level, chunk) && original.call(level);
    }

    @ModifyReturnValue(method = "getWorldBorder", at = @At("RETURN"))
    private WorldBorder sampphysics$borderKnowsItsLevel(WorldBorder border) {
        // Each caller gets whatever borderOf returns for this level, given the vanilla border.
        return ZoneLevels.borderOf((ServerLevel) (Object) this, border);
    }

    // Entity lookups through the level also see the entities inside pods.
    @ModifyReturnValue(method = "getEntities()Lnet/minecraft/world/level/entity/LevelEntityGetter;", at = @At("RETURN"))
    private LevelEntityGetter<Entity> sampphysics$seeIntoPods(LevelEntityGetter<Entity> plain) {
        // Each call builds a new wrapper holding this level and the plain getter.
        return new EntitiesAcrossPods<>((ServerLevel) (Object) this, plain);
    }

    // Runs before the new entity is added to the level.
    @Inject(method = "addFreshEntity", at = @At("HEAD"))
    private void sampphysics$newEntitiesLeaveZones(Entity spawned, CallbackInfoReturnable<Boolean> callback) {
        // Placed at HEAD, it runs for every call, including those where addFreshEntity goes on to
        // return false.
        PodEntities.leaveZoneOnSpawn(spawned);
    }
}
