/*
 * Turns a player's punch into a message and handles it on the server. aim expresses the hit spot
 * relative to the struck pod, and the look direction in the zone of the pod the puncher stands on.
 * receive checks the pod grid, the blow and the punch timer before it applies the strength and the
 * item cooldown. It then shows particles and a sound that match the struck block.
 */
package dev.samp.sampphysics.riders;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.grid.ServerPodGrid;
import dev.samp.sampphysics.net.PunchMessage;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.world.Where;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class Punches {
    private Punches() {}

    public static PunchMessage aim(Level level, Player puncher, BlockPos block, Vector3dc hit, Vector3dc look) {
        Pod struck = Where.pod(level, hit);
        Pod footing = Rider.of(puncher).footing();

        Vector3d spot = new Vector3d(hit);

        // Without a struck pod the spot stays the raw hit; with one, the hit is mapped toWorld by
        // the pod's last pose and made relative to that pose's position.
        if (struck != null) {
            Pose seen = struck.lastPose();
            seen.toWorld(spot).sub(seen.position());
        }

        Vector3d swing = new Vector3d(look);

        // The swing stays in world directions unless the puncher stands on a pod.
        if (footing != null) {
            footing.lastPose().directionToZone(swing);
        }

        return new PunchMessage(block, spot, swing);
    }

    public static boolean hitsOwnFooting(Level level, Player puncher, Vector3dc hit) {
        // Also true when the hit is on no pod and the puncher has no footing, since both sides are
        // then null.
        return Where.pod(level, hit) == Rider.of(puncher).footing();
    }

    public static void receive(ServerPlayer puncher, PunchMessage punch) {
        ServerLevel level = puncher.level();

        ServerPodGrid grid = PodGrid.forLevel(level);
        if (grid == null) {
            Engine.LOGGER.error("A punch came in for a level without pods");
            return;
        }

        Blow blow = Blow.read(puncher, punch);
        if (blow == null) return;

        double strength = PunchStats.strength(puncher);
        int wait = PunchStats.waitTicks(puncher);
        // The timer is checked after the stats are read but before the item cooldown and the blow,
        // so a refused punch changes nothing.
        if (!grid.podPhysics().punchTimer().start(puncher.getUUID(), wait)) return;
        puncher.getCooldowns().addCooldown(puncher.getMainHandItem(), wait);

        blow.land(strength);

        splash(level, level.getBlockState(punch.block()), blow.point(), blow.sparks());
    }

    private static void splash(ServerLevel level, BlockState hit, Vector3dc point, Vector3dc along) {
        // Zero, one or two block particles.
        int bits = (int)(Math.random() * 3.0);

        // Solid hits put dust 0.1 back along the direction. Fluid hits go 0.1 forward, and only
        // water adds the splash, the bubbles and a swim sound.
        if (hit.getFluidState().isEmpty()) {
            Vector3d dust = new Vector3d(point).fma(-0.1, along);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, hit), dust.x, dust.y, dust.z, bits, 0, 0, 0, 0);

            return;
        }

        Vector3d at = new Vector3d(point).fma(0.1, along);

        if (!hit.getFluidState().is(FluidTags.WATER)) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, hit), at.x, at.y, at.z, bits, 0.2, 0.2, 0.2, 0);

            return;
        }

        level.sendParticles(ParticleTypes.SPLASH, at.x, at.y, at.z, 10, 0.2, 0.2, 0.2, 0);
        
        at.fma(0.2, along);
        level.sendParticles(ParticleTypes.BUBBLE, at.x, at.y, at.z, 5, 0.2, 0.1, 0.2, 0);
        
        level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_SWIM, SoundSource.BLOCKS, 0.2F, 1.0F);
    }
}
