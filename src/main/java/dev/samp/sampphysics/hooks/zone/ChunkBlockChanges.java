/*
 * Four hooks on LevelChunk.setBlockState report block changes and route lighting. The section
 * write is wrapped so that sectionChanged sees the old and new state as soon as the section holds
 * the new one. The return hook calls afterSet on every exit. The placed block's onPlace is skipped
 * while the level places quietly. The light engine the chunk asks for is the zone's own whenever
 * ZoneLightEngines has one for this chunk column.
 */
package dev.samp.sampphysics.hooks.zone;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.samp.sampphysics.world.LevelState;
import dev.samp.sampphysics.zone.ZoneBlockChanges;
import dev.samp.sampphysics.zone.ZoneLightEngines;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Tells pods and zones about every block a chunk sets. */
@Mixin(LevelChunk.class)
public abstract class ChunkBlockChanges {

    // Right after the section holds the new state, so the physics reads the changed section.
    @WrapOperation(method = "setBlockState", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/LevelChunkSection;setBlockState(IIILnet/minecraft/world/level/block/state/BlockState;)Lnet/minecraft/world/level/block/state/BlockState;"))
    private BlockState sampphysics$sectionChanged(LevelChunkSection section, int x, int y, int z, BlockState placed,
            Operation<BlockState> original, @Local(argsOnly = true) BlockPos pos) {
        // replaced is the state the section held before the write. It is returned unchanged, so
        // vanilla's later checks on it still behave as usual.
        BlockState replaced = original.call(section, x, y, z, placed);
        LevelChunk chunk = (LevelChunk) (Object) this;
        // The world pos argument is passed rather than the section-local x, y and z, so listeners
        // get a world position.
        ZoneBlockChanges.sectionChanged(chunk.getLevel(), chunk, pos, replaced, placed);
        return replaced;
    }

    // Every return, the unchanged ones too (replaced is then null).
    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void sampphysics$afterSet(CallbackInfoReturnable<BlockState> cir,
            @Local(argsOnly = true) BlockPos pos, @Local(argsOnly = true) BlockState placed) {
        // On the paths that changed a block this runs after sectionChanged, once vanilla has
        // finished its own follow-up.
        ZoneBlockChanges.afterSet(((LevelChunk) (Object) this).getLevel(), pos, placed, cir.getReturnValue());
    }

    // Quiet placing (moving blocks into a pod) skips the placed block's own reaction.
    @WrapOperation(method = "setBlockState", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/state/BlockState;onPlace(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Z)V"))
    private void sampphysics$placeQuietly(BlockState placed, Level level, BlockPos pos, BlockState old, boolean moved,
            Operation<Void> original) {
        // When skipped, the new state is already in the section; only its onPlace reaction is left
        // out.
        if (!LevelState.of(level).placesQuietly()) {
            original.call(placed, level, pos, old, moved);
        }
    }

    // A zone chunk's light checks go to its zone's own engine; the world's engine does not light it.
    @WrapOperation(method = "setBlockState", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/ChunkSource;getLightEngine()Lnet/minecraft/world/level/lighting/LevelLightEngine;"))
    private LevelLightEngine sampphysics$zoneLight(ChunkSource source, Operation<LevelLightEngine> original) {
        LevelChunk chunk = (LevelChunk) (Object) this;
        // The lookup uses chunk x and z, so every section of a column shares one answer. Null
        // sends the chunk to the world's engine.
        LevelLightEngine own = ZoneLightEngines.ownEngine(chunk.getLevel(), chunk.getPos().x(), chunk.getPos().z());
        return own != null ? own : original.call(source);
    }
}
