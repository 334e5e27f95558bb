/*
 * Exposes ServerChunkCache's getVisibleChunkIfPresent, which fetches a chunk holder by its packed
 * chunk key.
 */
package dev.samp.sampphysics.hooks.zone;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerChunkCache;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ServerChunkCache.class)
public interface ChunkHolderLookup {
    @Invoker
    ChunkHolder invokeGetVisibleChunkIfPresent(long chunkKey);
}
