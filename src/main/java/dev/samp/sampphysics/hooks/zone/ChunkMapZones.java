/*
 * Lets ZoneChunkAnswers override the server chunk map on who watches a chunk, whether mobs may
 * spawn, whether entities tick, and what is saved. Hidden zone holders are refused on save, and a
 * map of zone holders alone is not counted as pending work. The constructor hook swaps the unload
 * queue for a concurrent deque. Every hook reads the shadowed level, so the answers are per level.
 */
package dev.samp.sampphysics.hooks.zone;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.samp.sampphysics.zone.HiddenChunkHolder;
import dev.samp.sampphysics.zone.Zone;
import dev.samp.sampphysics.zone.ZoneChunkAnswers;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectCollection;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedDeque;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The chunk map asks the zones about watchers, spawning, entity ticking and saving, and gets a
 * thread-safe unload queue.
 */
@Mixin(ChunkMap.class)
public abstract class ChunkMapZones {
    /**
     * Passed to every ZoneChunkAnswers call so each chunk map answers for its own level.
     */
    @Shadow
    @Final
    ServerLevel level;

    @Mutable
    @Shadow
    @Final
    private Queue<Runnable> unloadQueue;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void sampphysics$threadSafeUnloads(CallbackInfo callback) {
        // Replaces the queue vanilla built; ConcurrentLinkedDeque allows adds and polls from
        // different threads without a lock.
        unloadQueue = new ConcurrentLinkedDeque<>();
    }

    @Inject(method = "getPlayers", at = @At("HEAD"), cancellable = true)
    private void sampphysics$zoneWatchers(
            ChunkPos chunkPos, boolean edgeOnly, CallbackInfoReturnable<List<ServerPlayer>> callback) {
        // A null list means the chunk is not the zones' to answer and vanilla's lookup runs; a
        // non-null list, even an empty one, is returned as is and edgeOnly plays no part.
        List<ServerPlayer> watchers = ZoneChunkAnswers.watchers(level, chunkPos);
        if (watchers != null) {
            callback.setReturnValue(watchers);
        }
    }

    @ModifyReturnValue(method = "isChunkTracked", at = @At("RETURN"))
    private boolean sampphysics$zoneChunkWatched(
            boolean watched, ServerPlayer player, int chunkX, int chunkZ) {
        // Vanilla's answer is handed in, and ZoneChunkAnswers.watched returns whether to keep or
        // replace it.
        return ZoneChunkAnswers.watched(level, player, chunkX, chunkZ, watched);
    }

    @Inject(method = "anyPlayerCloseEnoughForSpawning", at = @At("HEAD"), cancellable = true)
    private void sampphysics$zoneSpawnsWhileWatched(
            ChunkPos chunkPos, CallbackInfoReturnable<Boolean> callback) {
        // A chunk inside a zone may spawn only while anyone watches that zone, whatever the player
        // distance; a chunk outside any zone keeps vanilla's distance test.
        Zone zone = ZoneChunkAnswers.zoneAt(level, chunkPos);
        if (zone != null) {
            callback.setReturnValue(ZoneChunkAnswers.anyoneWatching(zone));
        }
    }

    /**
     * require = 1 makes the mixin fail at load if the inEntityTickingRange call in tick() cannot
     * be found, rather than quietly not applying.
     */
    @WrapOperation(
            method = "tick()V",
            at =
                    @At(
                            value = "INVOKE",
                            target = "Lnet/minecraft/server/level/ChunkMap$DistanceManager;"
                                    + "inEntityTickingRange(J)Z"),
            require = 1)
    private boolean sampphysics$zoneEntitiesTick(
            ChunkMap.DistanceManager distances, long chunkPos, Operation<Boolean> original) {
        // The zone check comes first and short-circuits, so the distance manager is asked only
        // when the zones say no.
        return ZoneChunkAnswers.entitiesTickIn(level, chunkPos) || original.call(distances, chunkPos);
    }

    @Inject(method = "onFullChunkStatusChange", at = @At("TAIL"))
    private void sampphysics$noteChunkVisibility(
            ChunkPos chunkPos, FullChunkStatus status, CallbackInfo callback) {
        // Runs after vanilla has handled the change, so the zones see each new full-chunk status.
        ZoneChunkAnswers.noteVisibility(level, chunkPos, status);
    }

    @Inject(method = "saveChunkIfNeeded", at = @At("HEAD"), cancellable = true)
    private void sampphysics$neverSaveZoneChunk(
            ChunkHolder holder, long gameTime, CallbackInfoReturnable<Boolean> callback) {
        // Returning false reports nothing saved and skips vanilla's save for a hidden holder.
        if (holder instanceof HiddenChunkHolder) {
            callback.setReturnValue(false);
        }
    }

    /**
     * ordinal = 0 targets only the first values() call in saveAllChunks; remap = false because
     * fastutil methods have no game mappings.
     */
    @ModifyExpressionValue(
            method = "saveAllChunks",
            at =
                    @At(
                            value = "INVOKE",
                            target = "Lit/unimi/dsi/fastutil/longs/Long2ObjectLinkedOpenHashMap;"
                                    + "values()Lit/unimi/dsi/fastutil/objects/ObjectCollection;",
                            ordinal = 0,
                            remap = false))
    private ObjectCollection<ChunkHolder> sampphysics$onlyWorldChunks(
            ObjectCollection<ChunkHolder> holders) {
        // The save loop iterates whatever collection worldHolders returns instead of the full
        // holder map.
        return ZoneChunkAnswers.worldHolders(holders);
    }

    @WrapOperation(
            method = "hasWork",
            at =
                    @At(
                            value = "INVOKE",
                            target = "Lit/unimi/dsi/fastutil/longs/Long2ObjectLinkedOpenHashMap;"
                                    + "isEmpty()Z",
                            ordinal = 1,
                            remap = false))
    private boolean sampphysics$noWorldUpdates(
            Long2ObjectLinkedOpenHashMap<ChunkHolder> updatingChunks, Operation<Boolean> original) {
        // Wraps the second isEmpty() call in hasWork: the map also reports empty when
        // onlyZoneHolders accepts its holders, so zone holders alone create no work. original.call
        // runs first, so the holders are inspected only when the map is not empty.
        return original.call(updatingChunks) || ZoneChunkAnswers.onlyZoneHolders(updatingChunks.values());
    }
}
