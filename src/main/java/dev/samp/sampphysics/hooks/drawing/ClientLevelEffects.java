/*
 * Adds pod support to two client level effects. After vanilla's animateTick, it finds each pod
 * overlapping a cube around the player and maps the player's spot into that pod's zone space. It
 * then runs vanilla doAnimateTick at random blocks in a clipped cube there, with a count scaled to
 * that cube's volume. Breaking-dust particles get their power through ParticleRider instead of
 * directly, so it applies relative to the pod.
 */
package dev.samp.sampphysics.hooks.drawing;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.samp.sampphysics.geometry.BlockBounds;
import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.world.Where;
import dev.samp.sampphysics.world.particles.ParticleRider;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.TerrainParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

///|
/// Ambient block effects and breaking dust on pods.
@Mixin(ClientLevel.class)
public abstract class ClientLevelEffects {
    ///| Reach of the ambient-tick search around the player.
    @Unique
    private static final int AMBIENT_REACH = 32;

    @Shadow
    public abstract void doAnimateTick(
        int originX,
        int originY,
        int originZ,
        int offset,
        RandomSource random,
        @Nullable Block marker,
        BlockPos.MutableBlockPos pos
    );

    ///| Runs ambient block ticks inside the zones of nearby pods, at a rate
    ///| scaled by how much of the scan volume each zone covers.
    @Inject(method = "animateTick", at = @At("TAIL"))
    private void sampphysics$ambientTicksOnPods(
        int x,
        int y,
        int z,
        CallbackInfo callback,
        @Local RandomSource random,
        @Local Block marker,
        @Local BlockPos.MutableBlockPos pos
    ) {
        // Failures are swallowed so that pod lookup or zone mapping cannot disturb vanilla ambient
        // ticking, which has already run at TAIL.
        try {
            // A world-space cube with half-side AMBIENT_REACH (32) centred on the player, used
            // only to find overlapping pods.
            var around = new Bounds(
                x - AMBIENT_REACH,
                y - AMBIENT_REACH,
                z - AMBIENT_REACH,
                x + AMBIENT_REACH,
                y + AMBIENT_REACH,
                z + AMBIENT_REACH
            );

            // A single BlockBounds is reused for every pod; set resets it on each pass.
            var scanned = new BlockBounds();
            for (Pod pod : Where.overlapping(((ClientLevel) (Object) this), around)) {
                var inZone = pod.pose().toZone(new Vector3d(x, y, z));
                // Flooring sends a zone coordinate of -0.5 to block -1, not 0.
                int zoneX = Mth.floor(inZone.x), zoneY = Mth.floor(inZone.y), zoneZ = Mth.floor(inZone.z);
                // A cube around the player's spot in zone space, clipped to the zone.
                scanned.set(zoneX, zoneY, zoneZ, zoneX, zoneY, zoneZ);
                // Growing by 32/2 = 16 each way makes the unclipped cube 33 blocks per axis.
                scanned.grow(AMBIENT_REACH / 2, AMBIENT_REACH / 2, AMBIENT_REACH / 2);
                scanned.clipTo(pod.zone().getBoundingBox());
                // After clipping, any axis can be empty when the player's spot lies far outside
                // the zone; such pods are skipped.
                if (scanned.maxX < scanned.minX || scanned.maxY < scanned.minY || scanned.maxZ < scanned.minZ)
                    continue;

                // Block count of the clipped cube. The count is 667·spots/32768 plus a random
                // fraction, floored and capped at 667. A 10×10×10 clip gives 20.36, so 20 or 21
                // ticks, and a full 33³ = 35937 cube gives 731.5, capped to 667.
                var spots = (long) (scanned.maxX - scanned.minX + 1)
                    * (scanned.maxY - scanned.minY + 1)
                    * (scanned.maxZ - scanned.minZ + 1);
                // Tick count scaled from 667 per 32768 blocks.
                var count = Math.min(667, Mth.floor(667.0f * spots / 32768.0f + random.nextFloat()));

                // Each tick targets a block drawn at random, inclusively, from the clipped cube in
                // zone coordinates.
                for (var i = 0; i < count; i++) {
                    this.doAnimateTick(
                        Mth.randomBetweenInclusive(random, scanned.minX, scanned.maxX),
                        Mth.randomBetweenInclusive(random, scanned.minY, scanned.maxY),
                        Mth.randomBetweenInclusive(random, scanned.minZ, scanned.maxZ),
                        1,
                        random,
                        marker,
                        pos
                    );
                }
            }
        } catch (Throwable ignored) {
            // Ambient effects on pods are best-effort.
        }
    }

    ///| Lets breaking dust apply its power relative to the pod it is on.
    @WrapOperation(
        method = { "addBreakingBlockEffect", "addBreakingParticles" },
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/particle/TerrainParticle;setPower(F)Lnet/minecraft/client/particle/Particle;"
        )
    )
    private Particle sampphysics$crackDustOnPods(
        TerrainParticle crack,
        float power,
        Operation<Particle> original
    ) {
        // The original setPower is never called; ParticleRider applies the power relative to the
        // pod, and the same particle is returned so the caller's chain continues.
        ParticleRider.of(crack).setPowerOnPod(power);
        return crack;
    }
}
