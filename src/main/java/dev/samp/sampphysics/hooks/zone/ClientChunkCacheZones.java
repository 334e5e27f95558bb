/*
 * Sends client chunk-cache work for zone chunks to ClientZoneChunks: lookups, drops, biome
 * replacement and light updates. Each hook asks ClientZoneChunks first. Vanilla runs only when it
 * declines, shown by a null chunk or by false from inGrid, replaceBiomes or litAtOnce.
 */
package dev.samp.sampphysics.hooks.zone;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.samp.sampphysics.zone.ClientZoneChunks;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.SectionPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Zone chunks on the client are looked up, kept and given biomes by the zone chunk store. */
@Mixin(ClientChunkCache.class)
public abstract class ClientChunkCacheZones {
    /**
     * The level passed to each ClientZoneChunks call.
     */
    @Shadow
    @Final
    private ClientLevel level;

    /**
     * Vanilla's shared empty chunk, passed along to chunkOrEmpty.
     */
    @Shadow
    @Final
    private LevelChunk emptyChunk;

    /**
     * Runs at HEAD, so for a zone chunk vanilla's storage is never consulted; targetStatus and
     * requireChunk are not passed on.
     */
    @Inject(
            method =
                    "getChunk(IILnet/minecraft/world/level/chunk/status/ChunkStatus;Z)Lnet/minecraft/"
                            + "world/level/chunk/LevelChunk;",
            at = @At("HEAD"),
            cancellable = true)
    private void sampphysics$zoneChunk(
            int chunkX,
            int chunkZ,
            ChunkStatus targetStatus,
            boolean requireChunk,
            CallbackInfoReturnable<LevelChunk> callback) {
        LevelChunk zoneChunk = ClientZoneChunks.chunkOrEmpty(level, chunkX, chunkZ, emptyChunk);
        // Null means the position is not a zone chunk, and vanilla's lookup proceeds.
        if (zoneChunk != null) {
            callback.setReturnValue(zoneChunk);
        }
    }

    /**
     * Dropping a zone chunk is skipped, so vanilla never removes it.
     */
    @Inject(method = "drop", at = @At("HEAD"), cancellable = true)
    private void sampphysics$zoneChunksStay(ChunkPos chunkPos, CallbackInfo callback) {
        // Only the chunk's x and z are checked; any position inGrid accepts has its drop
        // cancelled.
        if (ClientZoneChunks.inGrid(level, chunkPos.x(), chunkPos.z())) {
            callback.cancel();
        }
    }

    @Inject(method = "replaceBiomes", at = @At("HEAD"), cancellable = true)
    private void sampphysics$zoneBiomes(
            int chunkX, int chunkZ, FriendlyByteBuf data, CallbackInfo callback) {
        // When this returns true the biome data is left to ClientZoneChunks and vanilla's
        // replaceBiomes does not run; when false, vanilla reads the buffer.
        if (ClientZoneChunks.replaceBiomes(level, chunkX, chunkZ, data)) {
            callback.cancel();
        }
    }

    /**
     * A light update in a zone chunk is lit at once; anywhere else it runs as vanilla's.
     */
    @WrapMethod(method = "onLightUpdate")
    private void sampphysics$zoneLitAtOnce(LightLayer layer, SectionPos pos, Operation<Void> original) {
        // original is handed in as a callback so litAtOnce can run vanilla's update itself; a
        // false return means it did not, so the update runs here instead.
        if (!ClientZoneChunks.litAtOnce(level, pos.x(), pos.z(), () -> original.call(layer, pos))) {
            original.call(layer, pos);
        }
    }
}
