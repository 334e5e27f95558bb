/*
 * Intercepts the server chunk cache's lookups, load and ticking checks, holder lookups,
 * block-change notices and ticket requests. For each position that ZoneChunkAnswers.gridHolding
 * maps to a PodGrid, it answers from that grid; positions with no grid fall through to the
 * unmodified method or its original return value. One EmptyLevelChunk, built when the cache is
 * constructed, is the fallback handed to chunkOrBlank. As a result, blocking and future lookups
 * for grid chunks return at once without running the vanilla load path.
 */
package dev.samp.sampphysics.hooks.zone;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.zone.ZoneChunkAnswers;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Answers chunk cache queries for chunks that belong to a pod grid from the grid instead of the world.
 */
@Mixin(ServerChunkCache.class)
public abstract class ServerChunkCacheZones {
    /**
     * Handed to ZoneChunkAnswers.blockChanged so that changes in grid chunks can be recorded in
     * the same set of holders the cache broadcasts from.
     */
    @Shadow @Final private Set<ChunkHolder> chunkHoldersToBroadcast;
    @Shadow @Final ServerLevel level;

    /**
     * Null until the constructor returns; only the hooks that call chunkOrBlank read it.
     */
    @Unique private EmptyLevelChunk sampphysics$blankChunk;

    /**
     * Injecting at RETURN of the constructor guarantees the shadowed level field is already
     * assigned when blankChunk reads it.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void sampphysics$makeBlankChunk(CallbackInfo ci) {
        sampphysics$blankChunk = ZoneChunkAnswers.blankChunk(level);
    }

    /**
     * require = 2 fails the mixin unless both getChunkNow and getChunkForLighting match. The
     * grid's result is returned as-is, so these callers can get null where the grid has no chunk,
     * unlike the blocking lookups, which substitute the blank chunk.
     */
    @Inject(method = {"getChunkNow", "getChunkForLighting"}, at = @At("HEAD"), cancellable = true, require = 2)
    private void sampphysics$zoneChunkNow(int chunkX, int chunkZ, CallbackInfoReturnable<LightChunk> cir) {
        PodGrid grid = ZoneChunkAnswers.gridHolding(level, chunkX, chunkZ);
        if (grid != null) {
            cir.setReturnValue(grid.getChunk(new ChunkPos(chunkX, chunkZ)));
        }
    }

    /**
     * Targets only this overload, by descriptor. The wanted status and load flag are ignored for
     * grid chunks, so a caller asking for any status gets whatever chunkOrBlank yields.
     */
    @Inject(method = "getChunk(IILnet/minecraft/world/level/chunk/status/ChunkStatus;Z)Lnet/minecraft/world/level/chunk/ChunkAccess;", at = @At("HEAD"), cancellable = true)
    private void sampphysics$zoneChunkBlocking(int chunkX, int chunkZ, ChunkStatus wanted, boolean load, CallbackInfoReturnable<ChunkAccess> cir) {
        PodGrid grid = ZoneChunkAnswers.gridHolding(level, chunkX, chunkZ);
        if (grid != null) {
            cir.setReturnValue(ZoneChunkAnswers.chunkOrBlank(grid, chunkX, chunkZ, sampphysics$blankChunk));
        }
    }

    /**
     * Wraps the same answer as the blocking lookup in an already-completed future, so callers
     * chaining on it continue immediately.
     */
    @Inject(method = "getChunkFutureMainThread", at = @At("HEAD"), cancellable = true)
    private void sampphysics$zoneChunkFuture(int chunkX, int chunkZ, ChunkStatus wanted, boolean load, CallbackInfoReturnable<CompletableFuture<ChunkResult<ChunkAccess>>> cir) {
        PodGrid grid = ZoneChunkAnswers.gridHolding(level, chunkX, chunkZ);
        if (grid != null) {
            cir.setReturnValue(CompletableFuture.completedFuture(ChunkResult.of(ZoneChunkAnswers.chunkOrBlank(grid, chunkX, chunkZ, sampphysics$blankChunk))));
        }
    }

    /**
     * The consumer runs only when the grid has a chunk there. The call is cancelled either way, so
     * vanilla holders are never consulted for grid positions.
     */
    @Inject(method = "getFullChunk", at = @At("HEAD"), cancellable = true)
    private void sampphysics$zoneFullChunk(long packedPos, Consumer<LevelChunk> action, CallbackInfo ci) {
        PodGrid grid = ZoneChunkAnswers.gridHolding(level, packedPos);
        if (grid != null) {
            LevelChunk loaded = grid.getChunk(ChunkPos.unpack(packedPos));
            if (loaded != null) {
                action.accept(loaded);
            }
            ci.cancel();
        }
    }

    /**
     * Vanilla runs first and only its answer is replaced. For example, vanilla false for a grid
     * chunk that isLoaded reports as loaded becomes true.
     */
    @ModifyReturnValue(method = "hasChunk", at = @At("RETURN"))
    private boolean sampphysics$zoneChunkLoaded(boolean vanilla, int chunkX, int chunkZ) {
        PodGrid grid = ZoneChunkAnswers.gridHolding(level, chunkX, chunkZ);
        return grid != null ? ZoneChunkAnswers.isLoaded(grid, chunkX, chunkZ) : vanilla;
    }

    /**
     * Splits the packed position into x and z so grid positions use the same isLoaded test as
     * hasChunk.
     */
    @ModifyReturnValue(method = "isPositionTicking", at = @At("RETURN"))
    private boolean sampphysics$zoneChunkTicking(boolean vanilla, long packedPos) {
        PodGrid grid = ZoneChunkAnswers.gridHolding(level, packedPos);
        return grid != null ? ZoneChunkAnswers.isLoaded(grid, ChunkPos.getX(packedPos), ChunkPos.getZ(packedPos)) : vanilla;
    }

    /**
     * For grid positions the holder comes from the grid, not from the vanilla chunk map.
     */
    @Inject(method = "getVisibleChunkIfPresent", at = @At("HEAD"), cancellable = true)
    private void sampphysics$zoneChunkHolder(long packedPos, CallbackInfoReturnable<ChunkHolder> cir) {
        PodGrid grid = ZoneChunkAnswers.gridHolding(level, packedPos);
        if (grid != null) {
            cir.setReturnValue(grid.chunkHolderAt(ChunkPos.unpack(packedPos)));
        }
    }

    /**
     * When blockChanged reports it handled the position, the vanilla notification is skipped;
     * otherwise vanilla proceeds.
     */
    @Inject(method = "blockChanged", at = @At("HEAD"), cancellable = true)
    private void sampphysics$zoneBlockChanged(BlockPos changedPos, CallbackInfo ci) {
        if (ZoneChunkAnswers.blockChanged(level, changedPos, chunkHoldersToBroadcast)) {
            ci.cancel();
        }
    }

    /**
     * The ChunkPos is found among the arguments by type, so each of the two required targets must
     * take exactly one ChunkPos.
     */
    @Inject(method = {"addTicket", "addTicketWithRadius"}, at = @At("HEAD"), cancellable = true, require = 2)
    private void sampphysics$noTicket(CallbackInfo ci, @Local(argsOnly = true) ChunkPos chunk) {
        if (ZoneChunkAnswers.refusesTicket(level, chunk)) {
            ci.cancel();
        }
    }

    /**
     * A refused ticket still yields a completed future holding null, so callers that join or chain
     * on it are not left waiting on a load that never starts.
     */
    @Inject(method = "addTicketAndLoadWithRadius", at = @At("HEAD"), cancellable = true)
    private void sampphysics$noTicketAndLoad(TicketType type, ChunkPos chunk, int radius, CallbackInfoReturnable<CompletableFuture<?>> cir) {
        if (ZoneChunkAnswers.refusesTicket(level, chunk)) {
            cir.setReturnValue(CompletableFuture.completedFuture(null));
        }
    }
}
